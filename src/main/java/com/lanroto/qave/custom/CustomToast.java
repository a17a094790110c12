/*
 * Message helpers: long toasts from string resources, snackbars with an accent-coloured action, an
 * indefinite confirm snackbar that reports through a callback, and makeText overloads that wrap
 * Toast.makeText.
 */
package com.lanroto.qave.custom;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.lanroto.qave.R;

public class CustomToast {
    /**
     * Shows at once with LENGTH_LONG; msg is a string resource id.
     */
    public static void msg(final Context context, int msg){
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void msg(Context context, View view, int msg, int actionText, View.OnClickListener onClickListener){
        int colorAccent = ContextCompat.getColor(context, R.color.app_accent);
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
                .setAction(actionText, onClickListener)
                .setActionTextColor(colorAccent)
                .show();
    }

    public static void confirm(Context context, View view, int msg, int actionText, Snackbar.Callback callback){
        int colorOnSurface = ContextCompat.getColor(context, R.color.app_primary_light);
        // Stays up until dismissed. The empty listener is there so the action button shows;
        // clicking it dismisses the bar, and the callback can tell that confirming click from
        // other dismissal events.
        Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {}
                })
                .setCallback(callback)
                .setActionTextColor(colorOnSurface)
                .show();
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /** Create a standard Android Toast message for a given string resource.
     * @param context Context to display the toast.
     * @param id String resource id of the message.
     * @param duration Duration the message will be shown.
     */
    public static Toast makeText(Context context, @StringRes int id, int duration) throws Resources.NotFoundException {
        // Resolves the id with getText, which keeps styled text, and throws
        // Resources.NotFoundException for an unknown id.
        return makeText(context, context.getResources().getText(id), duration);
    }
}
