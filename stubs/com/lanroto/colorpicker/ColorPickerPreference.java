/*
 * Part of the small working replacement for the com.lanroto.colorpicker library, which is not
 * served from any repository. A Preference that keeps an int colour under its key (read with
 * SharedPreferences.getInt) and lets the user change it with ColorPickerDialog.
 */
package com.lanroto.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class ColorPickerPreference extends Preference {

    private static final int DEFAULT_COLOR = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        ColorPickerDialog dialog =
                new ColorPickerDialog(getContext(), getPersistedInt(DEFAULT_COLOR));
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                setColor(color);
            }
        });
        dialog.show();
    }

    private void setColor(int color) {
        if (callChangeListener(color)) {
            persistInt(color);
            notifyChanged();
        }
    }
}
