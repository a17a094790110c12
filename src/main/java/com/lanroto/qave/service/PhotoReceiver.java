/*
 * Copies a photo that another app hands over as a Uri into a new file in the app's cache directory
 * and reports the file path to an Activity listener. loadExternalPhoto calls beforePhotoLoad right
 * away, does the copy on a background thread, then posts onPhotoSet back on the UI thread. The
 * reported path is null when the copy fails.
 */
package com.lanroto.qave.service;

import android.app.Activity;
import android.net.Uri;

import com.lanroto.qave.common.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Класс для получения фото из других приложений
 */
public class PhotoReceiver {

    /**
     * The listener must be an Activity, since it is cast to one for the content resolver, the
     * cache directory and the UI-thread post.
     */
    private OnPhotoReceivedListener listener;

    public PhotoReceiver(OnPhotoReceivedListener listener) {
        this.listener = listener;
    }

    public void loadExternalPhoto(Uri uri) {
        if (listener == null) {
            // With no listener nothing is loaded, because there would be nowhere to report the
            // result.
            return;
        }
        listener.beforePhotoLoad();
        new Thread(() -> {
            File file = getPhoto(uri);
            ((Activity) listener).runOnUiThread(() -> listener.onPhotoSet(file != null ? file.getPath() : null));
        }).start();
    }

    private File getPhoto(Uri uri) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File file = getNewPhotoFile();
        try {
            // Only content URIs from these two gallery providers are read through the content
            // resolver; other content URIs go to the URL branch, where java.net.URL does not
            // recognise the content scheme and throws, giving a null result.
            if (uri.toString().startsWith("content://com.google.android.gallery3d")
                    || uri.toString().startsWith("content://com.google.android.apps.photos")) {
                inputStream = ((Activity) listener).getContentResolver().openInputStream(uri);
            } else {
                URL url = new URL(uri.toString());
                String protocol = url.getProtocol();
                // For example, an ftp URI parses but is rejected here, so only http and https are
                // fetched over the network.
                if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                    throw new MalformedURLException("Unsupported scheme: " + protocol);
                }
                inputStream = url.openStream();
            }
            outputStream = new FileOutputStream(file);

            // The stream is copied in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including the scheme check above, makes the method return null instead
            // of the file.
            file = null;
        } finally {
            // A failed copy skips the closes above, so both streams are closed here as well.
            try { if (outputStream != null) outputStream.close(); } catch (IOException e) { }
            try { if (inputStream != null) inputStream.close(); } catch (IOException e) { }
        }
        return file;
    }

    /**
     * The name comes from the current time in milliseconds, such as photo_<millis>.jpg; each call
     * builds a new File but does not create it on disk.
     */
    public File getNewPhotoFile() {
        // получаем путь к каталогу
        File storageDir = FileUtils.getMyCacheDir((Activity) listener);
        // формируем имя файла
        return new File(storageDir, "photo_" + System.currentTimeMillis() + ".jpg");
    }

    public interface OnPhotoReceivedListener {

        void beforePhotoLoad();

        void onPhotoSet(String photoPath);
    }
}
