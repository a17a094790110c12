/*
 * Shows one survey as a drawing on a SurfaceView (Panel), which a background DrawThread repaints,
 * and turns touches into pan, rotation, pinch zoom, freehand sketching and symbol placing. Point
 * positions come from mListener's points list through PointCalculate into cords. Symbols and point
 * flags are read and saved through DataSource, opened and closed around each call. onAttach must
 * run before onCreateView, because the Panel constructor reads mListener. scale and angle are
 * static, so every instance shares them. Subclasses pick the view with setDrawType and fill in the
 * empty drawing hooks.
 */
package com.lanroto.qave.cave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lanroto.qave.R;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.data.Draw;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PathPoint;
import com.lanroto.qave.data.PointCalculate;
import com.lanroto.qave.data.Symbol;
import com.lanroto.qave.db.DataSource;
import com.lanroto.qave.fragment.OnTabFragmentInteractionListener;

import java.util.ArrayList;

/**
 * Top level class wor drawing survey
 */
public class Graphic extends Fragment {

    /**
     * drawType values. Only PLAN uses moveY as its vertical offset; the other two use moveZ.
     * PRZEKROJ_ROZ takes its horizontal position from cords column 3 instead of column 0.
     */
    public final static int PLAN = 1;
    public final static int PRZEKROJ = 2;
    public final static int PRZEKROJ_ROZ = 3;

    /**
     * Rotation in degrees, shared by all instances. Drag rotation keeps it in 0..359, and reset or
     * a long press on the rotate button sets it to 0.
     */
    protected static int angle;
    /**
     * Pixels per metre: drawScale draws a bar this many pixels long as "1 m". The zoom buttons and
     * the pinch gesture keep it between SCALE_MIN and SCALE_MAX.
     */
    public static double scale = 50;
    private static final double SCALE_MAX = 300;
    private static final double SCALE_MIN = 0.01;
    /**
     * Used by drawShot only while defaultColors is true; otherwise a fixed colour pair is chosen
     * from the changed flag.
     */
    public static int shotColor, splayColor;
    public static int drawColor = Color.RED;
    public static boolean defaultColors;
    /**
     * Screen position of the drawing origin. moveY is used in PLAN and moveZ in the other views
     * (see getMoveY). The starting values use integer division: on a 1080x1920 display, moveX =
     * 540 and moveY = moveZ = 640.
     */
    protected float moveX = Units.displayMetrics.widthPixels / 2;
    protected float moveY = Units.displayMetrics.heightPixels / 3;
    protected float moveZ = Units.displayMetrics.heightPixels / 3;
    /**
     * One row per entry of mListener's points list, in the same order, filled by PointCalculate at
     * the current scale and angle. Columns 0 to 3 are read as screen offsets, and the vertical
     * columns are subtracted from the origin.
     */
    protected double cords[][];
    protected int drawType;
    /**
     * When true, onDraw paints the cross-section drawing instead of the survey, and a long press
     * clears or leaves cross-section mode.
     */
    protected boolean xSection = false;
    /**
     * Posted 800 ms after ACTION_DOWN and removed on ACTION_UP or on a move beyond
     * TOUCH_TOLERANCE, so it runs only for a still, held finger.
     */
    private Runnable mLongPressed;
    private Handler handler;
    /**
     * draw makes a touch sketch a path; rotate makes a drag turn the drawing. onCreateView clears
     * both each time the view is built.
     */
    protected boolean draw = false;
    protected int drawAngle = 0;
    protected boolean rotate = false;
    protected DataSource datasource;
    protected DrawThread thread;
    /**
     * Loaded in onCreateView with type -1 for PLAN or 361 for PRZEKROJ_ROZ, the same values
     * setSymbol stores. It stays empty for any other view.
     */
    protected ArrayList<Symbol> symbols = new ArrayList<Symbol>();
    protected long surveyId;
    /**
     * Shows two azimuths 180 degrees apart; see setAngles.
     */
    @BindView(R.id.kat_lewo)
    TextView azimuthLeft;
    @BindView(R.id.kat_prawo)
    TextView azimuthRight;
    @BindView(R.id.info)
    TextView info;
    /**
     * Set by the long-press handler. inverseDraw and createXsection read it without a null check,
     * so they rely on a prior long press that hit a point.
     */
    private MeasurePoint selectedPoint;
    protected Panel _panel;
    protected ImageButton rotateButton;
    /**
     * Chooses in ACTION_UP whether a finished path is erased, closed as a fill, or added as a
     * line.
     */
    protected int drawTool = Draw.PEN;

    // normal fonts size
    private float textSize = 16F;
    /**
     * Static, so it survives new instances. reset runs only on the first onCreateView; later views
     * keep the shared scale and angle.
     */
    public static boolean isCreated;
    protected OnTabFragmentInteractionListener mListener;
    /**
     * Copies of moveX and getMoveY taken at the start of each onDraw. drawPoint and drawShot then
     * use one offset for the whole frame while touches keep changing the move fields.
     */
    protected float mX;
    protected float mY;
    /**
     * null means symbol mode is off. Any non-null value makes ACTION_DOWN do nothing and ACTION_UP
     * call setSymbol. There, "" deletes a nearby symbol and "@" asks for text.
     */
    private String selectedSymbol;

