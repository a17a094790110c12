/*
 * Shows a survey on a SurfaceView and turns touch gestures into panning, pinch zoom, view
 * rotation, symbol rotation and freehand drawing. A PointCalculate built from the listener's point
 * list converts survey points into screen offsets, stored in cords, and moveX, moveY or moveZ
 * place their origin on screen. A touch-down picks the gesture mode, and moves update the offsets,
 * scale or angle. On lift the gesture is committed, cords are rebuilt if scale or angle changed,
 * and refreshView redraws once. Drawing data and most outside state come through
 * DrawPanelInteractionListener, so initialize must run before the surface is created or any other
 * method is used.
 */
package com.lanroto.qave.fragment.graphic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanroto.qave.common.Codes;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.data.Draw;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PathPoint;
import com.lanroto.qave.data.PointCalculate;
import com.lanroto.qave.data.Symbol;
import com.lanroto.qave.fragment.Graphic;

import java.util.Vector;

@SuppressLint("ViewConstructor")
public class DrawPanel extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Gesture modes stored in mode. RESET marks a pinch whose finger has lifted, so the final
     * ACTION_UP is not treated as a tap or a drawing stroke.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int RESET = 10;
    static final int DRAW = 3;

    private DrawPanelInteractionListener listener;
    private DrawThread thread;
    private Handler handler;

    static final int TOUCH_TOLERANCE = Units.toPx(5);      // толерантность касания
    static final int ROTATE_TOLERANCE = Units.toPx(1);     // толерантность при повороте

    private int mode = NONE;

    /**
     * Screen position of the survey origin: moveX is horizontal, moveY is used in plan view and
     * moveZ in the other views, as chosen by getMoveY. A point with offsets (cx, cy) appears at
     * (moveX + cx, move − cy).
     */
    private float moveX = Units.displayMetrics.widthPixels / 2f;
    private float moveY = Units.displayMetrics.heightPixels / 3f;
    private float moveZ = Units.displayMetrics.heightPixels / 3f;
    /**
     * Snapshot of the origin taken at the start of each drawCave, reused by the grid and by
     * getPositionXY.
     */
    private float mX = 0;
    private float mY = 0;

    private PointCalculate pc;
    /**
     * One row per survey point. Column 0, or column 3 in extended elevation, is the horizontal
     * offset; column 1 is the vertical offset used with moveY and column 2 the one used with
     * moveZ.
     */
    private double[][] cords;

    /**
     * Last touch-down position; it is advanced while drawing as the stroke grows.
     */
    private float oldX;
    private float oldY;

    private Paint paint;

    private int drawTool = Draw.PEN;

    private boolean isRotating = false;
    private boolean isDrawing = false;
    private boolean xSection = false;

    // переменные для поворота
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Finger distance at the previous pinch event, so each move rescales by the change since the
     * last event.
     */
    private double oldDist = 0;
    /**
     * Offset of the origin from the screen centre when a rotation drag starts; it is rotated as
     * the angle changes.
     */
    private float startPosX = 0;
    private float startPosY = 0;
    /**
     * Origin offset from the screen centre divided by the scale at pinch start. Multiplying it by
     * the new scale keeps the screen centre fixed while zooming.
     */
    private float[] distFromCenter = {0, 0}; // расстояние от центра экрана до центра пещеры
    private int oldAngle;

    // переменные для рисования
    private Path path = null;

    /**
     * The panel is unusable until initialize supplies the listener.
     */
    public DrawPanel(Context context) {
        super(context);
    }

    /**
     * The listener must be set before replaceRecalculateList, which reads the points from it. The
     * long-press runnable clears the current path, so a stroke that became a long press is not
     * committed on lift.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initialize(DrawPanelInteractionListener listener) {
        this.listener = listener;

        thread = new DrawThread(this);
        handler = new Handler();
        mLongPressed = () -> {
            path = null;
            this.listener.onDrawPanelLongPressTouchEvent();
        };

        getHolder().addCallback(this);
        setFocusable(true);

        replaceRecalculateList();
        recalculateCords();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        isDrawing = false;
        isRotating = false;
    }

    private Runnable mLongPressed;

    @Override
    protected void onDraw(Canvas canvas) {
        drawCave(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking separates the action type from the pointer index carried by ACTION_POINTER_DOWN
        // and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchEventActionDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onTouchEventPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchEventActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP falls through to the next case. Since onTouchEventActionUp ends with
                // mode NONE, the ZOOM check only changes anything when a second finger lifts
                // mid-pinch.
                onTouchEventActionUp(event);
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM) mode = RESET;
                break;
        }
        return true;
    }

    public void reset() {
        this.isDrawing = false;
        this.isRotating = false;
        xSection = false;
    }

    /**
     * Needed whenever the listener's point list is replaced; recalculateCords should follow, since
     * cords still reflects the old list.
     */
    public void replaceRecalculateList() {
        pc = new PointCalculate(listener.getPointsList());
    }

    public void recalculateCords() {
        // Splays are counted only when Graphic.showSplays is non-zero.
        pc.setCountSplays(Graphic.showSplays != 0);
        cords = pc.recalculateCords(listener.getScale(), listener.getDrawAngle(), 0);
    }

    public double getHeightDiff() {
        return pc.getVerticalDiff() / listener.getScale();
    }

    /**
     * Note the order: index 0 is the vertical centre (height / 2) and index 1 the horizontal
     * centre (width / 2).
     */
    public float[] getCenter() {
        return new float[]{getHeight() / 2f, getWidth() / 2f};
    }

    /**
     * With index −1 the origin goes to the screen centre. Otherwise the given point is centred by
     * subtracting its horizontal offset and adding its vertical ones, the reverse of how points
     * are placed. Example: height/2 of 400, width/2 of 240 and a point at x 30, y 50 give moveX
     * 210 and moveY 450.
     */
    public void setCenter(int index) {
        float[] center = getCenter();
        moveZ = moveY = center[0];
        moveX = center[1];
        if (index != -1) {
            moveZ += (float) cords[index][2];
            moveY += (float) cords[index][1];
            moveX -= (float) cords[index][Codes.GRAPHIC_EXTENDED_ELEVATION == listener.getDrawType() ? 3 : 0];
        }
        refreshView();
    }

    protected float getMoveY() {
        return Codes.GRAPHIC_PLAN == listener.getDrawType() ? moveY : moveZ;
    }

    /**
     * The canvas is null when the surface is not ready. Layers are drawn in this order:
     * background, grid and scale bar, sketches and symbols, survey or cross-section, then the
     * stroke in progress on top.
     */
    protected void drawCave(Canvas canvas) {
        if (canvas == null) return;

        final int drawAngle = listener.getDrawAngle();
        double scale = listener.getScale();

        mX = moveX;
        mY = getMoveY();

        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawColor(Color.WHITE);

        // During a pinch or a rotation, scale and angle change on every frame, so cords are
        // recomputed here; otherwise only recalculateCords refreshes them.
        if (ZOOM == mode || isRotating) {
            cords = pc.recalculateCords(scale, drawAngle, 0);
        }

        drawScale(canvas);

        if (Graphic.showSketches || isDrawing) {
            listener.drawSketch(canvas, drawAngle, scale);
            listener.drawSymbols(canvas, drawAngle, mX, mY, scale);
        }

        if (xSection) {
            listener.drawXSectionSketch(paint, canvas, scale);
        } else {
            listener.drawSurface(paint, canvas, drawAngle, 0, 0);
        }

        if (DRAW == mode) {
            listener.drawTempPath(canvas, path);
        }
    }

    /**
     * lockCanvas can return null when the surface is unavailable; drawCave then does nothing and
     * unlock is skipped, since only a locked canvas may be posted. Drawing is serialized with any
     * code that synchronizes on the same holder.
     */
    public void refreshView() {
        Canvas canvas = null;
        try {
            canvas = getHolder().lockCanvas(null);
            synchronized (getHolder()) {
                drawCave(canvas);
            }
        } finally {
            if (canvas != null) getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * x and y are column indexes into cords, not screen coordinates, and the hit test uses the
     * last touch position oldX/oldY. Only points whose isShotTo is true count. The first within
     * Units.toPx(20) on both axes wins, and null is returned when none is close.
     */
    public MeasurePoint getPointFromDraw(final int x, final int y) {
        MeasurePoint p = null;
        for (int i = 0; p == null && i < cords.length; i++) {
            if (listener.getPointsList().elementAt(i).isShotTo()) {
                if (Math.abs(cords[i][x] - oldX + moveX) < Units.toPx(20) && Math.abs(-cords[i][y] - oldY + getMoveY()) < Units.toPx(20)) {
                    p = listener.getPointsList().elementAt(i);
                }
            }
        }
        return p;
    }

    /**
     * Picks a label that keeps the bar length workable. Scale 5 becomes 50 with "10 m", 0.05
     * becomes 50 with "1 km", 150 becomes 15 with "10 cm", and values from 10 to below 100 stay as
     * "1 m". The grid step equals that length, halved when above 50 (80 gives 40).
     */
    private void drawScale(final Canvas canvas) {
        float scale = (float) listener.getScale();
        int grid;
        String s = "1 m";
        if (scale < 0.1) {
            scale *= 1000;
            s = "1 km";
        } else if (scale < 1) {
            scale *= 100;
            s = "100 m";
        } else if (scale < 10) {
            scale *= 10;
            s = "10 m";
        } else if (scale >= 100) {
            scale /= 10;
            s = "10 cm";
        }
        if (scale > 50) {
            grid = (int) scale / 2;
        } else {
            grid = (int) scale;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // startX is mX reduced into one grid step, so grid lines stay aligned with the origin
        // while panning. Lines an exact multiple of ten scaled units from mX are drawn darker,
        // with alpha 50 instead of 20.
        int startX = (int) (mX - grid * Math.floor(mX / grid));
        int x = 0;
        int alpha;
        while (x < width) {
            alpha = ((int) mX - startX - x) % ((int) scale * 10) == 0 ? 50 : 20;
            paint.setColor(Color.argb(alpha, 0, 0, 0));
            canvas.drawLine(startX + x, 0, startX + x, height, paint);
            x += grid;
        }
        int startY = (int) (mY - grid * Math.floor(mY / grid));
        int y = 0;
        while (y < height) {
            alpha = ((int) mY - startY - y) % ((int) scale * 10) == 0 ? 50 : 20;
            paint.setColor(Color.argb(alpha, 0, 0, 0));
            canvas.drawLine(0, startY + y, width, startY + y, paint);
            y += grid;
        }

        paint.setColor(Color.BLACK);
        // The bar runs from x 10 to scale + 11 and has end ticks, so its length matches the
        // distance in the label.
        canvas.drawRect(10, 18, (int) scale + 11, 18 + Units.toPx(2), paint);
        canvas.drawRect(10, 14, 10 + Units.toPx(2), 18, paint);
        canvas.drawRect((int) scale + 11 - Units.toPx(2), 14, (int) scale + 11, 18, paint);

        paint.setTextSize(Units.toPx(14) * Graphic.fontSizeMultiplier);
        paint.setColor(Color.BLACK);
        canvas.drawText(s, (int) scale + 20, Units.toPx(14) * Graphic.fontSizeMultiplier, paint);
    }

    private void onTouchEventActionDown(final MotionEvent event) {
        // While a symbol is being placed and none is being rotated, touch-down is ignored;
        // ACTION_UP still adds the symbol at the lift point.
        if (listener.isSymbol() && listener.symbolRotate() == null) return;

        final float x = event.getX();
        final float y = event.getY();

        final float[] center = getCenter();

        // The long press fires after 800 ms unless a second finger, a move past TOUCH_TOLERANCE or
        // a lift cancels it first.
        handler.postDelayed(mLongPressed, 800);

        oldX = x;
        oldY = y;
        if (isDrawing && listener.symbolRotate() == null) {
            // The tiny first segment keeps a tap without movement from leaving an empty path.
            path = new Path();
            path.moveTo(x, y);
            path.lineTo(x + 0.01f, y + 0.01f);
            mode = DRAW;
        } else if (isRotating) {
            // The angle and origin offset are saved here, and each move computes rotation from
            // this touch-down state rather than from the previous move.
            offsetX = (int) x;
            startPosX = moveX - center[1];
            startPosY = moveY - center[0];
            oldAngle = listener.getAngle();
            listener.beforeRotate();
            mode = DRAG;
        } else if (listener.symbolRotate() != null) {
            offsetX = (int) x;
            oldAngle = listener.symbolRotate().getRotate();
            mode = DRAG;
        } else {
            // Stores finger minus origin, so the origin follows the finger at the same offset.
            offsetX = (int) x - (int) moveX;
            offsetY = (int) y - (int) getMoveY();
            mode = DRAG;
        }
        resumeDrawThread();
    }

    private void onTouchEventPointerDown(final MotionEvent event) {
        handler.removeCallbacks(mLongPressed);
        oldDist = spacing(event);
        final float[] center = getCenter();
        // A second finger closer than TOUCH_TOLERANCE to the first does not start a zoom.
        if (oldDist > TOUCH_TOLERANCE) {
            distFromCenter[0] = (float) ((moveX - center[1]) / listener.getScale());
            distFromCenter[1] = (float) ((getMoveY() - center[0]) / listener.getScale());
            mode = ZOOM;
        }
    }

    private void onTouchEventActionMove(final MotionEvent event) {
        // Movement is measured from oldX/oldY, the touch-down point or last stroke point, so small
        // jitter neither cancels the long press nor adds stroke segments.
        boolean isMove = spacing(event.getX(), event.getY(), oldX, oldY) > TOUCH_TOLERANCE;
        if (isMove) handler.removeCallbacks(mLongPressed);

        final float x = event.getX();
        final float y = event.getY();
        final float[] center = getCenter();

        //если нажатие
        switch (mode) {
            // перемещение/вращение карты
            case DRAG:
                if (isRotating) {
                    // Integer division turns horizontal drag into degrees, and the result is then
                    // wrapped into 0..359. Example, with a tolerance of 2: oldAngle 5 and a drag
                    // 20 to the right give −10, then −5, stored as 355.
                    int angle = (offsetX - (int) x) / ROTATE_TOLERANCE;
                    angle = (oldAngle + angle) % 360;
                    if (angle < 0) {
                        angle = 360 + angle;
                    }
                    listener.setAngle(angle);
                    double a = Units.toRadians(angle - oldAngle);
                    //вычисляем повернутую на вычисленный угол точку хода
                    moveX = (float) (startPosX * Math.cos(a) - startPosY * Math.sin(a)) + center[1];
                    if (listener.getDrawType() == Codes.GRAPHIC_PLAN) {
                        moveY = (float) (startPosX * Math.sin(a) + startPosY * Math.cos(a)) + center[0];
                    }
                    listener.onRotate();
                } else if (listener.symbolRotate() != null) {
                    int angle = (offsetX - (int) x) / ROTATE_TOLERANCE;
                    angle = (oldAngle + angle + 360) % 360;
                    listener.symbolRotate().setRotate(angle);
                } else {
                    moveX = (int) x - offsetX;
                    if (Codes.GRAPHIC_PLAN == listener.getDrawType()) {
                        moveY = (int) y - offsetY;
                    } else {
                        moveZ = (int) y - offsetY;
                    }
                }
                break;
            // изменение масштаба
            case ZOOM:
                double dist = spacing(event);
                if (dist > TOUCH_TOLERANCE) {
                    // Spreading the fingers 20 further apart since the last event gives s1 = 1.1,
                    // so scale 2 becomes 2.2; the result is clamped to 0.01..300.
                    double s1 = 1 + (dist - oldDist) / 200;
                    double s2 = Math.min(300, Math.max(0.01, listener.getScale() * s1));
                    moveX = (float) (center[1] + distFromCenter[0] * s2);
                    if (Codes.GRAPHIC_PLAN == listener.getDrawType()) {
                        moveY = (float) (center[0] + distFromCenter[1] * s2);
                    } else {
                        moveZ = (float) (center[0] + distFromCenter[1] * s2);
                    }
                    listener.setScale(s2);
                }
                // Updated even when under tolerance, so the next event measures from the current
                // distance.
                oldDist = dist;
                break;
            // рисование
            case DRAW:
                if (isMove && path != null) {
                    // Quadratic segments ending at the midpoint between the previous and current
                    // points smooth the stroke.
                    path.quadTo(oldX, oldY, (x + oldX) / 2, (y + oldY) / 2);
                    oldX = x;
                    oldY = y;
                }
                break;
        }
    }

    private void onTouchEventActionUp(final MotionEvent event) {
        handler.removeCallbacks(mLongPressed);

        pauseDrawThread();
        //если было двухпальцевое нажатие или изменили поворотом
        if (mode == ZOOM || mode == RESET || isRotating) {
            recalculateCords();
        }
        else {
            if (listener.isSymbol() && listener.symbolRotate() == null) {
                listener.addSymbol(event.getX(), event.getY());
            } else if (isDrawing) {
                // path is null after a long press, so that stroke is dropped.
                if (path != null) {
                    switch (drawTool) {
                        case Draw.ERASER: // стирание
                            // The extra point one unit away gives the eraser path some extent even
                            // for a tap.
                            path.lineTo(event.getX(), event.getY());
                            path.lineTo(event.getX() + 1, event.getY() + 1);
                            listener.deleteDraw(path);
                            break;
                        case Draw.FILL: // полигон
                            path.lineTo(event.getX(), event.getY());
                            path.close();
                            listener.addDraw(path);
                            break;
                        default: // остальное
                            // Replaces the last point with the exact lift position.
                            path.setLastPoint(event.getX(), event.getY());
                            listener.addDraw(path);
                            break;
                    }
                    path.reset();
                }
            }
        }

        // Runs on every lift while rotation mode is on, whatever the gesture was.
        if (isRotating) listener.afterRotate();

        refreshView();

        mode = NONE;
    }

    @SuppressLint("ClickableViewAccessibility")
    private double spacing(MotionEvent event) {
        return spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }

    private double spacing(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return Math.sqrt(x * x + y * y);
    }

    public void setSymbol() {
        // Places the symbol at the last recorded touch position.
        listener.addSymbol(this.oldX, this.oldY);
        refreshView();
    }

    public void setDrawTool(final int drawTool) {
        this.drawTool = drawTool;
    }

    public int getDrawTool() {
        return drawTool;
    }

    /**
     * cords is rebuilt before the redraw, so the new mode draws from current coordinates.
     */
    public void setXSection(final boolean isChecked) {
        xSection = isChecked;
        recalculateCords();
        refreshView();
    }

    public boolean isXSection() {
        return xSection;
    }

    public void setIsDrawing(final boolean isDrawing) {
        this.isDrawing = isDrawing;
    }

    public boolean isDrawing() {
        return isDrawing;
    }

    public boolean toggleRotate() {
        isRotating = !isRotating;
        return isRotating;
    }

    public boolean isRotating() {
        return isRotating;
    }

    /**
     * Returns the origin as of the last drawCave, not the live offsets.
     */
    public PathPoint getPositionXY() {
        return new PathPoint(mX, mY);
    }

    public double getCordinate(final int index, final int coordIndex) {
        return cords[index][coordIndex];
    }

    public int getCordsSize() {
        return cords.length;
    }

    private void pauseDrawThread() {
        if (null == thread) return;
        thread.onPause();
    }

    private void resumeDrawThread() {
        if (null == thread) return;
        thread.onResume();
    }

    /**
     * The thread is started but paused at once; touch-down resumes it and lift pauses it again,
     * while refreshView draws the first frame here.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        thread.startThread();
        pauseDrawThread();
        refreshView();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        thread.stopThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    /**
     * Supplies the survey points, the scale and angle settings, and all drawing beyond the grid;
     * getDrawType picks plan view or the other projections.
     */
    public interface DrawPanelInteractionListener {
        int getDrawType();

        Vector<MeasurePoint> getPointsList();

        void drawSurface(Paint paint, Canvas canvas, int angle, double dx, double dy);

        void drawXSectionSketch(Paint paint, Canvas canvas, double scale);

        void drawSymbols(Canvas canvas, int angle, float x0, float y0, double scale);

        void drawSketch(Canvas canvas, int alfa_deg, double scale);

        void drawTempPath(Canvas canvas, Path path);

        double getScale();

        void setScale(double s2);

        int getDrawAngle();

        int getAngle();

        void setAngle(int angle);

        void beforeRotate();

        void afterRotate();

        void onRotate();

        boolean isSymbol();

        Symbol symbolRotate();

        void addSymbol(float x, float y);

        void addDraw(Path path);

        void deleteDraw(Path path);

        void onDrawPanelLongPressTouchEvent();
    }
}
