/*
 * Launches an external file picker through the OpenIntents PICK_FILE action, either to choose a
 * file to open or a place to save. The picker starts in a given directory, with its title and
 * button label taken from string resources. The result returns to the held activity's
 * onActivityResult under ACTION_OPEN_FILE or ACTION_SAVE_DATA. When no app handles the action,
 * installOiFileManager shows a toast and opens the store listing. getFileFromPath separately turns
 * a file URL string into a File.
 */
package com.lanroto.qave.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.lanroto.qave.R;
import com.lanroto.qave.custom.CustomToast;

import java.io.File;

public class FileManager {

    /**
     * This activity supplies the strings and starts the picker, so it is the one that receives the
     * result.
     */
    private Activity context;

    public FileManager(Activity context) {
        this.context = context;
    }

    /**
     * For file open. Using OI File Manager
     */
    public void openFile(File file) {
        Intent intent = new Intent("org.openintents.action.PICK_FILE");
        intent.putExtra("org.openintents.extra.DIR_PATH", file.getAbsolutePath());
        intent.putExtra("org.openintents.extra.TITLE", context.getString(R.string.open_title));
        intent.putExtra("org.openintents.extra.BUTTON_TEXT", context.getString(R.string.open));
        try {
            context.startActivityForResult(intent, Codes.ACTION_OPEN_FILE);
        } catch (ActivityNotFoundException e) {
            installOiFileManager();
        }
    }

    /**
     * Creates file picker intent
     */
    public void saveData(File path) {
        Intent intent = new Intent("org.openintents.action.PICK_FILE");
        intent.putExtra("org.openintents.extra.DIR_PATH", path.getAbsolutePath());
        intent.putExtra("org.openintents.extra.TITLE", context.getString(R.string.save_title));
        intent.putExtra("org.openintents.extra.BUTTON_TEXT", context.getString(R.string.save));
        try {
            context.startActivityForResult(intent, Codes.ACTION_SAVE_DATA);
        } catch (ActivityNotFoundException e) {
            installOiFileManager();
        }
    }

    /**
     * Will return a file reference from an URL
     */
    public static File getFileFromPath(String strUrl) throws Exception {
        if ( strUrl == null )
            return null;
        if ( strUrl.startsWith("file://") )
            strUrl = strUrl.substring(7);
        strUrl = Uri.decode(strUrl);
        // A '%' still present after one decode, as a doubly encoded path leaves, raises a plain
        // Exception instead of returning a File.
        if (strUrl.indexOf('%') != -1) {
            throw new Exception();
        }
        return new File(strUrl);
    }

    /**
     * Kind of Dialog to install OI Filemanager if not already installed.
     */
    private void installOiFileManager() {
        CustomToast.msg(context, R.string.no_filemanager_installed);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=org.openintents.filemanager"));
        // Without a store app the toast is all the user sees.
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // No market app installed..
        }
    }
}
