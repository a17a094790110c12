/*
 * Wraps the support action bar of an AppCompat activity, loading an asset font once and applying
 * it to custom title views. setBarTitle and setButtonAsTitle each inflate a fresh layout and
 * replace the bar's custom view, so whichever runs last is shown.
 */
package com.lanroto.qave;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActionBarFunctions {
    private Typeface localTypeface = null;
    private ActionBar actionbar;
    private AppCompatActivity activity;

    /**
     * The activity must be an AppCompatActivity or the cast throws. The bar is fetched only here,
     * so if it is null every later bar call throws.
     */
    public ActionBarFunctions(Activity context){
        localTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Oxygen-Light.ttf");
        activity = (AppCompatActivity)context;
        actionbar = activity.getSupportActionBar();
    }
    /**
     * The built-in title is switched off so only the inflated text view, in the asset font, shows.
     */
    public void setBarTitle(CharSequence str){
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar, null);
        TextView tv=(TextView)v.findViewById(R.id.actionBarTitle);
        tv.setText(str);
        tv.setTypeface(localTypeface);
        actionbar.setCustomView(v);
    }
    public Typeface getFont(){
        return localTypeface;
    }
    public void setActionBarBackEnabled(){
        actionbar.setDisplayHomeAsUpEnabled(true);
    }
    public void hideTitle(){
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
    }
    /**
     * hideTitle runs first so the home icon and plain title don't appear beside the button.
     */
    public void setButtonAsTitle(String text,View.OnClickListener onClickListener){
        hideTitle();
        actionbar.setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_button, null);
        Button b=(Button)v.findViewById(R.id.actionBarButton);
        b.setText(text);
        b.setTypeface(localTypeface);
        b.setOnClickListener(onClickListener);
        actionbar.setCustomView(v);
    }
    public ActionBar getActionBar(){
        return actionbar;
    }
}
