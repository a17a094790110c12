/*
 * Static file helpers: a channel-based stream copy, a cache directory lookup that prefers external
 * storage, and a write-storage permission check that starts a permission request when the
 * permission is missing.
 */
package com.lanroto.qave.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static void copyFile(FileInputStream src, FileOutputStream dest) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = src.getChannel();
            outputChannel = dest.getChannel();
            // Copies from position 0 through the input's current size with a single transferTo
            // call into the output channel.
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
        } finally {
            // The nested finally still closes the output channel when closing the input channel
            // throws.
            try {
                if (inputChannel != null) inputChannel.close();
            } finally {
                if (outputChannel != null) outputChannel.close();
            }
        }
    }

    /**
     * Get (and create if necessary) the directory for caching images
     */
    public static File getMyCacheDir(Context context) {
        File cacheDir;
        // Mounted external storage gets a .QaveCache folder at its root; otherwise the app's
        // internal cache dir is used. The directory is returned whether or not mkdirs succeeds.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir = new File(Environment.getExternalStorageDirectory(),".QaveCache");
        else
            cacheDir = context.getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        return cacheDir;
    }

    public static void checkIsWriteStoragePermission(Context context) throws Exception {
        // The context must be an Activity for the cast below. When the permission is missing, the
        // request starts and a plain Exception is thrown at once, so callers abort the current
        // step; the grant result arrives later under REQUEST_PERMITION_WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions( (Activity)context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Codes.REQUEST_PERMITION_WRITE_EXTERNAL_STORAGE);
            throw new Exception();
        }
    }

}
