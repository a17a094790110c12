/*
 * Base activity for the app's screens. On creation it stores the screen's display metrics in the
 * static Units.displayMetrics, inflates the layout a subclass names in getLayout, and binds
 * ButterKnife views, so a subclass can use its bound fields right after super.onCreate. Its
 * helpers build intents to start other activities, hand a result bundle back to the caller, turn
 * on the action bar up button and hide the soft keyboard.
 */
package com.lanroto.qave.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.lanroto.qave.common.Units;

public abstract class App extends AppCompatActivity{

	// Set Content View
	protected abstract int getLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This runs on every creation, so the static value follows the current resources, for
		// example after a rotation recreates the activity.
		Units.displayMetrics = getResources().getDisplayMetrics();

		// Set a view layout
		setContentView(getLayout());

		// Bind ButterKnife
		ButterKnife.bind(this);
	}

	protected Intent prepareActivityIntent(Class<?> cls, Bundle extras){
		Intent i = new Intent(this, cls);
		// Extras are optional, and null leaves the intent without any.
		if(null != extras){
			i.putExtras(extras);
		}

		return i;
	}

	public void startAppActivity(Class<?> cls, Bundle extras){
		startActivity(prepareActivityIntent(cls, extras));
	}

	public void startAppActivity(Class<?> cls, Bundle extras, int requestCode){
		startActivityForResult(prepareActivityIntent(cls, extras), requestCode);
	}

	public void refreshAppActivity(Class<?> cls){
		Intent i = new Intent(this, cls);
		// With CLEAR_TOP, if cls is already in the task, the activities above it are closed and it
		// comes to the front instead of a second copy being stacked.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	protected void finishAppActivity(Bundle extras, int resultState){
		Intent result = new Intent();
		if(null != extras){
			result.putExtras(extras);
		}
		// When a parent activity hosts this one, the result is set on the parent.
		if(getParent() == null){
			setResult(resultState, result);
		} else {
			getParent().setResult(resultState, result);
		}
		finish();
	}

	protected ActionBar setActionBarBackEnabled(){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		return actionBar;
	}

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void hideKeyboardOnCreate(){
		Window window = getWindow();
		// Keeps the keyboard hidden when the window first shows, even if a text field takes focus.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
