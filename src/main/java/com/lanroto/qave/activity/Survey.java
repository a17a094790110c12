/*
 * Hosts one survey's screen: it loads the survey's points from DataSource into a shared
 * PointsList, shows it in four pager tabs, and hands every structural edit to
 * PointsListOperations, which keeps the undo log behind the toolbar's undo item. Fragments reach
 * the list and the active and selected point through the SurveyI methods. Edits made here, or
 * results from the form and import screens, are followed by refreshData or refreshTabsView so the
 * current tab redraws. The points list and the operations object must be replaced together, since
 * operations wraps the list it was built with. The static fields surveyId, selectedTab and
 * selectedPoint keep their values across instances until onCreate or a reload resets them.
 */
package com.lanroto.qave.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.lanroto.qave.R;
import com.lanroto.qave.adapter.TabsPager;
import com.lanroto.qave.cave.BluetoothActivity;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.custom.CustomDialog;
import com.lanroto.qave.custom.CustomToast;
import com.lanroto.qave.custom.CustomViewPager;
import com.lanroto.qave.data.MeasureData;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PointsList;
import com.lanroto.qave.data.PointsListOperations;
import com.lanroto.qave.data.format.Therion;
import com.lanroto.qave.data.format.VectorGraphic;
import com.lanroto.qave.db.DataSource;
import com.lanroto.qave.fragment.DataTable;
import com.lanroto.qave.fragment.Graphic;
import com.lanroto.qave.intrface.SurveyI;
import com.lanroto.qave.intrface.SurveyTab;

/**
 * Activity for working with survey:
 * - contains all fragments for each tab, and draws tabs;
 * - contains menu of actions
 */

