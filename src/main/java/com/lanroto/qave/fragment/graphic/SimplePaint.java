/*
 * Lets the user sketch freehand draws and place symbols on one survey layer, on top of the Graphic
 * fragment, and stores each one through datasource under surveyId and layerAngle. onCreateView
 * restores the static last symbol and tool, starts an asynchronous load of draws and symbols, and
 * builds the paints; until that load runs, isInitiate is false and the two mode toggles do
 * nothing. The button handlers switch between the graphic, symbol and sketch action rows and set
 * the drawPanel's tool and drawing flag. The panel then calls back into drawSketch, drawSymbols,
 * drawTempPath, addDraw, deleteDraw and addSymbol. Undo and redo move Draw objects between draws
 * and deletedDraws while deleting or re-creating their stored rows, and with the eraser tool the
 * two buttons swap roles.
 */
package com.lanroto.qave.fragment.graphic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Optional;
import butterknife.ViewCollections;

import com.google.android.material.snackbar.Snackbar;
import com.lanroto.colorpicker.ColorPickerDialog;
import com.lanroto.qave.R;
import com.lanroto.qave.adapter.ImageAdapter;
import com.lanroto.qave.common.Animation;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.custom.CustomToast;
import com.lanroto.qave.data.Draw;
import com.lanroto.qave.data.PathPoint;
import com.lanroto.qave.data.Symbol;
import com.lanroto.qave.fragment.Graphic;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

public abstract class SimplePaint extends Graphic {

    /**
     * Current symbol key: "@" places a text label, "" switches addSymbol to removing symbols, and
     * any other value is a key of Symbol.SYMBOLS. It is static, so it outlives this fragment
     * instance.
     */
    private static String symbol = "@";
    /**
     * Swap partner for the quick colour toggle: a short tap on the colour button exchanges it with
     * drawColor.
     */
    private static int lastUsedColor = Color.parseColor("black");
    /**
     * Last dialog shown by this class, kept static so a recreated view can dismiss it in
     * onCreateView.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static Dialog dialog = null;

    /**
     * Last picks from the symbol and tool choice dialogs; both stay null until the first
     * onCreateView fills them with the first entry.
     */
    private static String lastSymbol;
    private static Integer lastTool;

    // Sketching
    private ArrayList<Draw> draws;
    /**
     * Redo stack of removed draws, newest last; undoLastDraw pushes onto it and redoLastDraw pops
     * from it.
     */
    private ArrayList<Draw> deletedDraws;

    /**
     * Shared paint for plain strokes and fills; drawSketch resets its style and colour for each
     * draw.
     */
    private Paint paint;
    /**
     * Paint for edge and ceiling draws, given a zoom-scaled path effect each frame; dash holds a
     * fixed dash pattern.
     */
    private Paint edge;
    private Paint dash;

    // Symbols
    private ArrayList<Symbol> symbols;
    /**
     * True while the symbol action row is active; the panel reads it through isSymbol().
     */
    private boolean isSymbol = false;
    /**
     * Rotatable symbol that is shown but not yet stored, exposed through symbolRotate().
     * lastSymbolRotate keeps the rotation of the last confirmed one as the start value for the
     * next.
     */
    private Symbol symbolRotate = null;
    private int lastSymbolRotate = 0;

    /**
     * Nullable because a layout may lack the two toggles; onCreateView then shows the draw and
     * symbol rows directly.
     */
    @BindViews({R.id.button_toggleDraw, R.id.button_setSymbol})
    @Nullable List<ImageButton> buttonsDraw;

    @BindView(R.id.action_symbols) LinearLayout actionSymbols;
    @BindView(R.id.button_label) ImageButton buttonLabel;
    @BindView(R.id.button_selectSymbol) ImageButton buttonSelectSymbol;

    @BindView(R.id.action_graphic) @Nullable LinearLayout actionGraphic;
    @BindView(R.id.button_toggleRotate) ImageButton buttonToggleRotate;

    @BindView(R.id.actions_draw) LinearLayout actionDraw;
    @BindView(R.id.button_pen) ImageButton buttonSelectTool;

    @BindView(R.id.button_redo) ImageButton redoDraw;
    @BindView(R.id.button_undo) ImageButton undoDraw;

