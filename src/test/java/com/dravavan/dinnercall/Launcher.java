/*
 * Test entry point that walks the app from its splash screen. It starts the Backend, builds the
 * first activity, then builds each activity that the previous ones started, idling the main looper
 * after each one. Finally it prints, depth first, the visible text and image buttons of the last
 * screen.
 */
package com.dravavan.dinnercall;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravavan.dinnercall.activity.SplashScreenActivity;
import com.dravavan.dinnercall.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app. It launches the launcher activity with the backend
 * replacement running, opens each screen that one starts, and prints what the last one shows.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started by hand rather than through BackendRule, and stopped in finally even if a screen
        // throws.
        Backend backend = new Backend(app.getString(R.string.base_url), app.getString(R.string.token_url));
        backend.start();
        try {
            Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Each intent is taken off the queue as it is read, so the loop ends when the last
            // screen has started nothing new.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                // The class comes from the intent's component name, so any activity the app starts
                // can be built.
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(screen, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            backend.stop();
        }
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            // Image buttons have no text, so they are named by the resource entry of their view
            // id.
            System.out.println("button " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
