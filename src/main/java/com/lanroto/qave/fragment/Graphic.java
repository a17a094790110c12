/*
 * Base fragment for a survey drawing tab: it hosts a DrawPanel, feeds it the host activity's
 * points list, zoom and rotation, and draws shots, splays and point markers when the panel calls
 * back through DrawPanel.DrawPanelInteractionListener. Subclasses pick the view through
 * setDrawType, which onCreateView calls before anything reads drawType. The sketch, symbol and
 * rotation hooks are empty defaults. Zoom, rotation and display options are static, so every
 * Graphic tab shares them. Buttons change those values and then have the panel recalculate
 * coordinates and redraw. Edits to the selected point are written to the database through open,
 * update and close.
 */
package com.lanroto.qave.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Optional;
import butterknife.Setter;
import butterknife.Unbinder;
import butterknife.ViewCollections;

import com.lanroto.qave.R;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PathPoint;
import com.lanroto.qave.data.Symbol;
import com.lanroto.qave.db.DataSource;
import com.lanroto.qave.fragment.graphic.DrawPanel;
import com.lanroto.qave.intrface.SurveyI;
import com.lanroto.qave.intrface.SurveyTab;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public abstract class Graphic extends Fragment implements DrawPanel.DrawPanelInteractionListener, SurveyTab
{
    /**
     * Bounds that the zoom buttons clamp scale to.
     */
    public static final double SCALE_MIN = 0.01;
    public static final double SCALE_MAX = 300;
    
    protected SurveyI mListener;
    protected DataSource datasource;
    protected DrawPanel drawPanel;
    
    protected long surveyId;
    protected int drawType;
    protected MeasurePoint selectedPoint;
    
    /**
     * Static, so all Graphic tabs share one zoom and rotation; isCreated lets only the first view
     * creation reset them.
     */
    public static boolean isCreated;
    public static double scale = 50;
    public static int angle;
    /**
     * 0 hides splays, 1 shows all of them, and 2 shows only those belonging to the selected or
     * active shot, as decided in shouldShowSplay.
     */
    public static int showSplays = 1;
    
    @BindView(R.id.textView_azimuthLeft) TextView azimuthLeft;
    @BindView(R.id.textView_azimuthRight) TextView azimuthRight;
    @BindView(R.id.textView_info) TextView info;
    @BindView(R.id.ll) LinearLayout ll;
    @Nullable @BindView(R.id.button_move) ImageButton buttonMove;
    @BindViews(R.id.button_toggleRotate) List<ImageButton> buttonsRotate;
    @Nullable
    @BindViews({R.id.button_toggleDraw, R.id.button_setSymbol})
    List<ImageButton> buttonsDraw;

    /**
     * When true, drawShot paints shots with shotColor and splays with splayColor; when false it
     * uses fixed blue for active lines and grey for the rest.
     */
    public static boolean defaultColors;
    public static int shotColor;
    public static int splayColor;
    public static float lineSizeMultiplier = 1.0f;
    public static float fontSizeMultiplier = 1.0f;
    public static int drawColor = Color.RED;
    public static boolean showLabels = true;
    public static boolean showSketches = true;
    
    /**
     * Disabled views are faded to 30% opacity as well as disabled.
     */
    protected static final Setter<View, Boolean> ENABLED = (view, value, index) ->{
        view.setEnabled(value);
        view.setAlpha(value ? 1.0f : 0.3f);
    };
    
    /*
     * Zoom
     */
    @OnClick(R.id.button_zoomIn)
    void onClickZoomIn(View v)
    {
        // Each tap multiplies the scale by 1.3 up to SCALE_MAX: 50 becomes 65, and 250 becomes 300
        // rather than 325.
        setScale(Math.min(SCALE_MAX, scale * 1.3));
      
        drawPanel.recalculateCords();
        drawPanel.refreshView();

        setInfoField();
    }
    
    @OnClick(R.id.button_zoomOut)
    void onClickZoomOut(View v)
    {
        // Each tap divides by 1.3 down to SCALE_MIN, so 50 becomes about 38.46.
        setScale(Math.max(SCALE_MIN, scale / 1.3));
      
        drawPanel.recalculateCords();
        drawPanel.refreshView();

        setInfoField();
    }
    
    /*
     * Centering
     */
    @OnClick(R.id.button_center)
    void onClickCenter(View v)
    {
        // A negative selected uid means nothing is selected, so the active point is centered.
        int index = mListener.getSelectedPointUid() < 0 ?
            mListener.getPointsList().indexOf(mListener.getActivePointUid()) :
            mListener.getPointsList().indexOf(mListener.getSelectedPointUid());
        
        drawPanel.setCenter(index);
    }
    
    /*
     * Rotate mode toggle
     */
    @OnClick(R.id.button_toggleRotate)
    public void onClickToggleRotate(View v)
    {
        // toggleRotate returns the new rotate state; when rotation is switched off, the move
        // button is highlighted as the mode now in effect.
        boolean status = drawPanel.toggleRotate();
        
        if(status){
            selectButton(v);
        } else {
            deselectButton(v); //deselect rotate button

            if(buttonMove != null){
                selectButton(buttonMove); //select move button
            }
        }
    }
    
    /*
     * Angle reset
     */
    private void resetAngle(int newAngle)
    {
        // The hooks wrap the change. Callers pass an angle already in 0..359.
        beforeRotate();
        Graphic.angle = newAngle;
        refreshDrawView();
        afterRotate();
    }
    
    @OnLongClick(R.id.button_toggleRotate)
    boolean onLongClickRotate(View v)
    {
        resetAngle(0);
        return true;
    }
    
    @OnClick(R.id.textView_azimuthLeft)
    void onClickAzimuthLeft(View v)
    {
        // Steps one degree the other way with wraparound: 0 becomes 359, because adding 359 keeps
        // the sum non-negative before the modulo.
        resetAngle((angle + 359) % 360);
    }
    
    @OnClick(R.id.textView_azimuthRight)
    void onClickAzimuthRight(View v)
    {
        // 359 wraps to 0.
        resetAngle((angle + 1) % 360);
    }
    
    /*
     * Move
     */
    @Optional
    @OnClick(R.id.button_move)
    public void onClickMove(View v)
    {
        // Rotate mode is left first, so only move mode remains active.
        if(drawPanel.isRotating()){
            drawPanel.toggleRotate();
        }
        
        selectButton(v);
    }
    
    private Unbinder unbinder;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The fragment must be created with arguments that carry surveyId.
        surveyId = getArguments().getLong("surveyId");
        
        View view = inflater.inflate(R.layout.graphic_main, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The subclass sets drawType here, before it is used below or in later lifecycle calls.
        setDrawType();
        
        // Without draw buttons, the move button starts highlighted; otherwise the draw and symbol
        // buttons start disabled.
        if(buttonsDraw == null || buttonsDraw.isEmpty()){
            selectButton(buttonMove);
        } else {
            ViewCollections.set(buttonsDraw, ENABLED, false);
        }

        drawPanel = new DrawPanel(getActivity());
        drawPanel.initialize(this);
        // The panel is at least as tall as the display.
        drawPanel.setMinimumHeight(Units.displayMetrics.heightPixels);
        
        ll.addView(drawPanel);
        // Registration lets onDrawPanelLongPressTouchEvent open the context menu on the panel.
        registerForContextMenu(drawPanel);
        
        // Because isCreated is static, the scale, angle and panel reset only while it is false;
        // later views keep the shared zoom and angle.
        if(!isCreated){
            Graphic.scale = 50;
            Graphic.angle = 0;
            drawPanel.reset();
            drawPanel.recalculateCords();

            isCreated = true;
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;
        
        try {
            mListener = (SurveyI) activity;
            datasource = new DataSource(activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        //set angles
        if(Codes.GRAPHIC_EXTENDED_ELEVATION != drawType){
            setAngles(angle);
        } else {
            // In extended elevation the azimuth labels are hidden and the rotate buttons are
            // disabled.
            azimuthRight.setVisibility(View.GONE);
            azimuthLeft.setVisibility(View.GONE);
            
            ViewCollections.set(buttonsRotate, ENABLED, false);
        }
        
        //info field
        setInfoField();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        getActivity().getMenuInflater().inflate(R.menu.measure_draw_context_menu, menu);
        
        // Extended elevation hides all three cross-section entries. Other draw types hide
        // inverse_draw and show either x_section or the delete and exit entries, depending on
        // whether the panel is in cross-section mode.
        if(Codes.GRAPHIC_EXTENDED_ELEVATION == drawType){
            menu.findItem(R.id.x_section).setVisible(false);
            menu.findItem(R.id.delete_x_section).setVisible(false);
            menu.findItem(R.id.exit_x_section).setVisible(false);
        } else {
            menu.findItem(R.id.inverse_draw).setVisible(false);

            if(drawPanel.isXSection()){
                menu.findItem(R.id.x_section).setVisible(false);
            } else {
                menu.findItem(R.id.delete_x_section).setVisible(false);
                menu.findItem(R.id.exit_x_section).setVisible(false);
            }
        }
        
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    public void inverseDraw()
    {
        // The flag is flipped and redrawn first, then persisted.
        selectedPoint.setDrawInvert(!selectedPoint.isDrawInvert());
        refreshDrawView();
        
        datasource.open();
        datasource.updateMeasurePoint(selectedPoint);
        datasource.close();
    }
    
    public void createXsection()
    {
        // The point is written only when the flag actually changes, and cross-section mode is
        // entered either way.
        if(!selectedPoint.hasXSection()){
            selectedPoint.setHasXSection(true);
            datasource.open();
            datasource.updateMeasurePoint(selectedPoint);
            datasource.close();
        }

        setXSection(true);
    }
    
    public void deleteXsection()
    {
        // With no cross-section to delete, this returns without touching the panel's mode.
        if(!selectedPoint.hasXSection()){
            return;
        }

        selectedPoint.setHasXSection(false);
        datasource.open();
        datasource.updateMeasurePoint(selectedPoint);
        datasource.close();

        setXSection(false);
    }

    public void createYsection()
    {
        // Same pattern as createXsection, for the hasYSection flag.
        if(!selectedPoint.hasYSection()){
            selectedPoint.setHasYSection(true);
            datasource.open();
            datasource.updateMeasurePoint(selectedPoint);
            datasource.close();
        }

        setXSection(true);
    }

    public void deleteYsection()
    {
        if(!selectedPoint.hasYSection()){
            return;
        }

        selectedPoint.setHasYSection(false);
        datasource.open();
        datasource.updateMeasurePoint(selectedPoint);
        datasource.close();

        setXSection(false);
    }
    
    public void replacePointsList()
    {
        drawPanel.replaceRecalculateList();
    }
    
    public void refreshDrawView()
    {
        // Coordinates are recalculated before the redraw, and then the azimuth labels and info
        // text are updated to match.
        drawPanel.recalculateCords();
        drawPanel.refreshView();

        setAngles(angle);
        setInfoField();
    }

    /*
     * Get string value of azimuth
     */
    private String getStrAngle(int angle)
    {
        // Exact cardinal angles print as letters and every other angle as plain digits.
        switch(angle){
            case 0:
                return "N";
            case 90:
                return "E";
            case 180:
                return "S";
            case 270:
                return "W";
            default:
                return String.format(Locale.ROOT, "%d", angle);
        }
    }

    /*
     * Set angles on labels
     */
    private void setAngles(int angle)
    {
        // The labels show the bearing at the right and left edges for the current rotation. Angle
        // 0 gives right 90 ("E") and left 270 ("W"); angle 90 gives 0 ("N") and 180 ("S"). Adding
        // 450 and 630 keeps the values positive for any angle from 0 to 359 before the modulo.
        int right = (450 - angle) % 360;
        int left = (630 - angle) % 360;

        azimuthRight.setText(getStrAngle(right));
        azimuthLeft.setText(getStrAngle(left));
    }

    private void setInfoField()
    {
        // Locale.ROOT fixes '.' as the decimal separator, and both values are rounded to two
        // decimals.
        String info = String.format(Locale.ROOT,"%s: %.2fm . %s: %.2fm",
            getString(R.string.length),
            mListener.getTotalCenterlineLength(),
            getString(R.string.height),
            drawPanel.getHeightDiff()
        );
        this.info.setText(info);
    }
    
    public void setXSection(boolean isXSection)
    {
        drawPanel.setXSection(isXSection);
    }

    @Override
    public Vector<MeasurePoint> getPointsList()
    {
        return mListener.getPointsList().list;
    }
    
    @Override
    public int getAngle()
    {
        return angle;
    }
    
    @Override
    public int getDrawAngle()
    {
        return angle;
    }
    
    @Override
    public void setAngle(int angle)
    {
        // Updates the shared angle and the labels but does not recalculate or redraw the panel.
        Graphic.angle = angle;
        setAngles(angle);
    }
    
    @Override
    public double getScale()
    {
        return scale;
    }

    @Override
    public void setScale(double _scale)
    {
        Graphic.scale = _scale;
    }
    
    @Override
    public int getDrawType()
    {
        return drawType;
    }

    /*
     * Events
     */
    @Override
    public void onDrawPanelLongPressTouchEvent()
    {
        // Cleared first, so a miss or a draw type outside these three cases leaves no selection
        // and no menu opens; each type passes its own argument pair to getPointFromDraw.
        selectedPoint = null;
        
        switch(drawType){
            case Codes.GRAPHIC_PLAN:
                selectedPoint = drawPanel.getPointFromDraw(0, 1);
                break;
                    
            case Codes.GRAPHIC_SECTION:
                selectedPoint = drawPanel.getPointFromDraw(0, 2);
                break;
            
            case Codes.GRAPHIC_EXTENDED_ELEVATION:
                selectedPoint = drawPanel.getPointFromDraw(3, 2);
                break;
        }
            
        if(selectedPoint != null){
            getActivity().openContextMenu(drawPanel);
        }
    }

    /*
     * Drawing
     */
    @Override
    public void beforeRotate() {}
    /**
     * These rotation, drawing and symbol hooks are empty defaults; symbolRotate returns null and
     * isSymbol returns false.
     */
    @Override
    public void afterRotate(){}
    @Override
    public void onRotate() {}
    
    @Override
    public void addDraw(Path tempPath){}
    @Override
    public void deleteDraw(Path tempPath){}
    
    @Override
    public void addSymbol(float x, float y) {}
    @Override
    public Symbol symbolRotate()
    {
        return null;
    }
    @Override
    public boolean isSymbol()
    {
        return false;
    }

    @Override
    public void drawTempPath(Canvas canvas, Path tempPath) {}
    
    @Override
    public void drawSymbols(Canvas canvas, int alpha, float curX, float curY, double scale) {}
    
    @Override
    public void drawSketch(Canvas canvas, int xSection, double ifScale) {}
    
    //X-section sketch handling
    @Override
    public void drawXSectionSketch(Paint paint, Canvas canvas, double ifScale) {}
    
    protected void drawPoint(Paint paint, Canvas canvas, float startX, float startY, MeasurePoint point, boolean isShot)
    {
        // Every coordinate is offset by the panel's getPositionXY, so markers move with the panel.
        PathPoint curPoint = drawPanel.getPositionXY();
  
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        
        // The active point is drawn in the point_active colour and every other point in black.
        if(mListener.getActivePointUid() == point.getUid()){
            paint.setColor(ContextCompat.getColor((Activity) mListener, R.color.point_active));
        }
        
        // Only shots get labels, placed 8 px right of and 5 px below the point, at 14 units of
        // text size scaled by fontSizeMultiplier.
        if(showLabels && isShot){
            paint.setTextSize(Units.toPx(14) * fontSizeMultiplier);
            canvas.drawText(
                point.getLabel() + point.getStringId(),
                curPoint.x + startX + 8f,
                curPoint.y + startY + 5f,
                paint
            );
        }
        
        // A shot gets a filled dot of radius 2 inside a ring of radius 4. A splay gets a radius-1
        // dot, unless it was used for averaging or its previous point's splays are hidden.
        if(isShot){
            canvas.drawCircle(
                curPoint.x + startX,
                curPoint.y+ startY,
                2,
                paint
            );
      
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
      
            canvas.drawCircle(
                startX + curPoint.x,
                startY + curPoint.y,
                4,
                paint
            );
        } else {
            if(!point.wasUsedToAverage() && shouldShowSplay(point.getPrev())){
                canvas.drawCircle(
                    startX + curPoint.x,
                    startY + curPoint.y,
                    1,
                    paint
                );
            }
        }
    }
    
    protected void drawShot(Paint paint, Canvas canvas, float startX, float startY, float endX, float endY, int alpha, boolean active, boolean isShot, boolean averagePoint, boolean wasSelected, MeasurePoint point)
    {
        // Splays are skipped when showSplays is 0, when the line is an averaging point, or when
        // shouldShowSplay rejects the point; shots always draw.
        if(!isShot){
            if(showSplays == 0 || averagePoint || !shouldShowSplay(point)){
                return;
            }
        }
        
        paint.setStyle(Paint.Style.STROKE);
        // Shots are 2 px wide and splays 1.4 px, both scaled by lineSizeMultiplier.
        paint.setStrokeWidth((isShot ? 2 : 1.4f) * lineSizeMultiplier);
        
        if(defaultColors){
            paint.setColor(isShot ?
                Color.argb(alpha, Color.red(shotColor), Color.green(shotColor), Color.blue(shotColor)) :
                Color.argb(alpha, Color.red(splayColor), Color.green(splayColor), Color.blue(splayColor))
            );
        } else {
            // The caller's alpha is applied in both colour modes.
            paint.setColor(active ?
                Color.argb(alpha, 0, 174, 239) :
                Color.argb(alpha, 100, 100, 100)
            );
        }
        
        // The selection colour replaces the chosen colour, and with it the caller's alpha.
        if(wasSelected){
            paint.setColor(ContextCompat.getColor((Activity) mListener, R.color.point_selected));
        }
      
        PathPoint curPoint = drawPanel.getPositionXY();
        canvas.drawLine(
            curPoint.x + startX,
            curPoint.y + startY,
            curPoint.x + endX,
            curPoint.y + endY,
            paint
        );
    }
    
    @Override
    public void drawSurface(Paint paint, Canvas canvas, int alpha, double startX, double endX)
    {}
    
    private boolean shouldShowSplay(MeasurePoint point)
    {
        // The selected point takes priority over the active point, and a negative selected uid
        // means nothing is selected.
        long activeId = mListener.getSelectedPointUid() < 0 ?
            mListener.getActivePointUid() :
            mListener.getSelectedPointUid();
        
        // A null point maps to -1.
        long shotId = point == null ? -1 : point.getUid();
        
        // Mode 1 shows every splay and mode 2 only those whose given point's uid matches; any
        // other mode, including 0, returns false.
        return showSplays == 1 || (showSplays == 2 && activeId == shotId);
    }

    protected double getAlphaMode(double alpha)
    {
        // Returns the angle's distance from the nearer of 90 and 270 degrees divided by 90: 0 on
        // those axes and 1 at 0 and 180. For example, 30 gives 60/90 ≈ 0.67, 120 gives 0.33, 200
        // gives 0.78 and 300 gives 0.33; inputs below 0 give more than 1.
        double res;
        if(alpha < 90){
            res = 90 - alpha;
        } else if(alpha < 180){
            res = alpha - 90;
        } else if(alpha  > 270){
            res = alpha - 270;
        } else {
            return (270 - alpha) / 90;
        }
        
        return res / 90;
    }
    
    //Buttons control
    protected void selectButton(View button)
    {
        // Every ImageButton in the same parent is cleared first, so each row has one highlighted
        // button.
        deselectAllButtonsInRow((ViewGroup) button.getParent());
        button.setBackgroundResource(R.drawable.bg_circle_dark);
    }
    
    protected void deselectAllButtonsInRow(ViewGroup parent)
    {
        for(int i = 0; i < parent.getChildCount(); i++){
            View child = parent.getChildAt(i);
            
            if(child instanceof ImageButton){
                deselectButton(child);
            }
        }
    }
    
    protected void deselectButton(View button)
    {
        button.setBackgroundResource(R.drawable.bg_button_round);
    }
    
    protected void enableButton(ImageButton button, boolean isEnabled)
    {
        if(button == null){return;}
        
        button.setEnabled(isEnabled);
        // This uses ImageView's 0–255 alpha, so 85 is a third of full opacity.
        button.setAlpha(isEnabled ? 255 : 85);
    }
    
    protected abstract void setDrawType();
    
    @Override
    public void onTabSelected()
    {
        refreshDrawView();
    }
    
    @Override
    public void onListReplace()
    {
        // The panel rebuilds its list before the redraw, since the host replaced it.
        replacePointsList();
        refreshDrawView();
    }
    
    @Override
    public void onListRefresh()
    {
        refreshDrawView();
    }
    
}