    /**
     * graphicActions and drawActions are swapped with collapse and expand when drawing mode is
     * toggled.
     */
    @BindView(R.id.action_graphic)
    View graphicActions;
    @BindView(R.id.actions_draw)
    View drawActions;
    @BindView(R.id.action_symbols)
    View symbolsActions;

    Unbinder unbinder;

    /**
     * Flips the selected point's invert flag and saves it. It then recomputes cords and redraws
     * through refreshDrawView.
     */
    public void inverseDraw() {
        selectedPoint.setDrawInvert(!selectedPoint.isDrawInvert());
        datasource.open();
        datasource.updateMeasurePoint(selectedPoint);
        datasource.close();
        refreshDrawView();
    }

    /**
     * Saves the cross-section flag only when the point lacks it, then switches the view to
     * cross-section mode and repaints.
     */
    public void createXsection() {
        if (!selectedPoint.hasXSection()) {
            selectedPoint.setHasXSection(true);
            datasource.open();
            datasource.updateMeasurePoint(selectedPoint);
            datasource.close();
        }
        setCrosSectionView(true);
        refreshView();
    }

    /**
     * Recomputes cords (which also refreshes the info text), repaints, and rewrites the azimuth
     * labels for the current angle.
     */
    public void refreshDrawView() {
        recalculateCords();
        refreshView();
        setAngles(angle);
    }

    private float getBaseFontSize() {
        return Units.toPx(10);
    }

    protected float getMoveY() {
        if (drawType == PLAN) {
            return moveY;
        }
        return moveZ;
    }

    /**
     * Requires a "surveyId" long in the arguments. reset must run before the Panel is built,
     * because the Panel constructor computes cords from scale and angle right away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        surveyId = args.getLong("surveyId");

        draw = false;
        rotate = false;
        selectedSymbol = null;

        textSize = getBaseFontSize();

        View v = inflater.inflate(R.layout.graphic, container, false);
        unbinder = ButterKnife.bind(this, v);

        LinearLayout ll = v.findViewById(R.id.ll);

        // Subclasses override setDrawType, and every branch below depends on its result.
        setDrawType();

        if (!isCreated) {
            reset();
        }

        // The Panel is created per view; its constructor also creates the DrawThread stored in
        // thread.
        _panel = new Panel(getActivity());
        _panel.setMinimumHeight(Units.displayMetrics.heightPixels);

        ll.addView(_panel);
        // First time loading

        if (!isCreated) {
            // Set after the first view is built so that later views skip reset.
            isCreated = true;
        }

        datasource.open();

        // The second argument filters symbols by the type saved in setSymbol: -1 for PLAN and 361
        // for PRZEKROJ_ROZ.
        if (drawType == PLAN) {
            symbols = datasource.getSymbolsForSurvey(surveyId, -1);
        } else if (drawType == PRZEKROJ_ROZ) {
            symbols = datasource.getSymbolsForSurvey(surveyId, 361);
        } else symbols.clear();
        datasource.close();

        ImageButton button = v.findViewById(R.id.button_setSymbol);
        v.findViewById(R.id.buttonZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap multiplies the scale by 1.3 up to SCALE_MAX. For example, 50 becomes
                // 65, while 250 would give 325 and is held at 300.
                scale = Math.min(SCALE_MAX, scale * 1.3);
                recalculateCords();
                refreshView();
            }
        });
        v.findViewById(R.id.buttonZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Divides by 1.3 down to SCALE_MIN; 50 becomes about 38.46.
                scale = Math.max(SCALE_MIN, scale / 1.3);
                recalculateCords();
                refreshView();
            }
        });

        ImageButton buttoncenter = v.findViewById(R.id.button_center);
        rotateButton = v.findViewById(R.id.button_toggleRotate);

        buttoncenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelectedPointToCenter();
            }
        });

        // PRZEKROJ_ROZ cannot rotate. Elsewhere a tap toggles rotate mode and a long press sets
        // the angle back to 0.
        if (drawType == PRZEKROJ_ROZ) {
            rotateButton.setVisibility(View.GONE);
        } else {
            rotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotate = !rotate;
                    if (rotate) {
                        selectRotateteButton();
                    } else {
                        deselectRotateteButton();
                    }
                }
            });

            rotateButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    angle = 0;
                    // Calls the Panel method directly, so the info field keeps its old text.
                    _panel.recalculateCords();
                    refreshView();
                    setAngles(angle);
                    return true;
                }
            });
        }

        // PRZEKROJ has no symbol list, so its symbol button is hidden.
        if (PRZEKROJ == drawType) {
            button.setVisibility(View.GONE);
        }

        if (drawType == PRZEKROJ_ROZ) {
            azimuthRight.setVisibility(View.GONE);
            azimuthLeft.setVisibility(View.GONE);
        } else {
            setAngles(angle);
        }
        setInfoField();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that openContextMenu in the long-press runnable shows the menu built in
        // onCreateContextMenu.
        registerForContextMenu(_panel);
    }

    /**
     * Creates the long-press handler, binds mListener and datasource, and throws when the activity
     * lacks the listener interface. A context that is not an Activity returns early and leaves all
     * of these null.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        handler = new Handler();
        mLongPressed = new Runnable() {
            @Override
            public void run() {
                // In cross-section mode, a long press on a point that has no section (or on no
                // point) leaves cross-section mode. A point that has a section loses its flag,
                // which is saved.
                if (xSection) {
                    selectedPoint = _panel.getPointFromDraw(0, 1);
                    if (selectedPoint == null || !selectedPoint.hasXSection()) {
                        setCrosSectionView(false);
                    } else {
                        selectedPoint.setHasXSection(false);
                        datasource.open();
                        datasource.updateMeasurePoint(selectedPoint);
                        datasource.close();
                    }
                } else if (PRZEKROJ != drawType) {
                    // PLAN hit-tests with cords columns 0 and 1, and other views with columns 3
                    // and 2. Only a hit opens the context menu.
                    selectedPoint = PLAN == drawType ? _panel.getPointFromDraw(0, 1) : _panel.getPointFromDraw(3, 2);
                    if (selectedPoint == null) {
                        return;
                    }
                    getActivity().openContextMenu(_panel);
                }
            }
        };
        try {
            mListener = (OnTabFragmentInteractionListener) activity;
            datasource = new DataSource(activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Subclasses override this to return PRZEKROJ or PRZEKROJ_ROZ.
     */
    protected void setDrawType() {
        drawType = PLAN;
    }