public class Survey extends App
        implements SurveyI, PointsListOperations.OperationsI {

    /**
     * onCreate uses these views right after super.onCreate returns, so they must already be bound
     * by then.
     */
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.coordinatorLayout) CoordinatorLayout coordinatorLayout;
    @BindView(R.id.appbarlayout) AppBarLayout appBarLayout;

    /**
     * Portrait shows the tabs strip; landscape hides it and shows the tabsButtons column beside
     * the pager instead.
     */
    @BindView(R.id.viewpager) CustomViewPager viewPager;
    @BindView(R.id.tabs) TabLayout tabs;
    @BindView(R.id.tabs_buttons) LinearLayout tabsButtons;

    /**
     * Every query here is wrapped in its own open and close pair, so the source is closed between
     * calls.
     */
    private DataSource db;
    private Menu menu;
    /**
     * Fragments read this same object through getPointsList, and operations holds it too, so
     * replacing it needs a new PointsListOperations.
     */
    private PointsList points;
    private PointsListOperations operations;

    /**
     * Read from the intent extras in onCreate; if the extras are missing it keeps the value left
     * by an earlier survey.
     */
    public static long surveyId;
    /**
     * Parent for the next point added by newPoint, which then advances it to the new point's uid.
     */
    private long activePointUid;
    /**
     * A value of -1 means no point is selected; export then uses the first point's uid as its zero
     * point.
     */
    private static long selectedPoint;

    /**
     * Tab index from 0 to 3; tab 0 is the data table, which alone shows the refactor item and
     * accepts point update results.
     */
    public static int selectedTab;
    private SurveyTab currentFragment;
    /**
     * Starts true, so layout refreshes stay blocked until onCreate has built the pager.
     */
    private boolean paused = true;

    @Override
    protected int getLayout() { return R.layout.survey_activity; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the static drawing and Bluetooth settings before any tab fragment is created.
        setPreferences();

        String caveName = "";
        // With no extras, getExtras returns null and the caught exception leaves the title empty
        // and surveyId unchanged.
        try {
            Bundle extras = getIntent().getExtras();
            surveyId = extras.getLong("surveyId");
            caveName = extras.getString("caveName");
        } catch (NullPointerException ignored) {}

        paused = false;
        // The list must be loaded before the operations object that wraps it is built.
        db = new DataSource(this);
        getPointsListFromDb();
        operations = new PointsListOperations(this, points, surveyId);

        // Reset because the static value may still hold the tab from a previous survey screen.
        selectedTab = 0;
        selectButtonTab(selectedTab);

        Graphic.isCreated = false;
        setupViewPager();
        turnOffToolbarCollapse();
        setSupportActionBar(toolbar);
        setActionBarBackEnabled().setTitle(caveName);

        // Same layout choice as onConfigurationChanged: landscape shifts the pager right by
        // Units.toPx(56) to make room for the button column.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((CoordinatorLayout.LayoutParams) viewPager.getLayoutParams()).setMargins(Units.toPx(56), 0, 0, 0);
            tabs.setVisibility(View.GONE);
            tabsButtons.setVisibility(View.VISIBLE);
        } else {
            tabs.setVisibility(View.VISIBLE);
            tabsButtons.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait must also clear the margin, because params still carries any landscape margin
        // set earlier.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.setMargins(Units.toPx(56), 0, 0, 0);
            tabs.setVisibility(View.GONE);
            tabsButtons.setVisibility(View.VISIBLE);
        } else {
            params.setMargins(0, 0, 0, 0);
            tabs.setVisibility(View.VISIBLE);
            tabsButtons.setVisibility(View.GONE);
        }
        viewPager.setLayoutParams(params);
        // While paused, onResume performs the refresh instead.
        if (paused) return;
        refreshTabsView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blocks refreshTabsView calls from configuration changes and imports until onResume.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Each resume rebuilds the tabs and reselects selectedTab, covering changes made while
        // another screen was open.
        refreshTabsView();
    }

    @Override
    public void afterFragmentAttached() {
        // this is called when tab is being created and attached by viewpager.
        // it sets currentFragment to the first tab's fragment
        if (viewPager == null) return;
        // The cast assumes the pager's fragments implement SurveyTab, as onPageSelected assumes
        // too.
        TabsPager mAdapter = (TabsPager) viewPager.getAdapter();
        currentFragment = (SurveyTab) mAdapter.getFragment(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_survey, menu);
        // Kept for setMenuBtIcon and setMenuUndoIcon, which need this method to have run first.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Runs whenever the menu is shown, so the refactor item and undo state follow the current
        // tab and log.
        menu.findItem(R.id.action_refactor_all).setVisible(selectedTab == 0);
        setMenuUndoIcon();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_settings:
                startAppActivity(Settings.class, null, Codes.APP_PREFERENCES);
                break;
            case R.id.action_read_data:
                // Asks before importing unless the list is still the fresh one from
                // clearPointsList, which holds one point with an empty description.
                if (points.size() > 1 || !points.firstElement().getDescription().equals("")) {
                    new CustomDialog(this, R.string.confirm_open_file, R.string.open, () -> {
                            fileManager(Codes.ACTION_IMPORT_DATA, null);
                    });
                } else {
                    fileManager(Codes.ACTION_IMPORT_DATA, null);
                }
                break;
            case R.id.action_save_data:
                fileManager(Codes.ACTION_SAVE_DATA, null);
                break;
            case R.id.action_export:
                // Example: with selectedPoint at -1 the export zero point is the first point's
                // uid; otherwise it is the selected point.
                fileManager(Codes.ACTION_EXPORT_DATA, selectedPoint == -1 ? points.firstElement().getUid() : selectedPoint);
                break;
            case R.id.action_undo:
                undoOperation();
                break;
            case R.id.action_new_point:
                Bundle bundle = new Bundle();
                bundle.putInt("type", Codes.ACTION_MEASURE_POINT_NEW);
                // The form's result comes back through onActivityResult to newPoint, which
                // attaches the point under this uid.
                bundle.putLong("activeUid", activePointUid);
                startAppActivity(MeasurePointAddForm.class, bundle, Codes.ACTION_MEASURE_POINT_NEW);
                break;
            case R.id.action_connect_distox:
                // Toggles the connection held by the fragment in the bt container; the menu label
                // is swapped through setMenuBtIcon.
                BluetoothActivity connection = ((BluetoothActivity) getSupportFragmentManager().findFragmentById(R.id.bt));
                if (connection.isConnected()) connection.stopBtConnection();
                else connection.connectToDevice();
                break;
            case R.id.action_refactor_all:
                refactorNames();
                break;
            case R.id.action_clear_list:
                // The list is cleared only after the dialog is confirmed.
                new CustomDialog(this, R.string.confirm_clear_list, R.string.clear, this::clearPointsList);
                break;
            case android.R.id.home:
                refreshAppActivity(CaveDetails.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void refreshTabsView(){
        // Icons are set again afterwards because the tab strip linked by setupWithViewPager
        // rebuilds its tabs from the adapter.
        viewPager.getAdapter().notifyDataSetChanged();
        setupTabIcons();
        tabs.getTabAt(selectedTab).select();
    }

    private void setupViewPager() {
        // The adapter builds its tabs from surveyId, which onCreate must set before this call.
        TabsPager mAdapter = new TabsPager(getSupportFragmentManager(), surveyId);
        viewPager.setAdapter(mAdapter);
        setViewPagerListener();
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * sets up tab icons according to resources in "res/mipmap/"
     */
    private void setupTabIcons() {
        // Icon index matches tab index: data, plan, section, extended elevation; the tab count
        // must not exceed these four entries.
        int[] tabIcons = {
                R.mipmap.ic_description_black_24dp,
                R.mipmap.ic_cave_plan_black_24dp,
                R.mipmap.ic_cave_section_black_24dp,
                R.mipmap.ic_cave_ext_elev_black_24dp
        };
        for (int i = 0; i < tabs.getTabCount(); i++)
            tabs.getTabAt(i).setIcon(tabIcons[i]);
    }


    /**
     * this processes the listener for ViewPager which
     * performs all actions on pager own buttons
     */
    private void setViewPagerListener(){
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // Keeps selectedTab, the landscape buttons and currentFragment in step with the
                // swiped or tapped page.
                selectedTab = position;
                selectButtonTab(selectedTab);
                Fragment fragment = ((TabsPager) viewPager.getAdapter()).getFragment(position);
                currentFragment = (SurveyTab) fragment;
                // The fragment can still be null if the pager has not created it yet; then it is
                // not notified.
                if (currentFragment == null) return;
                currentFragment.onTabSelected();
            }
            @Override public void onPageScrollStateChanged(int state) {}
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
    }

    public void turnOffToolbarCollapse(){
        // Scroll flags of 0 keep the toolbar from scrolling away, and removing the behavior stops
        // the app bar collapsing.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(0);
        toolbar.setLayoutParams(params);
        CoordinatorLayout.LayoutParams behaviourParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        behaviourParams.setBehavior(null);
        appBarLayout.setLayoutParams(behaviourParams);
    }

    private void selectButtonTab(int selectedTab) {
        ViewGroup mButtonsContainer = this.tabsButtons;
        // Child i is treated as the button for tab i, so the layout order of the buttons must
        // match the tab order.
        for (int i = 0; i < mButtonsContainer.getChildCount(); i++){
            mButtonsContainer.getChildAt(i).setBackgroundResource(
                    selectedTab == i ?
                            R.drawable.bg_button_colored_selected :
                            R.drawable.bg_button_colored
            );
        }
    }

    @OnClick(R.id.tab_data)
    public void onClickTabData(View view) { tabs.getTabAt(0).select(); }

    @OnClick(R.id.tab_plan)
    public void onClickTabPlan(View view) { tabs.getTabAt(1).select(); }

    @OnClick(R.id.tab_section)
    public void onClickTabSection(View view) { tabs.getTabAt(2).select(); }

    @OnClick(R.id.tab_extendedElevation)
    public void onClickTabExtendedElevation(View view) { tabs.getTabAt(3).select(); }

    /**
     *
     * POINTS MANIPULATIONS
     *
     */

    private void getPointsListFromDb() {
        // New points attach after the last loaded point by default, and any selection is dropped.
        db.open();
        points = new PointsList(db.getMeasuresForSurvey(surveyId));
        db.close();
        activePointUid = points.lastElement().getUid();
        selectedPoint = -1;
    }

    private void clearPointsList() {
        db.open();
        db.deleteAllMeasuresForSurvey(surveyId);
        // After deleting, a single root point named "0" with parent -1 and zero readings is
        // created so the list is never left empty.
        long first = db.createMeasurePoint(surveyId, -1, "0", "", 0, 0, 0, 0, false, true, false);
        // Cleared in place so fragments holding this PointsList see the change.
        points.list.clear();
        points.list.add(db.getMeasurePoint(first));
        db.close();
        activePointUid = first;
        selectedPoint = -1;
        // A new operations object starts an empty undo log, so the undo item is dimmed next.
        operations = new PointsListOperations(this, points, surveyId);
        setMenuUndoIcon();
        refreshData(true);
    }

    private void newPoint(Intent data){
        double distance, azimuth, inclination;
        double lrudLeft, lrudRight, lrudUp, lrudDown;
        String description;
        // A null intent or missing extras ends here without adding a point.
        try {
            Bundle bundle = data.getExtras();
            distance = bundle.getDouble("d");
            azimuth = bundle.getDouble("a");
            inclination = bundle.getDouble("i");
            description = bundle.getString("description");

            lrudLeft = bundle.getDouble("lrud_l");
            lrudRight = bundle.getDouble("lrud_r");
            lrudUp = bundle.getDouble("lrud_u");
            lrudDown = bundle.getDouble("lrud_d");
        } catch (Exception e) { return; }

        MeasureData measure = new MeasureData();
        measure.setData(distance, azimuth, inclination, 0.0);
        MeasurePoint lastPoint = new MeasurePoint(measure);

        // The new point becomes a child of the active point before its shot and label are set
        // against the list.
        lastPoint.setAsChildOf(points.getPoint(activePointUid));

        lastPoint.setShotTo(points);
        lastPoint.setPrefix(surveyId);
        lastPoint.setDescription(description);
        points.add(lastPoint);

        db.open();
        // The database row takes activePointUid as parent, and its returned uid is written back to
        // the in-memory point.
        long newActiveUid = db.createMeasurePoint(surveyId, activePointUid, lastPoint.getStringIdWithLabel(), description, distance, azimuth, inclination, 0.0, false, true, false);
        lastPoint.setUid(newActiveUid);
        // An LRUD row is stored only if at least one of the four values is not NaN; for example,
        // all four NaN stores none.
        if (!Double.isNaN(lrudLeft) || !Double.isNaN(lrudRight) || !Double.isNaN(lrudUp) || !Double.isNaN(lrudDown))
            db.createMeasurePointLRUD(lastPoint.getUid(), lrudLeft, lrudRight, lrudUp, lrudDown);
        db.close();

        // The next new point chains on from this one; refreshData(false) refreshes the tab rather
        // than replacing its list.
        activePointUid = newActiveUid;
        refreshData(false);
    }

    /**
     *
     * FRAGMENT HANDLERS
     *
     */

    private void fileManager(int requestCode, Long selectedPointUid) {
        Bundle extras = new Bundle();
        extras.putInt("actionType", requestCode);
        extras.putLong("surveyId", surveyId);
        // Only export passes a zero point; import and save send just the action type and survey.
        if (selectedPointUid != null) extras.putLong("zeroPoint", selectedPointUid);
        startAppActivity(ImportExport.class, extras, requestCode);
    }

    public void setMenuBtIcon(boolean connected){
        menu.findItem(R.id.action_connect_distox)
                .setTitle(connected ? R.string.action_disconnect_distox : R.string.action_connect_distox)
                .setIcon(connected ? R.mipmap.ic_device_bluetooth_connected_24dp : R.mipmap.ic_device_bluetooth_24dp);
    }

    private void setMenuUndoIcon(){
        // Alpha 85 is a third of full opacity 255, showing a dimmed icon while nothing can be
        // undone.
        boolean empty = operations.isLogEmpty();
        menu.findItem(R.id.action_undo).setEnabled(!empty);
        menu.findItem(R.id.action_undo).getIcon().setAlpha(empty ? 85 : 255);
    }

    public void afterAllPointsReplaced(){
        // Reloading from the database and rebuilding operations also discards the undo history.
        getPointsListFromDb();
        operations = new PointsListOperations(this, points, surveyId);
        // While paused, onResume refreshes the tabs.
        if (!paused) refreshTabsView();
    }

    public void refreshData(boolean listChanged){
        // With no current tab fragment nothing is redrawn; true asks for a list replacement, false
        // for a refresh.
        if (currentFragment == null) return;
        if (listChanged) currentFragment.onListReplace();
        else currentFragment.onListRefresh();
    }

    private void undoOperation(){
        // Undo can restructure the list, so the tab gets a full replacement rather than a refresh.
        operations.undoOperation();
        refreshData(true);
        setMenuUndoIcon();
    }

    private void provideUndoAction(int message){
        // The undo icon updates first, then a message with an undo action appears in
        // coordinatorLayout.
        setMenuUndoIcon();
        View.OnClickListener undo = v -> undoOperation();
        CustomToast.msg(this, coordinatorLayout, message, R.string.undo, undo);
    }

    /**
     *
     * SURVEY INTERFACE
     *
     */

    @Override
    public PointsList getPointsList(){ return this.points; }

    @Override
    public long getActivePointUid() { return this.activePointUid; }

    @Override
    public void setActivePointUid(long activePointUid) {
        this.activePointUid = activePointUid;
    }

    @Override
    public long getSelectedPointUid() { return selectedPoint; }

    @Override
    public void setSelectedPointUid(long selectedPointUid){
        selectedPoint = selectedPointUid;
    }

    @Override
    public double getTotalCenterlineLength(){
        db.open();
        // The length comes from a database sum for the survey, not from the in-memory list.
        double length = db.getMeasureDistanceSum(surveyId);
        db.close();
        return length;
    }

    @Override
    public void reverse(MeasurePoint head) {
        // Unlike move or remove, no undo message is shown here.
        operations.reverse(head);
    }

    @Override
    public boolean move(MeasurePoint head, long destUid) {
        boolean moved = operations.move(head, destUid);
        // The undo message appears only when the move succeeded.
        if (moved) provideUndoAction(R.string.done);
        return moved;
    }

    @Override
    public void moveSplays(MeasurePoint head, long destUid) {
        operations.moveSplays(head, destUid);
        provideUndoAction(R.string.done);
    }

    @Override
    public void toggleCenterline(MeasurePoint head){
        operations.toggleCenterline(head);
        provideUndoAction(R.string.done);
    }

    @Override
    public void remove(MeasurePoint measurePoint) {
        operations.remove(measurePoint);
        provideUndoAction(R.string.done);
    }

    @Override
    public void edit(MeasurePoint measurePoint) {
        operations.edit(measurePoint);
    }

    @Override
    public void refactorNames() {
        // Refactoring renames many points, so the tab gets a full replacement afterwards.
        operations.refactorNames();
        setMenuUndoIcon();
        refreshData(true);
    }

    /**
     *
     * ONACTIVITYRESULT
     *
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case Codes.APP_PREFERENCES:
                // Settings may have changed, so the static values are read again.
                setPreferences();
                break;
            case Codes.ACTION_MEASURE_POINT_NEW:
                if (resultCode != RESULT_CANCELED) newPoint(intent);
                break;
            case Codes.ACTION_MEASURE_POINT_UPDATE:
                // The pending update is dropped through cancelLast when the form was cancelled, or
                // when the data tab is not the one showing.
                if (resultCode == RESULT_CANCELED
                        || selectedTab != 0 || currentFragment == null) {
                    operations.cancelLast();
                    break;
                }
                setMenuUndoIcon();
                Bundle bundle = intent.getExtras();
                ((DataTable) currentFragment).refreshPointDataAndNext(bundle.getLong("uid"));
                break;
            case Codes.ACTION_IMPORT_DATA:
                // An import replaces the survey's points, so the list is reloaded from the
                // database.
                afterAllPointsReplaced();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (currentFragment == null) return true;
        Graphic curFrag;
        // Only Graphic tabs handle these items; any other fragment fails the cast and passes the
        // item to the superclass.
        try { curFrag = (Graphic) currentFragment; }
        catch (ClassCastException e) { return super.onContextItemSelected(item); }

        switch (item.getItemId()){
            case R.id.x_section:
                // In the section view the cross-section item creates a Y section; in other views
                // it creates an X section.
                if (curFrag.getDrawType() == Codes.GRAPHIC_SECTION) curFrag.createYsection();
                else curFrag.createXsection();
                break;
            case R.id.inverse_draw:
                curFrag.inverseDraw();
                break;
            case R.id.delete_x_section:
                if (curFrag.getDrawType() == Codes.GRAPHIC_SECTION) curFrag.deleteYsection();
                else curFrag.deleteXsection();
                break;
            case R.id.exit_x_section:
                curFrag.setXSection(false);
                break;
            default: return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setPreferences(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These settings go into static fields that the Bluetooth, data and drawing classes read.
        BluetoothActivity.autoReconnect = prefs.getBoolean("autoReconnect", false);
        BluetoothActivity.vibrateOnAutoShot = prefs.getBoolean("vibrateOnAutoShot", true);
        // List preferences are stored as strings, so numeric ones are parsed here.
        BluetoothActivity.goNextAfter = Integer.parseInt(prefs.getString("nextPoint", "3"));
        BluetoothActivity.reverseShots = prefs.getBoolean("reverseShots", false);
        // True when the measurementsOrder setting is "0".
        BluetoothActivity.reverseOrder = prefs.getString("measurementsOrder", "0").equals("0");
        BluetoothActivity.increasedAccuracy = prefs.getBoolean("increasedAccuracy", false);

        // Commas become dots before parsing: "0,8" becomes 0.8, and dividing by 100 gives 0.008.
        MeasureData.averageError = Double.parseDouble(prefs.getString("averageError", "0.8").replace(",", ".")) / 100.0;
        Graphic.showSplays = Integer.parseInt(prefs.getString("showSplaysType","1"));
        Graphic.showLabels = prefs.getBoolean("showLabels", true);
        Graphic.showSketches = prefs.getBoolean("showSketches", true);
        Graphic.fontSizeMultiplier = Float.parseFloat(prefs.getString("fontSize", "1").replace(",", "."));
        Graphic.lineSizeMultiplier = Float.parseFloat(prefs.getString("lineThickness", "1").replace(",", "."));
        Graphic.drawColor = prefs.getInt("drawColor", Color.RED);

        Graphic.defaultColors = prefs.getBoolean("defaultColors", false);
        Graphic.shotColor = prefs.getInt("shotColor", ContextCompat.getColor(this, R.color.sketch));
        Graphic.splayColor = prefs.getInt("splayColor", ContextCompat.getColor(this, R.color.symbol));

        // Integer division: the default "250" gives 4, while "300" gives 3.
        VectorGraphic.exportScale = 1000 / Integer.parseInt(prefs.getString("exportScale", "250"));
        Therion.flattenTh2Lines = prefs.getBoolean("flattenTh2Lines", false);
    }
}