    @BindView(R.id.button_colorSelect) View colorSelect;

    /**
     * Set by the subclass in setLayerAngle; it selects which draws and symbols are loaded and
     * saved.
     */
    int layerAngle;

    /**
     * False from the start of getDraws until its posted load finishes; the set-symbol and
     * toggle-draw handlers return early while it is false.
     */
    private boolean isInitiate = false;

    protected abstract void setLayerAngle();

    /* On Create ----------------------------------------------------------- */
    @Override
    public View onCreateView (
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Without toggle buttons both tool rows are shown at once; with them, the toggles are
        // enabled and the rows open on demand.
        if (buttonsDraw == null || buttonsDraw.isEmpty()) {
            actionDraw.setVisibility(View.VISIBLE);
            actionSymbols.setVisibility(View.VISIBLE);
        } else {
            ViewCollections.set(buttonsDraw, ENABLED, true);
        }

        if (dialog != null) dialog.dismiss();

        // Defaults to the first entry in the iteration order of Symbol.SYMBOLS; lastTool does the
        // same with the first key of Draw.TOOLS.
        if (lastSymbol == null) {
            Map.Entry<String, Integer> first = Symbol.SYMBOLS.entrySet().iterator().next();
            lastSymbol = first.getKey();
        }
        isSymbol = false;
        setButtonImage(buttonSelectSymbol, Symbol.SYMBOLS.get(lastSymbol));

        if (lastTool == null) lastTool = Draw.TOOLS.keyAt(0);
        setButtonImage(buttonSelectTool, Draw.TOOLS.get(lastTool));

        // setLayerAngle runs after getDraws, which still works because getDraws only posts its
        // load, and the posted runnable reads layerAngle later on the same thread.
        getDraws();
        setLayerAngle();
        setPaints();
        setSketchColor();

        return view;
    }

    /* Events -------------------------------------------------------------- */
    // Draw panel
    @Override
    public void onDrawPanelLongPressTouchEvent() {
        super.onDrawPanelLongPressTouchEvent();

        // A long press on no selected point opens the symbol picker with a null view, so the
        // choice goes to drawPanel.setSymbol rather than to a button.
        if (selectedPoint == null) showChoiceDialog(null, new ImageAdapter(getActivity(), Symbol.SYMBOLS));
    }

    // Symbols
    @OnClick(R.id.button_setSymbol)
    @Optional
    void onClickSetSymbol(View v) {
        if (!isInitiate) return;

        // Rotation mode is turned off first, so rotating and symbol placing are never active
        // together.
        if (drawPanel.isRotating()) {
            drawPanel.toggleRotate();
            deselectButton(buttonToggleRotate);
        }

        isSymbol = true;
        Animation.collapseView(actionGraphic, getActivity());
        Animation.expandView(actionSymbols, getActivity());

        // An empty symbol (remove mode) falls through to "@", so reopening the row always starts
        // in label or picked-symbol mode, never in remove mode.
        switch (symbol) {
            case "":
                symbol = "@";
            case "@":
                selectButton(buttonLabel);
                break;
            default:
                selectButton(buttonSelectSymbol);
        }
    }
    @OnClick(R.id.button_backSymbols)
    @Optional
    void onClickBackSymbols(View v) {
        Animation.collapseView(actionSymbols, getActivity());
        Animation.expandView(actionGraphic, getActivity());

        isSymbol = false;
    }

    @OnClick(R.id.button_label)
    void onClickLabel(View v) {
        // Selects label mode; enterSymbolMode only resets the other rows when symbol mode was not
        // already active.
        selectButton(v);
        symbol = "@";
        enterSymbolMode();
    }
    @OnClick(R.id.button_selectSymbol)
    void onClickSelectSymbol(View v) {
        selectButton(v);
        symbol = lastSymbol;
        enterSymbolMode();
    }
    @OnLongClick(R.id.button_selectSymbol)
    @SuppressWarnings("ConstantConditions")
    boolean onLongClickSelectSymbol(View v) {
        showChoiceDialog(v, new ImageAdapter(getActivity(), Symbol.SYMBOLS));
        return true;
    }
    @OnClick(R.id.button_removeSymbol)
    void onClickRemoveSymbol(View v) {
        selectButton(v);
        // The empty key makes the next addSymbol call remove the symbol nearest the touch instead
        // of placing one.
        symbol = "";
        enterSymbolMode();
    }

