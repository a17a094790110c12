/*
 * Start screen holding the cave list layout and an add-cave button. Selecting a cave records its
 * id in the static selectedCave and opens CaveDetails. onActivityResult relaunches this activity
 * with CLEAR_TOP to rebuild the list: after a successful cave add, or after any other request
 * returns. The menu opens settings or copies the SQLite database into the cache directory.
 */
package com.lanroto.qave.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanroto.qave.R;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.common.FileUtils;
import com.lanroto.qave.custom.CustomToast;
import com.lanroto.qave.db.MySQLiteHelper;
import com.lanroto.qave.fragment.CavesList;

import java.io.File;
import java.io.IOException;

public class Main extends App
        implements CavesList.OnCaveListFragmentInteractionListener{

    /**
     * Static so the selected cave id outlives this activity's instances. The value -1 means no
     * cave, matching the unassigned entry's id.
     */
    public static long selectedCave = -1L;

    @Override
    protected int getLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // App sets the metrics that Units.toPx needs before the layout creates the list.
        super.onCreate(savedInstanceState);

        findViewById(R.id.button_addCave)
            .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent caveAddForm = new Intent(Main.this, CaveAddForm.class);

                Bundle b = new Bundle();
                b.putInt("type", Codes.ACTION_CAVE_ADD);

                caveAddForm.putExtras(b);

                // The request code is ACTION_CAVE_ADD so that onActivityResult can tell this
                // result apart from the others.
                startActivityForResult(caveAddForm, Codes.ACTION_CAVE_ADD);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Codes.ACTION_CAVE_ADD:
                // A cancelled add leaves the list alone. Any other request code, such as
                // ACTIVITY_CAVE_DETAILS, falls to default and refreshes whatever the result.
                if(RESULT_OK == resultCode) {
                    refreshActivity();
                }
                break;

            default:
                refreshActivity();
                break;
        }
    }

    private void refreshActivity() {
        Intent refresh = new Intent(this, Main.class);
        // Main runs with the standard launch mode here, so CLEAR_TOP finishes the existing Main
        // and any activities above it, then starts a new one whose list reloads from the database.
        refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;

        switch (id){
            case R.id.action_settings:
                startActivity(new Intent(this, Settings.class));
                result = true;
                break;

            case R.id.action_dupmDb:
                MySQLiteHelper dbHelper = new MySQLiteHelper(this);
                try {
                    File cacheDir = FileUtils.getMyCacheDir(this);
                    dbHelper.close();
                    dbHelper.exportDatabase(
                            cacheDir.getAbsolutePath() + "/db_caves_dump_" + System.currentTimeMillis() + ".db");
                    CustomToast.makeText(this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    CustomToast.makeText(this, "Exception: " + e.toString(), Toast.LENGTH_LONG).show();
                }

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCaveSelected(long caveId) {

        // Recorded before CaveDetails starts, and kept in the static field after this activity
        // moves to the background.
        selectedCave = caveId;

        Intent intent =
                new Intent(Main.this, CaveDetails.class);

        startActivityForResult(intent, Codes.ACTIVITY_CAVE_DETAILS);
    }
}
