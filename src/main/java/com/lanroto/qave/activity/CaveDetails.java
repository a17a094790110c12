package com.lanroto.qave.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;
import com.lanroto.qave.R;
import com.lanroto.qave.common.BitmapResize;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.db.DataSource;

import java.io.File;
import java.util.Locale;

/**
 * Activity for cave details view. Shows the cave photo and name, and the list of its surveys.
 * Allows to add a survey, edit or delete the cave and show it on a map.
 */
public class CaveDetails extends App implements com.lanroto.qave.fragment.CaveDetails.OnCaveDetailsFragmentInteractionListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.toolbarCollapse)
    CollapsingToolbarLayout collapsingToolbarLayout;

    @BindView(R.id.backdrop)
    ImageView cavePhoto;

    /**
     * A null cave means the unassigned sessions view; edit, delete and map actions are hidden for
     * it.
     */
    private Cave cave;
    private DataSource datasource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get selected cave
        long selectedCaveId = Main.selectedCave;

        //Get datasource and try to load selected cave
        datasource = new DataSource(this);

        // The screen width goes to BitmapResize, so the header photo is scaled to the display
        // width.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        //Unassigned
        if (selectedCaveId < 0) {
            this.cave = null;
            collapsingToolbarLayout.setTitle(getString(R.string.unassigned_measure_sessions));
            Picasso.with(this).load(R.drawable.cave).transform(new BitmapResize(screenWidth)).into(cavePhoto);
        }
        //Normal mode
        else {
            // The connection is opened only around this single read and is not kept open.
            datasource.open();
            this.cave = datasource.getCave(selectedCaveId);
            datasource.close();
            // Precondition: selectedCaveId must refer to a stored cave, because the name is read
            // without a null check.
            collapsingToolbarLayout.setTitle(cave.getName());

            // A null or empty photo path both mean no photo, and the placeholder is shown instead.
            if ((cave.getPhoto() != null) && !(cave.getPhoto().equals(""))) {
                Picasso.with(this).load(new File(this.cave.getPhoto())).transform(new BitmapResize(screenWidth)).into(cavePhoto);
            } else {
                Picasso.with(this).load(R.drawable.placeholder_big).transform(new BitmapResize(screenWidth)).into(cavePhoto);
            }
        }

        //Setup own toolbar and enable back button
        setSupportActionBar(toolbar);
        setActionBarBackEnabled().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_cave, menu);

        // Real latitudes and longitudes are all above -1000, so the map action appears only when
        // both coordinates exceed it.
        if ((cave != null) && (cave.getLatitude() > -1000) && (cave.getLongitude() > -1000))
            menu.findItem(R.id.action_show_on_map).setVisible(true);
        menu.findItem(R.id.action_edit_cave).setVisible(cave != null);
        menu.findItem(R.id.action_delete_cave).setVisible(cave != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //Back
            case android.R.id.home:
                this.refreshAppActivity(Main.class);
                return true;
            case R.id.action_show_on_map:
                showOnMap(cave);
                return true;
            case R.id.action_edit_cave:
                editCave(this.cave);
                return true;
            case R.id.action_delete_cave:
                deleteCave(this.cave, datasource);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Method which shows dialog for delete cave.
     *
     * @param cave       instance of Cave class which should delete
     * @param datasource datasource instance for communicate with database
     */
    public void deleteCave(final Cave cave, final DataSource datasource) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // htmlEncode escapes the name so markup in it cannot change the dialog. String.valueOf
        // turns a null name into "null".
        alert.setMessage(Html.fromHtml(getResources().getString(R.string.confirm_delete_cave) + " <strong>" + TextUtils.htmlEncode(String.valueOf(cave.getName())) + "</strong>?"));
        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.delete, (dialog, whichButton) -> {
            datasource.open();
            datasource.deleteCave(cave);
            datasource.close();
            // When the activity is embedded, the result goes on the parent, so the starting
            // activity still receives RESULT_OK.
            if (getParent() == null) setResult(RESULT_OK, new Intent());
            else getParent().setResult(RESULT_OK, new Intent());
            finish();
        });
        alert.show();
    }

    /**
     * Method which prepare bundle for start cave add form and send user there.
     *
     * @param cave instance of Cave class which should edit.
     */
    public void editCave(Cave cave) {
        Bundle bundle = new Bundle();
        // 872 is both the form type and the request code; onActivityResult reloads this screen
        // when 872 returns RESULT_OK.
        bundle.putInt("type", Codes.ACTION_CAVE_UPDATE);
        bundle.putLong("id", cave.getId());
        startAppActivity(CaveAddForm.class, bundle, Codes.ACTION_CAVE_UPDATE);
    }

    /**
     * Method which sends user to a map application with the cave location.
     *
     * @param cave instance of Cave class
     */
    public void showOnMap(Cave cave) {
        // Locale.US forces a '.' decimal separator, so a comma locale cannot break the geo URI.
        // For example, 48.5 becomes "48.500000" (%f gives six decimals).
        String cLongitude = String.format(Locale.US, "%f", cave.getLongitude());
        String cLatitude = String.format(Locale.US, "%f", cave.getLatitude());
        // The coordinates appear twice: once as the map centre and once in q, with the cave name
        // in parentheses as the label. The name is encoded, its own parentheses too, so a '#', '&'
        // or ')' in it cannot cut the query.
        String label = Uri.encode(cave.getName()).replace("(", "%28").replace(")", "%29");
        String uri = "geo:" + cLatitude + "," + cLongitude + "?q=" + cLatitude + "," + cLongitude + "(" + label + ")";
        Intent showOnMap = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(showOnMap);
    }

    /**
     * Method which prepare bundle for add survey form.
     */
    @OnClick(R.id.button_addSurvey)
    public void addSurvey() {
        Bundle bundle = new Bundle();
        // This is started without a request code, so no result comes back here. onResume refreshes
        // the list afterwards.
        bundle.putInt("type", Codes.ACTION_SURVEY_NEW);
        startAppActivity(SurveyAddForm.class, bundle);
    }


    private void refreshSurveysList() {
        com.lanroto.qave.fragment.CaveDetails fragment =
                (com.lanroto.qave.fragment.CaveDetails) getSupportFragmentManager().findFragmentById(R.id.fragment_caveDetails);
        // Precondition: the layout contains fragment_caveDetails; otherwise this call throws.
        fragment.refreshSurveysList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume covers a return from any child activity, including the
        // add-survey form.
        refreshSurveysList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // Only 872 and 882 are handled. Other request codes and non-OK results are ignored.
        switch (requestCode) {
            // With refresh action
            case Codes.ACTION_CAVE_UPDATE: //Cave edited
                if (resultCode == RESULT_OK) {
                    //Refresh the activity
                    this.refreshAppActivity(CaveDetails.class);
                }
                break;
            case Codes.ACTION_SURVEY_UPDATE: //Survey changed
                if (resultCode == RESULT_OK) {
                    //Refresh the list
                    refreshSurveysList();
                }
                break;
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.cave_details_activity;
    }
}
