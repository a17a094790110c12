/*
 * Shows the details screen of one cave, chosen by the static MainActivity.selectedCave. onCreate
 * loads that cave through DataSource, sets the collapsing toolbar title, and has Picasso load a
 * header image scaled with the screen width. A negative id means no cave: the title reads as
 * unassigned sessions, a clouds image is shown and cave stays null, which onCreateOptionsMenu uses
 * to hide the cave actions. Menu items call the static deleteCave, editCave and showOnMap helpers,
 * which get the activity and cave as arguments. onActivityResult restarts the screen after a cave
 * edit and makes the embedded CaveDetailsFragment reload after a survey edit.
 */
package com.lanroto.qave;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.lanroto.qave.commons.BitmapResize;
import com.lanroto.qave.commons.Codes;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.db.DataSource;

import java.io.File;
import java.util.Locale;

/**
 * The listener interface is empty; implementing it lets CaveDetailsFragment.onAttach accept this
 * activity and later cast it back to Activity for intents and its layout manager.
 */
public class CaveDetailsActivity extends AppCompatActivity implements CaveDetailsFragment.OnFragmentInteractionListener{

    @Bind(R.id.backdrop)
    ImageView cavePhoto;

    /**
     * Null exactly when caveId is negative; the edit, delete and map helpers dereference it, so
     * they must only be reached when the menu shows them, that is with a non-null cave.
     */
    private Cave cave;
    private long caveId;

