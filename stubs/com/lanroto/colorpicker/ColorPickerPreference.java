/*
 * Part of the small working replacement for the com.lanroto.colorpicker library, which is not
 * served from any repository. A Preference that keeps an int colour under its key (read with
 * SharedPreferences.getInt) and lets the user change it with ColorPickerDialog.
 */
package com.lanroto.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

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

    /**
     * android:defaultValue may be a colour ("#FF00AEEF" or @color/...) or an integer.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        TypedValue value = a.peekValue(index);
        if (value != null && value.type == TypedValue.TYPE_STRING) {
            return Color.parseColor(value.string.toString());
        }
        return a.getColor(index, DEFAULT_COLOR);
    }

    // Called only when a default is declared and nothing is stored yet, or with null otherwise.
    @Override
    protected void onSetInitialValue(Object defaultValue) {
        if (defaultValue != null) {
            persistInt(getPersistedInt((Integer) defaultValue));
        }
    }

    private void setColor(int color) {
        if (callChangeListener(color)) {
            persistInt(color);
            notifyChanged();
        }
    }
}
