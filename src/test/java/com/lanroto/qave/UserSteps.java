package com.lanroto.qave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.lanroto.qave.activity.CaveDetails;
import com.lanroto.qave.activity.Main;
import com.lanroto.qave.activity.Survey;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;

/** The way a user goes through the app, shared by the tests. */
final class UserSteps {

    private UserSteps() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ButterKnife ignores a click until a runnable posted by the one before has run; a test that
     * ended before that leaves clicks off for the next one.
     */
    static void enableClicks() {
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    /** Builds the activity from the intent the given one started last. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        idle();
        return controller;
    }

    static Main startMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        idle();
        return main;
    }

    /** Main, a tap on the cave's card, and the details screen it starts. */
    static ActivityController<CaveDetails> openCave(int cardPosition) {
        Main main = startMain();
        // A static fragment's root view takes the id of its <fragment> tag.
        ((RecyclerView) main.findViewById(R.id.cavesListFragment)).getChildAt(cardPosition).performClick();
        idle();
        return next(main, CaveDetails.class);
    }

    /** The cave's details, then a tap on the survey's row, and the survey screen it starts. */
    static ActivityController<Survey> openSurvey(int cardPosition, int surveyRow) {
        CaveDetails details = openCave(cardPosition).get();
        ((RecyclerView) details.findViewById(R.id.fragment_caveDetails)).getChildAt(surveyRow).performClick();
        idle();
        return next(details, Survey.class);
    }
}