    /**
     * Opened just around each query or delete and closed right after, here and in the delete
     * dialog callback.
     */
    private DataSource datasource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cave_details);

        // Must follow setContentView, because binding looks up the backdrop view in the layout
        // that was just set.
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar only after setSupportActionBar above has run.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The id comes from a static field rather than intent extras, so the refresh intent in
        // onActivityResult needs no extras to reopen the same cave.
        caveId = MainActivity.selectedCave;

        datasource = new DataSource(this);

        // The screen width in pixels is given to BitmapResize with each of the three image loads
        // below.
        int requiredWidth = getResources().getDisplayMetrics().widthPixels;

        if (caveId < 0) {
            this.cave = null;
            ((CollapsingToolbarLayout) findViewById(R.id.toolbarCollapse)).setTitle(getString(R.string.unassigned_measure_sessions));
            Picasso.with(this)
                    .load(R.drawable.clouds)
                    .transform(new BitmapResize(requiredWidth))
                    .into(cavePhoto);
        }
        else {
            // getCave's result is used without a null check on the next lines, so caveId must
            // refer to a stored cave.
            datasource.open();
            this.cave = datasource.getCave(caveId);
            datasource.close();

            ((CollapsingToolbarLayout) findViewById(R.id.toolbarCollapse)).setTitle(this.cave.getName());

            // The photo is read as a file path; a null or empty value falls back to the big
            // placeholder drawable.
            if (this.cave.getPhoto() != null && !this.cave.getPhoto().equals(""))
                Picasso.with(this)
                        .load(new File(this.cave.getPhoto()))
                        .transform(new BitmapResize(requiredWidth))
                        .into(cavePhoto);
            else
                Picasso.with(this)
                        .load(R.drawable.placeholder_big)
                        .transform(new BitmapResize(requiredWidth))
                        .into(cavePhoto);
        }

        // Started with startActivity, not for result, and without a cave id, so nothing comes back
        // to onActivityResult from this form.
        findViewById(R.id.button_addSurvey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add new survey
                Intent intent = new Intent(CaveDetailsActivity.this, SurveyAddForm.class);
                Bundle b = new Bundle();
                b.putInt("type", Codes.ACTION_SURVEY_NEW);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
    }


    /**
     * Coordinates of -1000 or lower count as unset. The map item is only switched on here, never
     * off, so otherwise it keeps the visibility given in the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_cave, menu);

        // Check if there are valid coordinates of the cave
        if (cave != null && cave.getLatitude() > -1000 && cave.getLongitude() > -1000)
            (menu.findItem(R.id.action_show_on_map)).setVisible(true);

        // Disable edit or delete cave options if the cave isn't defined
        (menu.findItem(R.id.action_edit_cave)).setVisible(cave != null);
        (menu.findItem(R.id.action_delete_cave)).setVisible(cave != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in
                // the task instead of stacking a new copy on top of this screen.
                Intent upIntent = new Intent(this, MainActivity.class);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                break;
            case R.id.action_show_on_map:
                showOnMap(this, cave);
                break;
            case R.id.action_edit_cave:
                editCave(this, cave);
                break;
            case R.id.action_delete_cave:
                deleteCave(this, cave, datasource);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Asks for confirmation with the cave name in bold; Cancel only closes the dialog. On Delete
     * the cave is removed through the given DataSource, RESULT_OK is set and the activity
     * finishes.
     */
    public static void deleteCave(final Activity activity, final Cave cave,
                                  final DataSource datasource) {
        new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(activity.getResources()
                        .getString(R.string.confirm_delete_cave) + " <strong>" + cave.getName() + "</strong>?"))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        datasource.open();

                        datasource.deleteCave(cave);

                        datasource.close();

                        // An embedded activity hands its result to its parent, so the result
                        // reaches whoever started the outer activity.
                        if (activity.getParent() == null) {
                            activity.setResult(Activity.RESULT_OK, new Intent());
                        } else {
                            activity.getParent().setResult(Activity.RESULT_OK, new Intent());
                        }
                        activity.finish();
                    }
                }).show();
    }

    public static void editCave(final Activity activity, final Cave cave) {

        // The request code equals the type code ACTION_CAVE_UPDATE, which is the case
        // onActivityResult matches to restart this screen.
        Intent intent = new Intent(activity, CaveAddForm.class);
        Bundle b = new Bundle();
        b.putInt("type", Codes.ACTION_CAVE_UPDATE);
        b.putLong("id", cave.getId());
        intent.putExtras(b);
        activity.startActivityForResult(intent, Codes.ACTION_CAVE_UPDATE);
    }

    /**
     * Locale.US keeps a dot as the decimal separator, e.g. 14.5 gives "14.500000" instead of
     * "14,500000". The geo URI takes latitude first and labels the pin with the cave name, encoded
     * (its parentheses too, which Uri.encode leaves) so that a "#", "&", "?" or parenthesis in it
     * stays part of the label.
     */
    public static void showOnMap(Activity activity, Cave cave) {

        String lo = String.format(Locale.US, "%f", cave.getLongitude());
        String la = String.format(Locale.US, "%f", cave.getLatitude());
        String label = Uri.encode(cave.getName()).replace("(", "%28").replace(")", "%29");
        // Example: latitude 45.5, longitude 14.5 and name "Big (East)" give
        // "geo:45.500000,14.500000?q=45.500000,14.500000(Big%20%28East%29)".
        String uri = "geo:" + la + "," + lo + "?q=" + la + "," + lo + "(" + label + ")";
        Intent map = new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri));
        activity.startActivity(map);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (Codes.ACTION_CAVE_UPDATE):
                if (resultCode == Activity.RESULT_OK) {
                    // Re-open activity with new attributes
                    Intent refresh = new Intent(this, CaveDetailsActivity.class);
                    // With this activity on top and CLEAR_TOP set, the running instance is closed
                    // and a new one is created, so onCreate reloads the cave with its edited name
                    // and photo.
                    refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(refresh);
                }
                break;
            case (Codes.ACTION_SURVEY_UPDATE):
                if (resultCode == Activity.RESULT_OK) {
                    // Refresh survey list
                    CaveDetailsFragment caveDetails = ((CaveDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_caveDetails));
                    // setCaveData rereads both the cave and its surveys and installs a new
                    // adapter, so the header row is rebuilt as well.
                    caveDetails.setCaveData();
                }
                break;
            default:
                break;
        }
    }

}
