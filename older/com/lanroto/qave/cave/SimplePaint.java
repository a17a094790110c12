/*
 * Lets the user sketch over the survey view and stores each stroke as a Draw row through
 * datasource. onCreateView wires the draw-mode toggle and one button per tool, then loads the
 * saved draws for the survey and layer on a background thread. Clicks on the toggle are ignored
 * until that load sets isInitiate. drawDrawing replays every draw through getTransitionMatrix, so
 * strokes follow pan, zoom and rotation. newDraw and deleteDraw change both the list and the
 * database, and removed draws wait in deletedDraws for undoLastDraw.
 */
package com.lanroto.qave.cave;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathMeasure;
import android.graphics.Region;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.BindView;

import com.lanroto.qave.R;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.data.Draw;
import com.lanroto.qave.data.PathPoint;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public abstract class SimplePaint extends Graphic {

    @BindView(R.id.button_toggleDraw) ImageButton drawButton;

    /**
     * True only once the background load in getDraws has finished. The draw toggle does nothing
     * while it is false.
     */
    private boolean isInitiate = false;

    /**
     * draws holds what is rendered. deletedDraws collects what removeDraw took out, newest last,
     * for undo.
     */
    private ArrayList<Draw> draws, deletedDraws;
    /**
     * paint renders ordinary strokes and fills, edge draws the pit marks of EDGE draws, and dash
     * draws EXTENSION lines. All three are built once in setPaints and reused on every frame.
     */
    private Paint paint, edge, dash;

    /**
     * Set by subclasses in setLayerAngle and used as the layer key when loading and restoring
     * draws. The value 500 also turns off rotation in getTransitionMatrix.
     */
    protected int layerAngle;

    PathDashPathEffect pit;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        drawButton.setVisibility(View.VISIBLE);

        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!isInitiate) return;
                // Entering draw mode leaves rotate mode and unselects its button, so the two modes
                // are not active together.
                if (rotate) {
                    deselectRotateteButton();
                    rotate = false;
                }
                draw = true;
                selectDrawButton(drawButton);
                refreshView();
            }
        });

        view.findViewById(R.id.button_backDraw).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                draw = false;
                deselectDrawButton(drawButton);
                refreshView();
            }
        });

        // Each button is inserted at its index, so the order follows Draw.TOOLS. The currently
        // selected tool gets the dark background.
        for (int i = 0; i < Draw.TOOLS.size(); i++) {
            final int key = Draw.TOOLS.keyAt(i);
            ImageButton btn = new ImageButton(getActivity());
            btn.setBackgroundResource(drawTool == key? R.drawable.bg_black_transparent : R.drawable.image_button_gray);
            btn.setImageResource(Draw.TOOLS.get(i));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawTool = key;
                    selectButton(v);
                }
            });
            ((ViewGroup)view.findViewById(R.id.buttons_Draw)).addView(btn, i);
        }

        // Returns at once. refreshView is called when the rows have been loaded.
        getDraws();
        setLayerAngle();
        setPaints();
        return view;
    }
    /**
     * mListener has to be an Activity for the cast to succeed. apply writes the value
     * asynchronously.
     */
    public void prefPutInt(String key, int value){
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences((Activity) mListener).edit();
        ed.putInt(key, value);
        ed.apply();
    }

    protected abstract void setLayerAngle();

    /**
     * Maps stored draw coordinates to the screen by rotating by angle, then scaling, then
     * translating by mX and mY. For example, with angle 90, scale 2 and offset (10, 5), the point
     * (1, 0) rotates to (0, 1), scales to (0, 2) and lands at (10, 7).
     */
    protected Matrix getTransitionMatrix() {
        Matrix m = new Matrix();
        if (PRZEKROJ_ROZ != drawType && layerAngle != 500) m.postRotate(angle);
        m.postScale((float) scale, (float) scale);
        m.postTranslate(mX, mY);
        return m;
    }

    /**
     * Copies p through m and saves it with the current tool and colour under the given layer. The
     * draw is added to draws only after the database returns its uid, which replaces the
     * placeholder 0.
     */
    protected void newDraw(Path p, Matrix m, int layer) {
        Path path = new Path();
        path.addPath(p, m);
        Draw draw = new Draw(path, 0, drawTool, drawColor);
        draw.setUid(saveDraw(draw.getArrayPath(), layer));
        draws.add(draw);
    }

    protected void setPaints() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeCap(Paint.Cap.BUTT);
        dash = new Paint(Paint.ANTI_ALIAS_FLAG);
        dash.setStyle(Paint.Style.STROKE);
        dash.setStrokeWidth(2);
        dash.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
    }

    /**
     * Resets both lists and isInitiate, then swaps in the layer's draws loaded on a worker thread.
     * Deleted draws from an earlier load are forgotten, so undo cannot reach them.
     */
    protected void getDraws() {
        isInitiate = false;
        draws = new ArrayList<>();
        deletedDraws = new ArrayList<>();
        final SimplePaint root = this;
        new Thread(new Runnable() {
            @Override public void run() {
                datasource.open();
                draws = datasource.getDrawsForSurvey(surveyId, layerAngle);
                datasource.close();

                isInitiate = true;
                root.refreshView();
            }
        }).start();
    }

    @Override
    protected void drawDrawing(Canvas canvas, double scale, float alfa) {
        if (draws == null) return;

        // Pit marks appear only from scale 10. Their spacing is scale / 4 below scale 40 and 10
        // from there on, so scale 20 gives a mark every 5 units.
        if (scale >= 10) {
            pit = new PathDashPathEffect(makePathPit(), (scale < 40)? (float) (scale / 4) : 10, 5, PathDashPathEffect.Style.ROTATE);
            edge.setPathEffect(pit);
        }

        Matrix m = getTransitionMatrix();
        // If the list changes while it is being iterated, the rest of this frame is skipped
        // instead of the exception escaping.
        try {
            for (Draw draw : draws) {
                int alpha = 255;
                // Fills use alpha 70 so what lies under them stays visible. PEN strokes are width
                // 2 and other tools width 1. The stored colour's own alpha is always replaced.
                if (draw.getDrawTool() == Draw.FILL) {
                    alpha = 70;
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth((draw.getDrawTool() == Draw.PEN)? 2 : 1);
                }
                paint.setColor(Color.argb(alpha, Color.red(draw.getColor()), Color.green(draw.getColor()), Color.blue(draw.getColor())));
                Path path = new Path();
                path.addPath(draw.getPath(), m);
                switch (draw.getDrawTool()) {
                    case Draw.EXTENSION:
                        dash.setColor(paint.getColor());
                        canvas.drawPath(path, dash);
                        break;
                    case Draw.EDGE:
                        if (scale >= 10) {
                            edge.setColor(paint.getColor());
                            canvas.drawPath(path, edge);
                        }
                        // falls through to draw the base line as well
                    default:
                        canvas.drawPath(path, paint);
                        break;
                }
                // In eraser mode strokes show their points so the user can see what a touch will
                // hit. Fills are skipped because deleteDraw tests them by area.
                if (drawTool == Draw.ERASER && draw.getDrawTool() != Draw.FILL) {
                    showPathPoints(canvas, path, draw.getColor());
                }
            }
        } catch (ConcurrentModificationException ignored) {}
    }

    /**
     * Builds one pit stamp: a rectangle 2 units wide standing r units to one side of the line. r
     * is scale / 5 below scale 40 and 8 from there on, so scale 20 gives a 2 by 4 mark.
     */
    private static Path makePathPit() {
        float r = (scale < 40)? (float) (scale / 5) : 8;
        Path p = new Path();
        p.moveTo(-1, 0);
        p.lineTo(1, 0);
        p.lineTo(1, -r);
        p.lineTo(-1, -r);
        p.close();
        return  p;
    }

    /**
     * Stores the points under the given layer with the current drawTool and drawColor. Returns the
     * new row id.
     */
    protected long saveDraw(ArrayList<PathPoint> path, int angle) {
        datasource.open();
        long uid = datasource.createDraw(path, angle, surveyId, drawTool, drawColor);
        datasource.close();
        return uid;
    }

    /**
     * With tool 0, undo restores the last deleted draw under a new uid, saved in this view's layer
     * with its own tool and colour. Otherwise, in draw mode, it removes the newest draw.
     */
    private void undoLastDraw() {
        // Takes the newest entry of deletedDraws, so repeated undos bring draws back in reverse
        // order of deletion.
        if ((drawTool == Draw.ERASER) && !deletedDraws.isEmpty()) {
            Draw draw = deletedDraws.get(deletedDraws.size() - 1);
            datasource.open();
            long uid = datasource.createDraw(draw.getArrayPath(), layerAngle, surveyId, draw.getDrawTool(), draw.getColor());
            datasource.close();
            draws.add(new Draw(draw.getArrayPath(), uid, draw.getDrawTool(), draw.getColor()));
            deletedDraws.remove(draw);
        } else if (this.draw && !draws.isEmpty()) {
            removeDraw(draws.get(draws.size() - 1));
        }
    }

    /**
     * The removed object keeps its old uid, which is why undo saves it again under a new one.
     */
    private void removeDraw(Draw draw) {
        datasource.open();
        datasource.deleteDraw(draw.getUid());
        datasource.close();
        draws.remove(draw);
        deletedDraws.add(draw);
    }

    @Override
    protected void drawTempPath(Canvas canvas, Path path) {
        // The eraser preview is a wide translucent grey so its sweep is visible. Other tools
        // preview in the current colour at width 2.
        Paint temp = new Paint();
        temp.setDither(true);
        temp.setColor((drawTool == Draw.ERASER)? Color.argb(100, 180, 180, 180) : drawColor);
        temp.setStyle(Paint.Style.STROKE);
        temp.setStrokeJoin(Paint.Join.ROUND);
        temp.setStrokeCap(Paint.Cap.ROUND);
        temp.setStrokeWidth((drawTool == Draw.ERASER)? 10 : 2);
        if (path != null) canvas.drawPath(path, temp);
    }

    @Override
    protected void deleteDraw(Path touchPath) {
        // The render thread is paused while draws is scanned and changed, and every exit below
        // resumes it.
        pauseDrawThread();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int[] dimens = { display.getWidth(), display.getHeight()};
        Matrix m = getTransitionMatrix();
        Path p = new Path();

        // Line draws are tested only against the midpoint of the touch stroke, found halfway along
        // its length.
        PathMeasure len = new PathMeasure(touchPath, false);
        float[] position = {0f, 0f};
        len.getPosTan(len.getLength() / 2f, position, null);

        // Only the first draw hit is removed. p is reused for each draw and rewound after a miss.
        for (Draw draw : draws) {
            p.addPath(draw.getPath(), m);
            if (draw.getDrawTool() == Draw.FILL) {
                // Regions are clipped to the display size. quickReject skips the exact test when
                // the bounds cannot overlap, and op returns true only when the shapes share some
                // area.
                Region clip = new Region(0, 0, dimens[0], dimens[1]);
                Region touchRegion = new Region();
                touchRegion.setPath(touchPath, clip);
                Region drawRegion = new Region();
                drawRegion.setPath(p, clip);
                if (!touchRegion.quickReject(drawRegion)) {
                    if (touchRegion.op(drawRegion, Region.Op.INTERSECT)) {
                        removeDraw(draw);
                        resumeDrawThread();
                        return;
                    }
                }
            } else {
                // A line draw is hit when any of its points lies within Units.toPx(10) of the
                // touch midpoint on both axes.
                for (PathPoint point : Draw.pathToPointsArray(p, 1, false)) {
                    if ((Math.abs(position[0] - point.x) < Units.toPx(10) && (Math.abs(position[1] - point.y) < Units.toPx(10)))) {
                        removeDraw(draw);
                        resumeDrawThread();
                        return;
                    }
                }
            }
            p.rewind();
        }
        resumeDrawThread();
    }

    /**
     * Leaves paint in fill style, which drawDrawing resets before the next draw.
     */
    protected void showPathPoints(Canvas canvas, Path path, int color) {
        for (PathPoint point : Draw.pathToPointsArray(path, 1, false)) {
            paint.setColor(Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(point.x, point.y, Units.toPx(4), paint);
        }
    }
}