    protected void setCrosSectionView(boolean xSection) {
        this.xSection = xSection;
    }

    /**
     * PLAN hides the invert item and PRZEKROJ_ROZ hides the cross-section item, so each view shows
     * only the actions that apply to it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.measure_draw_context_menu, menu);
        if (PLAN == drawType) {
            menu.findItem(R.id.inverse_draw).setVisible(false);
        } else if (PRZEKROJ_ROZ == drawType) {
            menu.findItem(R.id.x_section).setVisible(false);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Puts the selected point, or the active point when no point is selected, at the panel centre.
     * getCenter returns {height/2, width/2}. Example: centre {400, 500} and a row {120, 60, -30}
     * in PLAN give moveX = 380, moveY = 460, moveZ = 370. Vertical columns are added because
     * drawing subtracts them. With no matching index, the origin itself moves to the centre.
     */
    private void moveSelectedPointToCenter() {
        float[] coord = _panel.getCenter();
        int cordInd = 0;
        moveZ = moveY = coord[0];
        moveX = coord[1];
        if (mListener.getSelectedPointUid() < 0) {
            cordInd = mListener.getPointsList().indexOf(mListener.getActivePointUid());
        } else {
            cordInd = mListener.getPointsList().indexOf(mListener.getSelectedPointUid());
        }
        if (cordInd != -1) {
            moveZ = coord[0] + (float) cords[cordInd][2];
            moveY = coord[0] + (float) cords[cordInd][1];
            moveX = coord[1] - (float) cords[cordInd][(drawType == PRZEKROJ_ROZ) ? 3 : 0];
        }
        refreshView();
    }

    private int getScreenOrientation() {
        return getActivity().getResources().getConfiguration().orientation;
    }

    public static int getAngle() {
        return angle;
    }

    /**
     * Labels two opposite azimuths. For alfa 0 they read right 90 and left 270; for alfa 100 they
     * read 350 and 170. The added 450 and 630 keep the result non-negative for alfa in 0..359.
     */
    private void setAngles(int alfa) {
        azimuthRight.setText("" + ((450 - alfa) % 360));
        azimuthLeft.setText("" + ((630 - alfa) % 360));
    }

    private void selectRotateteButton() {
        rotateButton.setBackgroundResource(R.color.b_pink);
    }

    protected void deselectRotateteButton() {
        rotateButton.setBackgroundResource(R.drawable.image_button_pink);
    }

    /**
     * Highlights the draw button and swaps the general toolbar for the drawing toolbar;
     * deselectDrawButton swaps them back.
     */
    protected void selectDrawButton(ImageButton button) {
        button.setBackgroundResource(R.color.b_red);
        collapse(graphicActions);
        expand(drawActions);
    }

    protected void deselectDrawButton(ImageButton button) {
        button.setBackgroundResource(R.drawable.image_button_red);
        collapse(drawActions);
        expand(graphicActions);
    }

    /**
     * Works like a radio group: it resets the background of every ImageButton sibling, then
     * highlights v.
     */
    protected void selectButton(View v) {
        ViewGroup ll = (ViewGroup) v.getParent();
        for (int i = 0; i < ll.getChildCount(); i++) {
            View b = ll.getChildAt(i);
            if (b instanceof ImageButton) deselectButton(b);
        }
        v.setBackgroundResource(R.drawable.bg_black_transparent);
    }

    private void deselectButton(View v) {
        v.setBackgroundResource(R.drawable.image_button_gray);
    }