    // Sketching
    @OnClick(R.id.button_toggleDraw)
    @Optional
    void onClickToggleDraw(View v) {
        if (!isInitiate) return;

        // Restores the last chosen drawing tool before entering sketch mode, so sketching resumes
        // with that tool.
        drawPanel.setDrawTool(lastTool);
        selectButton(buttonSelectTool);
        enterSketchMode();

        Animation.collapseView(actionGraphic, getActivity());
        Animation.expandView(actionDraw, getActivity());

        drawPanel.refreshView();
    }
    @OnClick(R.id.button_backDraw)
    @Optional
    void onClickBackDraw(View v) {
        Animation.collapseView(actionDraw, getActivity());
        Animation.expandView(actionGraphic, getActivity());

        // Turns drawing off on the panel; the sketch stays visible because drawSketch does not
        // depend on this flag.
        drawPanel.setIsDrawing(false);
        drawPanel.refreshView();
    }

    @OnClick(R.id.button_colorSelect)
    void onClickColorSelect(View v) {
        // Swaps drawColor and lastUsedColor, e.g. red current and black last gives black current
        // and red last; a second tap swaps them back, and each new colour is stored under
        // "drawColor".
        int currentColor = drawColor;
        prefPutInt("drawColor", lastUsedColor);
        drawColor = lastUsedColor;
        setSketchColor();

        lastUsedColor = currentColor;
    }
    @OnLongClick(R.id.button_colorSelect)
    boolean onLongClickColorSelect(View v) {
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), drawColor);
        dialog.setOnColorChangedListener(color -> {
            // A colour from the picker keeps the old drawColor as lastUsedColor, so a short tap
            // returns to it.
            lastUsedColor = drawColor;
            prefPutInt("drawColor", color);
            drawColor = color;
            setSketchColor();
        });
        dialog.show();
        // Stored in the static field so onCreateView can dismiss it if the view is recreated while
        // it is open.
        SimplePaint.dialog = dialog;
        return true;
    }

    @OnClick(R.id.button_undo)
    void onClickUndoDraw(View v) {
        // With the eraser active the last action was an erase, so undo restores the newest erased
        // draw and redo erases again.
        if (drawPanel.getDrawTool() != Draw.ERASER) undoLastDraw();
        else redoLastDraw();

        drawPanel.refreshView();
    }
    @OnClick(R.id.button_redo)
    void onClickRedoDraw(View v) {
        if (drawPanel.getDrawTool() != Draw.ERASER) redoLastDraw();
        else undoLastDraw();

        drawPanel.refreshView();
    }
    @OnClick(R.id.button_pen)
    void onClickPen(View v) {
        selectButton(v);
        drawPanel.setDrawTool(lastTool);
        drawPanel.refreshView();
        enterSketchMode();
    }
    @OnLongClick(R.id.button_pen)
    @SuppressWarnings("ConstantConditions")
    boolean onLongClickPen(View v) {
        showChoiceDialog(v, new ImageAdapter(getActivity(), Draw.TOOLS));
        return true;
    }

    @OnClick(R.id.button_fill)
    void onClickFill(View v) {
        selectButton(v);
        drawPanel.setDrawTool(Draw.FILL);
        drawPanel.refreshView();
        enterSketchMode();
    }

    @OnClick(R.id.button_eraser)
    void onClickEraser(View v) {
        selectButton(v);
        drawPanel.setDrawTool(Draw.ERASER);
        drawPanel.refreshView();
        enterSketchMode();
    }

    @Override
    @OnClick(R.id.button_toggleRotate)
    public void onClickToggleRotate (View v) {
        super.onClickToggleRotate(v);
        // Rotating and moving leave both sketch and symbol mode and clear their button selections.
        exitSketchMode();
    }
    @Override
    @OnClick(R.id.button_move)
    @Optional
    public void onClickMove (View v) {
        super.onClickMove(v);
        exitSketchMode();
    }

    @Override
    public void onTabSelected() {
        super.onTabSelected();
        // Refreshes the colour button when the tab is shown again, since another tab may have
        // changed drawColor.
        setSketchColor();
    }

    // Draw color
    private void setSketchColor() {
        // Shows drawColor as a tinted circle behind the colour button; setBackgroundDrawable is
        // used below API 16, where setBackground is missing.
        VectorDrawableCompat vector = VectorDrawableCompat.create(
                getResources(),
                R.drawable.vector_circle,
                null
        );
        vector.setTint(drawColor);

        if (Build.VERSION.SDK_INT < 16) colorSelect.setBackgroundDrawable(vector);
        else colorSelect.setBackground(vector);
    }

    /* Draws ---------------------------------------------------------------- */
    public void getDraws() {
        // Blocks the mode toggles and empties the lists first, so anything drawn before the load
        // finishes sees empty lists rather than stale ones.
        isInitiate = false;
        clearSketch();
        final SimplePaint that = this;

        // The load is posted to the current thread's looper and runs after the calling method
        // returns; the lists are replaced and the undo and redo buttons are updated before the
        // redraw.
        new Handler().post(() -> {
            // Get Draws
            datasource.open();
            that.draws = datasource.getDrawsForSurvey(surveyId, layerAngle);
            that.symbols = datasource.getSymbolsForSurvey(surveyId, layerAngle);
            datasource.close();

            isInitiate = true;
            setUndoRedoBtns();
            drawPanel.refreshView();
        });
    }
    void clearSketch() {
        draws = new ArrayList<>();
        deletedDraws = new ArrayList<>();
        symbols = new ArrayList<>();
    }
    @Override
    public void drawSketch(Canvas canvas, int angle, double zoom) {
        if (draws == null || draws.isEmpty()) return;

        // The pit and ceiling stamp effects are rebuilt on every frame because their stamp paths
        // depend on the current zoom.
        PathDashPathEffect pathPit = new PathDashPathEffect(
                Draw.makePathPit(zoom),
                10.f * Graphic.lineSizeMultiplier, 5.f * Graphic.lineSizeMultiplier,
                PathDashPathEffect.Style.ROTATE);
        PathDashPathEffect pathCeil = new PathDashPathEffect(
                Draw.makePathCeil(zoom),
                20.f * Graphic.lineSizeMultiplier, 4.f * Graphic.lineSizeMultiplier,
                PathDashPathEffect.Style.ROTATE);

        // Transition matrix
        Matrix matrix = getTransitionMatrix(angle, (float) zoom);

        // If the lists change while drawing, the frame stops early and the next refresh draws them
        // in full.
        try {
            // Draw paths
            for (Draw draw : draws) {
                // Paint params
                int alpha = 255;
                // Fills use alpha 70 of 255, so stroke lines under them stay visible. Strokes are
                // 2 times lineSizeMultiplier wide for the pen and 1 times for other tools.
                if (draw.getDrawTool() == Draw.FILL) {
                    alpha = 70;
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth((draw.getDrawTool() == Draw.PEN ? 2f : 1f) * Graphic.lineSizeMultiplier);
                }

                // The stored colour's own alpha is replaced by the alpha chosen above.
                paint.setColor(Color.argb(alpha, Color.red(draw.getColor()), Color.green(draw.getColor()), Color.blue(draw.getColor())));
                // Draws a transformed copy, so the stored path keeps its layer coordinates.
                Path path = new Path();
                path.addPath(draw.getPath());
                path.transform(matrix);

                switch (draw.getDrawTool()) {
                    case Draw.EDGE:
                        // Draw pit
                        if (zoom >= 10) {
                            edge.setPathEffect(pathPit);
                            edge.setColor(paint.getColor());
                            canvas.drawPath(path, edge);
                        } else canvas.drawPath(path, paint);
                        break;
                    case Draw.CEIL:
                        // Draw ceil traces
                        if (zoom >= 10) {
                            edge.setPathEffect(pathCeil);
                            edge.setColor(paint.getColor());
                            canvas.drawPath(path, edge);
                        } else canvas.drawPath(path, paint);
                        break;
                    case Draw.EXTENSION:
                        // Draw dash
                        dash.setColor(paint.getColor());
                        canvas.drawPath(path, dash);
                        break;
                    default:
                        // Draw path
                        canvas.drawPath(path, paint);
                }

                // Distinguishing path points
                if (drawPanel.isDrawing() && drawPanel.getDrawTool() == Draw.ERASER && draw.getDrawTool() != Draw.FILL) {
                    showPathPoints(canvas, path, draw.getColor());
                }
            }
        } catch (ConcurrentModificationException e) {
            // Draws changed during drawing; skip the rest of this frame
        }
    }

    @Override
    public void drawSymbols(Canvas canvas, int angle, float sketchX, float sketchY, double zoom) {
        // Size grows with zoom, e.g. zoom 7.6 gives floor 7 times 2 = 14, and is capped at 48 from
        // zoom 24 on. Below 10, that is zoom under 5, no symbols are drawn.
        int symbolSize = zoom < 24 ? (int) Math.floor(zoom) * 2 : 48;
        if (symbolSize < 10) return;

        try {
            for (Symbol symbol : symbols) {
                // Works on a duplicate, so matrix() does not move the stored position.
                PathPoint point = symbol.getPosition().duplicate();
                point.matrix(angle, zoom, sketchX, sketchY);

                symbol.draw(
                        canvas,
                        point,
                        getResources(),
                        symbolSize,
                        angle
                );
            }
        } catch (ConcurrentModificationException e) {
            // Symbols changed during drawing; skip the rest of this frame
        }
    }

    /**
     * Maps the screen path into layer coordinates with the given matrix and saves it. The 0 uid is
     * replaced by the row id from saveDraw before the draw joins the list.
     */
    private void newDraw(Path path, Matrix matrix, int layerAngle) {
        Path localPath = new Path();
        localPath.addPath(path);
        localPath.transform(matrix);
        Draw draw = new Draw(
                localPath,
                0,
                drawPanel.getDrawTool(),
                drawColor
        );
        draw.setUid(saveDraw(draw.getArrayPath(), layerAngle, drawPanel.getDrawTool(), drawColor));

        draws.add(draw);
        enableButton(undoDraw, true);
    }
    /**
     * Returns the id that datasource.createDraw gives the new row; removeDraw later deletes the
     * row by that uid.
     */
    private long saveDraw(ArrayList<PathPoint> arrayPath, int layerAngle, int drawTool, int color) {
        datasource.open();
        long result = datasource.createDraw(
                arrayPath,
                layerAngle,
                surveyId,
                drawTool,
                color
        );
        datasource.close();
        return result;
    }

    /**
     * Removes the newest draw, deletes its row and pushes it onto deletedDraws; it does nothing on
     * an empty list.
     */
    private void undoLastDraw() {
        if (draws.isEmpty()) return;

        Draw draw = draws.get(draws.size() - 1);
        removeDraw(draw);
        setUndoRedoBtns();
    }
    private void redoLastDraw() {
        if (deletedDraws.isEmpty()) return;

        Draw draw = deletedDraws.get(deletedDraws.size() - 1);
        // The row was deleted on undo, so redo stores it again, gets a new uid and adds a new Draw
        // built from the point array; the old object leaves the redo stack.
        long uid = saveDraw(draw.getArrayPath(), layerAngle, draw.getDrawTool(), draw.getColor());
        draws.add(new Draw(
                draw.getArrayPath(),
                uid,
                draw.getDrawTool(),
                draw.getColor()
        ));

        deletedDraws.remove(draw);
        setUndoRedoBtns();
    }
    /**
     * Without the eraser, undo needs draws and redo needs deleted draws; with the eraser the two
     * checks swap, as in the click handlers.
     */
    private void setUndoRedoBtns() {
        boolean isEraser = drawPanel.getDrawTool() == Draw.ERASER;
        enableButton(undoDraw, isEraser ? !deletedDraws.isEmpty() : !draws.isEmpty());
        enableButton(redoDraw, isEraser ? !draws.isEmpty() : !deletedDraws.isEmpty());
    }

    @Override
    public void drawTempPath(Canvas canvas, Path path) {
        Paint paint = new Paint();
        paint.setDither(true);
        // The in-progress stroke is a translucent grey 10 px line for the eraser, or a 2 px line
        // in drawColor for other tools.
        paint.setColor(drawPanel.getDrawTool() == Draw.ERASER ? Color.argb(100, 180, 180, 180) : drawColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(
                drawPanel.getDrawTool() == Draw.ERASER ?
                        10f : 2f);
        if (path != null) canvas.drawPath(path, paint);
    }
    @Override
    public void addDraw(Path path) {
        // Reverses getTransitionMatrix step by step in the opposite order: subtract the panel
        // position, scale by 1/scale, rotate by the negated angle.
        PathPoint sketch = drawPanel.getPositionXY();
        Matrix matrix = new Matrix();
        matrix.postTranslate(-sketch.x, -sketch.y);
        matrix.postScale((float) (1 / scale), (float) (1 / scale));
        matrix.postRotate(-getDrawAngle());

        newDraw(path, matrix, layerAngle);
    }

    @Override
    public void deleteDraw(Path path) {
        // The screen size bounds the clip region used for the fill hit test.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point(display.getWidth(), display.getHeight());

        Matrix matrix = getTransitionMatrix(getDrawAngle(), (float) scale);

        Path pathTransformed = new Path();
        Region pathPrimaryRegion, pathSecondaryRegion;

        // Middle point of the erase stroke
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float pos[] = {0f, 0f};
        pathMeasure.getPosTan(pathMeasure.getLength() / 2f, pos, null);

        // Each stored draw is moved into screen coordinates in one reused Path, rewound at the end
        // of each pass. A hit returns at once, so one erase stroke removes at most one draw.
        for (Draw draw : draws) {
            pathTransformed.addPath(draw.getPath());
            pathTransformed.transform(matrix);

            if (draw.getDrawTool() == Draw.FILL) {
                // Intersect regions
                pathPrimaryRegion = new Region(0, 0, size.x, size.y);
                pathSecondaryRegion = new Region();
                pathSecondaryRegion.setPath(path, pathPrimaryRegion);
                pathPrimaryRegion = new Region();
                pathPrimaryRegion.setPath(pathTransformed, pathSecondaryRegion);

                // Contains spot
                if (!pathSecondaryRegion.quickReject(pathPrimaryRegion) && pathSecondaryRegion.op(pathPrimaryRegion, Region.Op.INTERSECT)) {
                    removeDraw(draw);
                    drawPanel.refreshView();
                    return;
                }
            } else {
                // Touch draw
                for (PathPoint point : Draw.pathToPointsArray(pathTransformed, 1.f, false)) {
                    if (Math.abs(pos[0] - point.x) < Units.toPx(10) &&
                            Math.abs(pos[1] - point.y) < Units.toPx(10)) {
                        removeDraw(draw);
                        drawPanel.refreshView();
                        return;
                    }
                }
            }

            pathTransformed.rewind();
        }

        // With the eraser active, addSymbol takes its removal branch, so an erase stroke that
        // misses every draw can remove a symbol near its midpoint.
        addSymbol(pos[0], pos[1]);
    }
    private void removeDraw(Draw draw) {
        datasource.open();
        datasource.deleteDraw(draw.getUid());
        datasource.close();

        draws.remove(draw);
        deletedDraws.add(draw);
        setUndoRedoBtns();
    }

    /* Symbols -------------------------------------------------------------- */
    @Override
    public boolean isSymbol() {
        return isSymbol;
    }

    @Override
    public Symbol symbolRotate() {
        return symbolRotate;
    }

    @Override
    public void addSymbol(float x, float y) {
        PathPoint sketch = drawPanel.getPositionXY();
        int angle = getDrawAngle();
        PathPoint touch;

        // Places a symbol only when the key is not empty and the eraser is not drawing; otherwise
        // it falls through to removal.
        if (!symbol.equals("") && (!drawPanel.isDrawing() || drawPanel.getDrawTool() != Draw.ERASER)) {
            touch = new PathPoint(x, y);
            // Passes the negated panel position, inverse scale and negated angle, the same inverse
            // as addDraw's matrix, so the stored position is in layer coordinates.
            touch.matrix(sketch.multiply(-1), 1.d / scale, -angle);
            switch (symbol) {
                case "@":
                    showSymbolDialog(touch);
                    break;
                default:
                    // A rotatable symbol goes into the list at once as a preview, with the last
                    // used rotation, and is only stored when the confirm snackbar is dismissed.
                    if (Symbol.isRotatable(symbol)) {
                        // Copy, rotate and remove symbol
                        symbolRotate = new Symbol(symbol);
                        symbolRotate.setPosition(touch.x, touch.y);
                        symbolRotate.setRotate(lastSymbolRotate);
                        symbols.add(symbolRotate);

                        // Each prompt saves its own symbol: a second one placed before the first
                        // prompt is dismissed has replaced symbolRotate by then.
                        final Symbol rotated = symbolRotate;
                        Snackbar.Callback callback = new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                // The preview object is swapped for a stored copy carrying its
                                // current rotation. symbolRotate is cleared only if no newer
                                // preview has replaced it.
                                symbols.remove(rotated);
                                newSymbol(rotated.getType(), rotated.getPosition(), rotated.getRotate());
                                lastSymbolRotate = rotated.getRotate();
                                if (symbolRotate == rotated) symbolRotate = null;
                            }
                        };
                        CustomToast.confirm((Context) mListener,
                                actionSymbols,
                                R.string.divider,
                                R.string.ok,
                                callback
                        );
                    } else newSymbol(symbol, touch, 0);
            }
            return;
        }

        // Deleting a symbol
        for (Symbol symbol : symbols) {
            touch = symbol.getPosition().duplicate();
            touch.matrix(angle, scale, sketch.x, sketch.y);
            if (Math.abs(touch.x - x) < 30 && Math.abs(touch.y - y) < 30) {
                removeSymbol(symbol);
                drawPanel.refreshView();
                break;
            }
        }
    }
    /**
     * Stores the symbol first and then adds it to the list with its row uid, so removeSymbol can
     * delete it later.
     */
    private void newSymbol(String symbol, PathPoint position, int rotate) {
        Symbol placedSymbol = new Symbol(symbol);
        placedSymbol.setPosition(position.x, position.y);
        placedSymbol.setRotate(rotate);

        datasource.open();
        long uid = datasource.createSymbol(
                placedSymbol.getType(),
                layerAngle,
                surveyId,
                placedSymbol.getPosition(),
                rotate);
        datasource.close();
        placedSymbol.setUid(uid);
        symbols.add(placedSymbol);
    }
    private void removeSymbol(Symbol symbol) {
        datasource.open();
        datasource.deleteSymbol(symbol);
        datasource.close();
        symbols.remove(symbol);
    }
    /**
     * Shows a text input dialog; on OK the typed text becomes the symbol's type string at the
     * touch position.
     */
    private void showSymbolDialog(final PathPoint touch) {
        final EditText input = new EditText(getActivity());
        input.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setPadding(
                Units.toPx(10),
                Units.toPx(10),
                Units.toPx(10),
                0);
        layout.addView(input);

        // The keyboard request is posted to the input, so it runs after focus is taken.
        input.setOnFocusChangeListener((view, f) -> input.post(() -> {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }));
        input.requestFocus();

        DialogInterface.OnClickListener buttonListener = (dialog, which) -> {
            newSymbol(input.getText().toString(), touch, 0);

            // Refresh sketch
            new Handler().postDelayed(() -> drawPanel.refreshView(), 300);
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(R.string.ok, buttonListener)
                .setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    /* Common --------------------------------------------------------------- */
    private void setPaints() {
        // The round joins and caps smooth freehand strokes; dash uses 10 on, 5 off, both scaled by
        // lineSizeMultiplier.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        edge = new Paint(Paint.ANTI_ALIAS_FLAG);

        dash = new Paint(Paint.ANTI_ALIAS_FLAG);
        dash.setStyle(Paint.Style.STROKE);
        dash.setStrokeWidth(2.f * Graphic.lineSizeMultiplier);
        dash.setPathEffect(new DashPathEffect(new float[]{10.f * Graphic.lineSizeMultiplier, 5.f * Graphic.lineSizeMultiplier}, 0));
    }

    /**
     * Marks every point of the path with a translucent 4 dp dot in the draw's colour. It leaves
     * the shared paint set to FILL, which drawSketch resets for the next draw.
     */
    private void showPathPoints(Canvas canvas, Path path, int color) {
        for (PathPoint point : Draw.pathToPointsArray(path, 1.f, false)) {
            paint.setColor(Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(point.x, point.y, Units.toPx(4), paint);
        }
    }

    // Util
    private void prefPutInt(String key, int color) {
        // Writes an int to the default shared preferences of the hosting activity; apply() saves
        // it asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Activity) mListener);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, color);
        editor.apply();
    }

    /**
     * Maps layer coordinates to the screen by rotating about the origin, scaling, then moving to
     * the panel position. For example, angle 90, scale 2 and position (100, 50) take (1, 0) to (0,
     * 1), then (0, 2), then (100, 52).
     */
    private Matrix getTransitionMatrix(int angle, float scale) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        matrix.postScale(scale, scale);
        PathPoint sketch = drawPanel.getPositionXY();
        matrix.postTranslate(sketch.x, sketch.y);
        return matrix;
    }

    @SuppressWarnings("ConstantConditions")
    private void showChoiceDialog(final View v, ImageAdapter itemsAdapter) {
        GridView gridview = new GridView(getActivity());
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(gridview);

        // The dialog is shown and stored before the listener is set, so the listener can dismiss
        // it.
        dialog = alert.show();

        itemsAdapter.setOnItemClickListener((key, value) -> {
            if (v != null) {
                // With a button, string keys pick a symbol and the other keys are tool ids parsed
                // to int; the button then shows the picked icon and is selected.
                if (itemsAdapter.isKeyString()) {
                    lastSymbol = key;
                    symbol = key;
                    enterSymbolMode();
                } else {
                    lastTool = Integer.parseInt(key);
                    drawPanel.setDrawTool(lastTool);
                    enterSketchMode();
                    drawPanel.refreshView();
                }

                final ImageButton imageButton = (ImageButton) v;
                setButtonImage(imageButton, value);
                selectButton(v);
            } else {
                // With no button (long press on the panel), only the symbol key is set and the
                // panel is told to use it.
                symbol = key;
                drawPanel.setSymbol();
            }

            dialog.dismiss();
        });

        gridview.setAdapter(itemsAdapter);
        gridview.setNumColumns(5);
    }

    /**
     * Draws the vector resource into a white 24 dp bitmap and sets it as the button image.
     */
    private void setButtonImage(ImageButton imageButton, int drawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                Units.toPx(24),
                Units.toPx(24),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        VectorDrawableCompat vector = VectorDrawableCompat.create(
                getResources(),
                drawable,
                null
        );
        vector.setTint(Color.WHITE);

        vector.setBounds(0, 0,
                bitmap.getWidth(),
                bitmap.getHeight()
        );
        vector.draw(canvas);

        imageButton.setImageBitmap(bitmap);
    }

    // Modes
    private void enterSymbolMode() {
        // Does nothing when symbol mode is already on. Otherwise it clears the graphic and draw
        // row selections and stops rotating and drawing.
        if (isSymbol) return;

        deselectAllButtonsInRow((ViewGroup) buttonToggleRotate.getParent());
        deselectAllButtonsInRow((ViewGroup) actionDraw.findViewById(R.id.buttons_Draw));

        if (drawPanel.isRotating()) drawPanel.toggleRotate();
        drawPanel.setIsDrawing(false);

        drawPanel.refreshView();
        isSymbol = true;
    }

    private void enterSketchMode() {
        // The undo and redo state is updated before the early return, so a tool change while
        // drawing still updates both buttons.
        setUndoRedoBtns();
        if (drawPanel.isDrawing()) return;

        deselectAllButtonsInRow((ViewGroup) buttonToggleRotate.getParent());
        deselectAllButtonsInRow((ViewGroup) actionSymbols.findViewById(R.id.buttons_Symbol));

        if (drawPanel.isRotating()) drawPanel.toggleRotate();
        isSymbol = false;
        drawPanel.setIsDrawing(true);
    }

    /**
     * Clears only the modes that are active, together with their row's button selections.
     */
    private void exitSketchMode() {
        if (isSymbol) {
            deselectAllButtonsInRow((ViewGroup) actionSymbols.findViewById(R.id.buttons_Symbol));
            isSymbol = false;
        }
        if (drawPanel.isDrawing()) {
            deselectAllButtonsInRow((ViewGroup) actionDraw.findViewById(R.id.buttons_Draw));
            drawPanel.setIsDrawing(false);
        }
    }
}
