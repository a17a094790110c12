/*
 * Supplies a grid of 24dp icons drawn from vector drawable resources. The icons come either from a
 * map keyed by strings or from a SparseIntArray keyed by ints. Which source is used depends on
 * whether the map field is set, and getCount, getItem and getKey all branch on that. getView
 * renders the resource id into a new bitmap tinted black, and reports a tap as that item's key and
 * resource id to the listener, if one is set.
 */
package com.lanroto.qave.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.lanroto.qave.R;
import com.lanroto.qave.common.Units;

import java.util.Map;

public class ImageAdapter extends BaseAdapter {

    private Context context;
    private Map<String, Integer> items;
    /**
     * Positions index this array, which fixes the map's iteration order at construction time.
     */
    private String[] keys;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(String key, int resourceId);
    }

    public ImageAdapter(Context context, Map<String, Integer> items) {
        this.context = context;
        this.items = items;
        keys = items.keySet().toArray(new String[items.size()]);
    }

    /**
     * With this constructor items stays null, so isKeyString returns false and every lookup goes
     * through the SparseIntArray by index.
     */
    public ImageAdapter(Context context, SparseIntArray arr) {
        this.context = context;
        this.itemsInt = arr;
    }

    public int getCount() {
        if (isKeyString()) return items.size();
        return itemsInt.size();
    }

    public Integer getItem(int position) {
        if (isKeyString()) return items.get(keys[position]);
        // keyAt then get fetches the value at a position; SparseIntArray keeps its keys sorted, so
        // position 0 holds the smallest int key.
        return itemsInt.get(itemsInt.keyAt(position));
    }

    private SparseIntArray itemsInt;

    private String getKey(int position) {
        if (isKeyString()) return keys[position];
        // The int key becomes a string so both sources report keys in one form; for example, key 7
        // is passed on as "7".
        return Integer.toString(itemsInt.keyAt(position));
    }

    public boolean isKeyString() {
        return items != null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.image_grid_item, parent, false);
        } else {
            v = convertView;
        }

        // Final so the click listener created below captures this position's key and resource id,
        // not those of a later bind.
        final String key = getKey(position);
        final int resourceId = getItem(position);

        ImageView image = v.findViewById(R.id.image_gridItem);

        // A fresh bitmap is drawn on every call, recycled views included, so the image always
        // matches the current position.
        Bitmap bm = Bitmap.createBitmap(Units.toPx(24), Units.toPx(24), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(), resourceId, null);
        drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());

        drawable.setTint(Color.BLACK);
        drawable.draw(canvas);

        image.setImageBitmap(bm);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps made before setOnItemClickListener is called are ignored.
                if (listener == null) return;
                listener.onClick(key, resourceId);
            }
        });

        return v;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

}