    /**
     * Symbols are kept in drawing coordinates, so taps are converted between screen and model.
     * PRZEKROJ_ROZ uses no rotation.
     */
    private void setSymbol(float x, float y) {
        int rotationAngle = drawType == PRZEKROJ_ROZ ? 0 : angle;

        // Delete mode: removes the first symbol whose screen position is within 30 px of the tap
        // on both axes. It returns right after removing it, so the loop never continues over the
        // changed list.
        if (selectedSymbol.equals("")) {
            for (Symbol symbol : symbols) {
                PathPoint shiftedPoint = symbol.getPosition().duplicate();
                shiftedPoint.matrix(rotationAngle, scale, moveX, getMoveY());
                if ((Math.abs(shiftedPoint.x - x) < 30) & (Math.abs(shiftedPoint.y - y) < 30)) {
                    datasource.open();
                    datasource.deleteSymbol(symbol);
                    datasource.close();
                    symbols.remove(symbol);
                    refreshView();
                    return;
                }
            }
        } else {
            // Reverses the screen transform: shift by the origin, divide by scale, undo the
            // rotation. With moveX 540, moveY 640, scale 50 and angle 0, a tap at (640, 700)
            // becomes (100, 60), then (2, 1.2).
            final PathPoint symPos = new PathPoint(x, y);
            symPos.translate(-moveX, -getMoveY());
            symPos.scale((float) (1 / scale));
            symPos.rotate(-rotationAngle);

            // Text symbols: a dialog asks for the text. The focus listener posts showSoftInput so
            // that the keyboard opens once the field is attached.
            if (selectedSymbol.equals("@")) {
                final EditText input = new EditText(getActivity());
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        input.post(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
                input.requestFocus();
                new AlertDialog.Builder(getActivity())
                        .setView(input)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int whichButton) {
                                final Symbol symbol = new Symbol(input.getText().toString());
                                symbol.setPosition(symPos.x, symPos.y);
                                datasource.open();

                                // The stored type is -1 for PLAN, 361 for PRZEKROJ_ROZ, or
                                // otherwise the current angle. The first two are the filters used
                                // when onCreateView loads symbols.
                                int type = angle;
                                if (PLAN == drawType) {
                                    type = -1;
                                } else if (PRZEKROJ_ROZ == drawType) {
                                    type = 361;
                                }

                                long uid = datasource.createSymbol(symbol.getType(), type, surveyId,
                                        symbol.getPosition(), 0);
                                symbol.setUid(uid);
                                symbols.add(symbol);
                                datasource.close();
                                // Repaints 300 ms later on a new Handler rather than at once
                                // inside the dialog callback.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshView();
                                    }
                                }, 300);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else if (selectedSymbol.equals("")) {
            }
        }
    }

    /**
     * Brings back the first-run scale and angle. Pan offsets are left unchanged.
     */
    protected void reset() {
        scale = 50;
        angle = 0;
        draw = false;
        rotate = false;
        xSection = false;
    }

    /**
     * The drawing surface. Its constructor builds the DrawThread and the first cords. The thread
     * is started in surfaceCreated and stopped in surfaceDestroyed.
     */
    class Panel extends SurfaceView implements SurfaceHolder.Callback {

        /**
         * DRAG pans or rotates, ZOOM pinches and DRAW sketches. RESET marks a pinch after one
         * finger has lifted, so later moves do nothing and ACTION_UP still recomputes cords.
         */
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        static final int DRAW = 3;
        static final int RESET = 10;
        int mode = NONE;
        /**
         * Smallest finger travel that counts as a move, and smallest finger spacing that counts as
         * a pinch.
         */
        final int TOUCH_TOLERANCE = Units.toPx(5);
        private int offsetX = 0, offsetY = 0;
        private int oldAngle;
        private double oldDist = 0;
        private float oldX, oldY;
        private float startPosX = 0, startPosY = 0;
        /**
         * Origin offset from the screen centre in model units, saved when a pinch starts.
         * Multiplying it by the new scale keeps the centre still while zooming.
         */
        private float distFromCenter[] = { 0, 0 };
        private Paint paint;
        private Path path = null;
        private PointCalculate pc;

        public Panel(Context context) {
            super(context);

            thread = new DrawThread(getHolder(), this);
            getHolder().addCallback(this);
            setFocusable(true);
            replaceRecalculateList();
            recalculateCords();

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        /**
         * Builds a new PointCalculate over the current list; call recalculateCords afterwards to
         * refresh cords.
         */
        public void replaceRecalculateList() {
            pc = new PointCalculate(mListener.getPointsList().list);
        }

        /**
         * x and y are cords column indices. Each shotTo point is placed on screen at (moveX +
         * cords[i][x], getMoveY() - cords[i][y]) and compared with the last touch. The loop stops
         * at the first point within 20 dp on both axes and returns null if none is that close.
         * Rows of cords must line up with the list.
         */
        public MeasurePoint getPointFromDraw(int x, int y) {
            MeasurePoint bestMeasurePoint = null;
            for (int i = 0; bestMeasurePoint == null && i < cords.length; i++) {
                if (mListener.getPointsList().list.elementAt(i).isShotTo()) {
                    double distX = Math.abs(cords[i][x] - oldX + moveX);
                    double distY = Math.abs(-cords[i][y] - oldY + getMoveY());
                    if (distX < Units.toPx(20) && distY < Units.toPx(20)) {
                        bestMeasurePoint = mListener.getPointsList().list.elementAt(i);
                        continue;
                    }
                }
            }
            return bestMeasurePoint;
        }

        /**
         * The splay setting is passed in first so that cords include splays only when they are
         * shown.
         */
        public void recalculateCords() {
            pc.setCountSplays(com.lanroto.qave.fragment.Graphic.showSplays != 0);
            cords = pc.recalculateCords(scale, angle, 0.0);
        }

        /**
         * Divides PointCalculate's vertical difference by the current scale; setInfoField shows
         * the result as the height in metres.
         */
        public double getHeightDiff() {
            return pc.getVerticalDiff() / Graphic.scale;
        }

        /**
         * Index 0 is the vertical centre and index 1 the horizontal one; every caller relies on
         * this order.
         */
        public float[] getCenter() {
            return new float[]{this.getHeight() / 2, this.getWidth() / 2};
        }

        /**
         * Called by DrawThread.redraw, not by the view system. The canvas is null when lockCanvas
         * could not lock the surface.
         */
        public void onDraw(Canvas canvas) {
            if (canvas == null)
                return;

            drawAngle = angle;

            mX = moveX;
            mY = getMoveY();

            double tempScale = Graphic.scale;

            paint.setStrokeWidth(0);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawColor(Color.WHITE);

            // Scale and angle change every frame while pinching or rotating, so cords are rebuilt
            // here. Otherwise the last computed cords are reused.
            if ((ZOOM == mode) || rotate) {
                cords = pc.recalculateCords(tempScale, drawAngle, 0.0);
            }

            drawScale(canvas);
            // Sketches show when the global option is on or while drawing mode is active.
            if (com.lanroto.qave.fragment.Graphic.showSketches || draw) {
                drawDrawing(canvas, tempScale, drawAngle);
            }
            if (xSection) {
                drawXSectionDrawing(paint, canvas, tempScale);
            } else {
                drawSurface(paint, canvas, mListener.getPointsList().firstElement(), 0F, 0F);
                for (Symbol symbol : symbols) {
                }
            }
            // The path in progress is drawn on top of everything else, and only while sketching.
            if (DRAW == mode) {
                drawTempPath(canvas, path);
            }
        }

        /**
         * Chooses a bar that stays between 10 and 100 px. Below 0.1 it shows 1 km, below 1 it
         * shows 100 m, below 10 it shows 10 m, below 100 it shows 1 m, and otherwise 10 cm. So
         * scale 5 gives a 50 px "10 m" bar and scale 200 gives a 20 px "10 cm" bar. Because the
         * bar never falls under 10 px, the grid step and the modulus below are never zero.
         */
        private void drawScale(Canvas canvas) {
            // draw scale
            float scaleLenmm = (float) Graphic.scale;
            String meterLabel = "1 m";
            if (Graphic.scale < 0.1) {
                scaleLenmm *= 1000; // 1000m
                meterLabel = "1 km";
            } else if (Graphic.scale < 1) {
                scaleLenmm *= 100; // 100m
                meterLabel = "100 m";
            } else if (Graphic.scale < 10) {
                scaleLenmm *= 10; // 10m
                meterLabel = "10 m";
            } else if (Graphic.scale >= 100) {
                scaleLenmm /= 10; // 10cm
                meterLabel = "10 cm";
            }

            // Bars longer than 50 px get cells of half their length; a 65 px bar gives 32 px
            // cells.
            int spaceBetweenCells = (scaleLenmm > 50) ? (int) scaleLenmm / 2 : ((int) scaleLenmm);

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            // draw grid
            int firstX = (int) (mX - spaceBetweenCells
                    * Math.floor(mX / (float) spaceBetweenCells));
            // firstX is the first grid line at or right of the screen edge that lines up with the
            // origin. With mX 540 and 50 px cells it is 40. Lines a multiple of ten bars from the
            // origin get alpha 50 and the rest alpha 20.
            for (int i = 0; i < width; i += spaceBetweenCells) {
                paint.setColor(Color.argb((((int) mX) - firstX - i) % (((int) scaleLenmm * 10)) == 0 ? 50 : 20,
                        0, 0, 0));
                canvas.drawLine(firstX + i, 0, firstX + i, height, paint);
            }
            int firstY = (int) (mY - spaceBetweenCells
                    * Math.floor(mY / (float) spaceBetweenCells));
            for (int i = 0; i < height; i += spaceBetweenCells) {
                paint.setColor(Color.argb((((int) mY) - firstY - i) % (((int) scaleLenmm * 10)) == 0 ? 50 : 20,
                        0, 0, 0));
                canvas.drawLine(0, firstY + i, width, firstY + i, paint);
            }

            // draw scale rectangle
            paint.setColor(Color.BLACK);
            // A black bar with a white right half inset by one pixel, so it reads as half black,
            // half white; the label sits to its right.
            canvas.drawRect(5, 11, (int) scaleLenmm + 6, 11 + Units.toPx(6), paint);
            paint.setColor(Color.WHITE);
            canvas.drawRect((int) ((scaleLenmm / 2) + 6), 12, (int) scaleLenmm + 5, 10 + Units.toPx(6), paint);
            paint.setTextSize(Units.toPx(14));
            paint.setColor(Color.BLACK);
            canvas.drawText(meterLabel, (int) scaleLenmm + 10, Units.toPx(12), paint);
        }

        /**
         * Always returns true, so the panel keeps receiving the rest of each gesture.
         */
        public boolean onTouchEvent(MotionEvent event) {
            int ev = event.getAction();
            float[] center = getCenter();

            switch (ev & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // In symbol mode the down event starts nothing; the up event alone places or
                    // deletes a symbol.
                    if (selectedSymbol != null) {
                        break;
                    }

                    handler.postDelayed(mLongPressed, 800);
                    oldX = event.getX();
                    oldY = event.getY();

                    if (draw) {
                        path = new Path();
                        path.moveTo(event.getX(), event.getY());
                        // The tiny first segment makes a tap without movement still leave a
                        // visible dot.
                        path.lineTo(event.getX() + 0.01F, event.getY() + 0.01F);
                        mode = DRAW;
                    } else if (rotate) {
                        // Rotation saves the finger's x, the origin's offset from the centre and
                        // the starting angle. The move events turn these around the centre.
                        offsetX = (int) event.getX();
                        startPosX = moveX - center[1];
                        startPosY = moveY - center[0];
                        oldAngle = angle;
                        beforeRotate();
                        mode = DRAG;
                    } else {
                        // Panning keeps the distance between the finger and the origin constant
                        // during the drag.
                        offsetX = (int) event.getX() - (int) (moveX);
                        offsetY = (int) event.getY() - (int) (getMoveY());
                        mode = DRAG;
                    }
                    // The thread repaints continuously only during a gesture and is paused again
                    // on ACTION_UP.
                    resumeDrawThread();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A pinch starts only if the two fingers are more than TOUCH_TOLERANCE apart.
                    oldDist = spacing(event);
                    if (oldDist > TOUCH_TOLERANCE) {
                        distFromCenter[0] = (float) ((moveX - center[1]) / scale);
                        distFromCenter[1] = (float) ((getMoveY() - center[0]) / scale);
                        mode = ZOOM;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(mLongPressed);
                    pauseDrawThread();
                    // onDraw rebuilds cords only during zoom or rotation, so they are rebuilt once
                    // more at the final values. Otherwise the up event finishes a symbol or a
                    // path.
                    if (mode == ZOOM || mode == RESET || rotate) {
                        cords = pc.recalculateCords(scale, angle, 0.0);
                    } else if (selectedSymbol != null) {
                        setSymbol(event.getX(), event.getY());
                    } else if (draw) {
                        switch (drawTool) {
                            case Draw.ERASER:
                                // The eraser path gets one more pixel so that a tap still has an
                                // area to test against.
                                path.lineTo(event.getX(), event.getY());
                                path.lineTo(event.getX() + 1F, event.getY() + 1F);
                                deleteDraw(path);
                                break;
                            case Draw.FILL:
                                path.lineTo(event.getX(), event.getY());
                                path.close();
                                addPathToDrawing(path);
                                break;
                            default:
                                path.setLastPoint(event.getX(), event.getY());
                                addPathToDrawing(path);
                                break;
                        }
                        // Hooks get the same Path object, which is cleared here, so an override
                        // that keeps it must copy it.
                        path.reset();
                    }
                    if (rotate) {
                        afterRotate();
                    }
                    refreshView();
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one pinch finger moves to RESET, which no move case handles, so the
                    // remaining finger neither pans nor zooms.
                    if (mode == ZOOM)
                        mode = RESET;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Measured from oldX/oldY, which is the down point or, in DRAW mode, the last
                    // point added to the path.
                    boolean madeSignificantChange = spacing(event.getX(), event.getY(), oldX, oldY) > TOUCH_TOLERANCE;
                    if (madeSignificantChange) {
                        handler.removeCallbacks(mLongPressed);
                    }
                    switch (mode) {
                        case DRAG:
                            if (!rotate) {
                                moveX = (int) event.getX() - offsetX;
                                if (PLAN == drawType) {
                                    moveY = (int) event.getY() - offsetY;
                                } else {
                                    moveZ = (int) event.getY() - offsetY;
                                }
                            } else {
                                // Moving the finger 100 px left gives deltaX 50 and adds 50
                                // degrees. Moving it 100 px right from angle 10 gives -40, wrapped
                                // to 320. The origin's starting offset is turned by deltaX around
                                // the centre, so the drawing spins in place; only moveY, not
                                // moveZ, is updated.
                                int deltaX = (offsetX - (int) event.getX()) / 2;
                                angle = (oldAngle + deltaX) % 360;
                                if (angle < 0) {
                                    angle = angle + 360;
                                }
                                setAngles(angle);
                                moveX = (float) ((startPosX) * Math.cos(Units.toRadians(deltaX)) - startPosY
                                        * Math.sin(Units.toRadians(deltaX))) + center[1];
                                moveY = (float) ((startPosX) * Math.sin(Units.toRadians(deltaX)) + startPosY
                                        * Math.cos(Units.toRadians(deltaX))) + center[0];
                                onRotate();
                            }
                            break;
                        case DRAW:
                            if (madeSignificantChange) {
                                // Uses the previous point as the control point and ends at the
                                // midpoint, which smooths the stroke.
                                path.quadTo(oldX, oldY, (event.getX() + oldX) / 2, (event.getY() + oldY) / 2);
                                oldX = event.getX();
                                oldY = event.getY();
                            }
                            break;
                        case ZOOM:
                            double newDist = spacing(event);
                            if (newDist > TOUCH_TOLERANCE) {
                                // The change in finger spacing scales the drawing. Spacing growing
                                // from 300 to 320 multiplies the scale by 1.1, so 50 becomes 55,
                                // before clamping. oldDist is updated even when the spacing is
                                // below tolerance.
                                scale *= (1 + ((newDist - oldDist) / 200));
                                scale = Math.max(SCALE_MIN, scale);
                                scale = Math.min(SCALE_MAX, scale);
                                moveX = (float) (center[1] + distFromCenter[0] * scale);

                                if (PLAN == drawType) {
                                    moveY = (float) (center[0] + distFromCenter[1] * scale);
                                } else {
                                    moveZ = (float) (center[0] + distFromCenter[1] * scale);
                                }
                            }
                            oldDist = newDist;
                            break;
                    }
                    break;
            }
            return true; // indicate event was handled
        }

        /**
         * Needs at least two pointers; only called for pointer-down and ZOOM events.
         */
        private double spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return java.lang.Math.sqrt(x * x + y * y);
        }

        private double spacing(float x0, float y0, float x1, float y1) {
            float x = x0 - x1;
            float y = y0 - y1;
            return java.lang.Math.sqrt(x * x + y * y);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        /**
         * Starts the loop, pauses it at once and paints one frame. After that, frames come from
         * refreshView or from touch gestures.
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
    }

    /**
     * Never started as a thread itself; startThread wraps it in a new runner Thread that calls
     * run.
     */
    @SuppressLint("WrongCall")
    class DrawThread extends Thread {
        private SurfaceHolder msurfaceHolder;
        private Panel mView;
        private volatile Thread runner;
        private Object mPauseLock;
        private boolean mPaused;

        public DrawThread(SurfaceHolder surfaceHolder, Panel panel) {
            msurfaceHolder = surfaceHolder;
            mView = panel;
            mPauseLock = new Object();
            mPaused = false;
        }

        /**
         * Does nothing while a runner exists, so repeated surface creation starts only one loop.
         */
        public synchronized void startThread() {
            if (runner == null) {
                runner = new Thread(this);
                runner.start();
            }
        }

        /**
         * runner is cleared before the interrupt, so the loop condition fails whether the thread
         * is sleeping or waiting.
         */
        public synchronized void stopThread() {
            if (runner != null) {
                Thread moribund = runner;
                runner = null;
                moribund.interrupt();
            }
        }

        @Override
        public void run() {
            Thread thisThread = Thread.currentThread();
            // Thread.run without a target does nothing here.
            super.run();
            while (thisThread == runner) {
                redraw();
                // Pause if necessary
                synchronized (mPauseLock) {
                    // stopThread clears runner before it interrupts, so a paused thread then ends.
                    while (mPaused && thisThread == runner) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            // ignore the exception; the loop checks runner again
                        }
                    }
                }
                // Stop this thread for a while
                try {
                    // Sleeping 50 ms per pass limits repainting to about 20 frames a second while
                    // unpaused.
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Called from the draw loop and, through refreshView, on the UI thread. Locking on the
         * holder keeps those onDraw calls from overlapping. A null canvas is never unlocked.
         */
        public void redraw() {
            Canvas c = null;
            try {
                c = msurfaceHolder.lockCanvas(null);
                synchronized (msurfaceHolder) {
                    mView.onDraw(c);
                }
            } finally {
                if (c != null) {
                    msurfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }

        /**
         * Call this on pause.
         */
        public void onPause() {
            // The loop finishes its current redraw, then waits on mPauseLock.
            synchronized (mPauseLock) {
                mPaused = true;
            }
        }

        /**
         * Call this on resume.
         */
        public void onResume() {
            // notifyAll wakes the loop waiting in run.
            synchronized (mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
        }
    }

    public void replaceRecalculateList() {
        _panel.replaceRecalculateList();
    }

    /**
     * Unlike the Panel method, this also refreshes the length and height text.
     */
    public void recalculateCords() {
        _panel.recalculateCords();
        setInfoField();
    }

    /**
     * Formats "length: X.XXm . height: Y.YYm" using the string resources for the labels; the
     * height comes from the Panel.
     */
    public void setInfoField() {
        info.setText(getString(R.string.length)
                + String.format(": %.2fm . ", mListener.getTotalCenterlineLength()) + getString(R.string.height)
                + String.format(": %.2fm", _panel.getHeightDiff()));
    }

    /**
     * thread is null until a Panel exists, and onPause may be called before that.
     */
    public void pauseDrawThread() {
        if (thread == null) {
            return;
        }
        thread.onPause();
    }

    public void resumeDrawThread() {
        if (thread == null) {
            return;
        }
        thread.onResume();
    }

    /**
     * Paints synchronously on the caller's thread. It needs thread to exist, which means the Panel
     * has been created.
     */
    public void refreshView() {
        thread.redraw();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        pauseDrawThread();
        super.onPause();
    }

    /**
     * Hook for the survey lines; this class draws nothing. onDraw passes the first point of the
     * list with offsets 0, 0.
     */
    protected void drawSurface(Paint mPaint, Canvas canvas, MeasurePoint measurePoint, float x, float y) {
    }

    /**
     * Positions are offsets from mX/mY. The active point is green. Points with shotTo get a 2 px
     * dot and a 4 px ring, plus a label when labels are on. Other points get a 1 px dot only when
     * splays are shown. The paint is left in STROKE style.
     */
    protected void drawPoint(Paint mPaint, Canvas canvas, float scalePosX, float scalePosY,
                             MeasurePoint mp, boolean shotTo) {
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        if (mListener.getActivePointUid() == mp.getUid()) {
            mPaint.setColor(getResources().getColor(R.color.green));
        }
        if (com.lanroto.qave.fragment.Graphic.showLabels && shotTo) {
            mPaint.setTextSize(textSize * 1.15F);
            canvas.drawText(mp.getStringId(), mX + scalePosX + 8, mY + scalePosY + 5, mPaint);
        }
        if (shotTo) {
            canvas.drawCircle(mX + scalePosX, mY + scalePosY, 2F, mPaint);
            // add circle around
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1);
            canvas.drawCircle(mX + scalePosX, mY + scalePosY, 4F, mPaint);
        } else if (com.lanroto.qave.fragment.Graphic.showSplays != 0) {
            canvas.drawCircle(mX + scalePosX, mY + scalePosY, 1F, mPaint);
        }
    }

    /**
     * Shot lines with pomiar set are 2 px wide and all others 1 px. Colours keep the given alpha,
     * so callers can fade lines with getAlphaMode.
     */
    protected void drawShot(Paint mPaint, Canvas canvas, float oldScaledX, float oldScaledY,
                            float newX, float newY, int currentAlpha, boolean zmienila_sie, boolean pomiar,
                        boolean averaged, boolean selected) {
        // Survey shots and, when shown, splays are drawn unless used for averaging; the selected
        // shot's colour is overridden with violet.
        if ((pomiar || com.lanroto.qave.fragment.Graphic.showSplays != 0) && !averaged) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(pomiar ? 2 : 1);
            if (defaultColors) {
                mPaint.setColor(pomiar ? Color.argb(currentAlpha, Color.red(shotColor),
                        Color.green(shotColor), Color.blue(shotColor)) : Color.argb(currentAlpha,
                        Color.red(splayColor), Color.green(splayColor), Color.blue(splayColor)));
            } else {
                mPaint.setColor(zmienila_sie ? Color.argb(currentAlpha, 0, 174, 239) : Color.argb(currentAlpha, 100, 100, 100));
            }
            if (selected) mPaint.setColor(getResources().getColor(R.color.b_violet));
            canvas.drawLine(oldScaledX + mX, oldScaledY + mY, newX + mX, newY + mY, mPaint);
        }
    }

    /**
     * Shrinks height in portrait or width in landscape to zero, then sets GONE. The duration is
     * the size in dp times 2 ms: 120 px at density 2 is 60 dp, so 120 ms.
     */
    public void collapse(final View v) {
        if (v == null) return;
        int screenOrientation = getScreenOrientation();
        final boolean isPortrait = (screenOrientation == Configuration.ORIENTATION_PORTRAIT);

        final int initialHeight = isPortrait ? v.getMeasuredHeight() : v.getMeasuredWidth();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    if (isPortrait) {
                        v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    } else {
                        v.getLayoutParams().width = initialHeight - (int) (initialHeight * interpolatedTime);
                    }
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 0.5dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);
        v.startAnimation(a);
    }

    public void expand(final View v) {
        if (v == null) return;
        int screenOrientation = getScreenOrientation();
        final boolean isPortrait = (screenOrientation == Configuration.ORIENTATION_PORTRAIT);

        // Measures the wanted size first, because the view may be hidden and have no size yet.
        v.measure(isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, isPortrait ? ViewGroup.LayoutParams.WRAP_CONTENT
                : ViewGroup.LayoutParams.MATCH_PARENT);
        final int targtetHeight = isPortrait ? v.getMeasuredHeight() : v.getMeasuredWidth();

        if (isPortrait) {
            // Starts from zero and grows linearly. The last frame sets WRAP_CONTENT so the view
            // can resize later.
            v.getLayoutParams().height = 0;
        } else {
            v.getLayoutParams().width = 0;
        }
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (isPortrait) {
                    v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (targtetHeight * interpolatedTime);
                } else {
                    v.getLayoutParams().width = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (targtetHeight * interpolatedTime);
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 0.5dp/ms
        a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);
        v.startAnimation(a);
    }

    /**
     * Called while the drawing is being rotated
     */
    protected void onRotate() {
    }

    /**
     * Called before drawing rotation starts
     */
    protected void beforeRotate() {
    }

    /**
     * Called after drawing rotation
     */
    protected void afterRotate() {
    }

    /**
     * Called to add new Path to current drawing
     * @param path
     */
    protected void addPathToDrawing(Path path) {
    }

    /**
     * Called to delete path in current drawing
     * @param path
     */
    protected void deleteDraw(Path path) {
    }

    /**
     * Called to draw Path while it's still moving
     * @param canvas
     * @param path
     */
    protected void drawTempPath(Canvas canvas, Path path) {
    }

    /**
     * Hook for sketches; alfa is the angle the frame is drawn at.
     */
    protected void drawDrawing(Canvas canvas, double tempScale, float alfa) {
    }

    /**
     * Turns an angle into a 0..1 factor that is 1 at 0 and 180 degrees and 0 at 90 and 270. For
     * example, 45 and 135 give 0.5, and 300 gives about 0.33.
     */
    protected double getAlphaMode(double i) {
        double alpha;
        if (i < 90) alpha = (90 - i) / 90;
        else if (i < 180) alpha = (i - 90) / 90;
        else if (i > 270) alpha = (i - 270) / 90;
        else alpha = (270 - i) / 90;
        return alpha;
    }

    /**
     * Hook used in place of drawSurface while xSection is true.
     */
    protected void drawXSectionDrawing(Paint mPaint, Canvas canvas, double tempScale) {
    }
}
