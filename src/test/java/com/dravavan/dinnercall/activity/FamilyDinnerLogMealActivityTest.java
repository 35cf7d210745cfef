/*
 * Drives the meal-logging screen against BackendRule's fake backend. The first test sets the
 * minutes and people with the arrow buttons and picks the first day of last month. It logs the
 * meal, then checks the stored dinner, the completion views and the values copied into GlobalVars,
 * and checks them again after a recreate. The second test holds back the AsyncTask work and runs
 * it only after the activity is destroyed, to show that a late result does not crash. The click
 * helper idles the main looper after every tap, so posted work finishes before the next assertion.
 */
package com.dravavan.dinnercall.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.FamilyDinners;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FamilyDinnerLogMealActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * Reassigned after recreate, because the helpers read views from whichever instance this field
     * holds.
     */
    private FamilyDinnerLogMealActivity logMeal;

    @Test
    public void aPastMealIsLoggedWithItsDateAndTheCompletionScreenShows() throws Exception {
        GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
        Accounts.Account ann = rule.signIn("ann@example.com");
        ActivityController<FamilyDinnerLogMealActivity> screen =
                Robolectric.buildActivity(FamilyDinnerLogMealActivity.class).setup();
        logMeal = screen.get();

        click(R.id.rightButtonImageView, 2);
        assertEquals("25", text(R.id.timeValEditText));
        // One tap left gives 2 and three taps right give 5, so each arrow tap moves the count by
        // one person.
        click(R.id.peopleNumberLeftButton, 1);
        assertEquals("2", text(R.id.peopleNumberValTextView));
        click(R.id.peopleNumberRightButton, 3);
        assertEquals("5", text(R.id.peopleNumberValTextView));

        click(R.id.dateValueTextView, 1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(picker.getDatePicker().getMinDate());
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(picker.getDatePicker().getMaxDate());
        // The picker must run from the first of the previous month up to today. (MONTH + 11) % 12
        // wraps January (0) to December (11).
        assertEquals(1, first.get(Calendar.DAY_OF_MONTH));
        assertEquals((today.get(Calendar.MONTH) + 11) % 12, first.get(Calendar.MONTH));
        assertEquals(day(today), day(last));
        // Selects the earliest allowed date, the first day of last month.
        picker.getDatePicker().updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date-set callback run so the label is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(first.getTime()), text(R.id.dateValueTextView));

        click(R.id.logMealImageButton, 1);
        // Logging runs in the background, so this polls until the completion layout, which holds
        // peopleNumberTxtV, has replaced the form.
        BackendRule.idleUntil(() -> logMeal.findViewById(R.id.peopleNumberTxtV) != null);
        FamilyDinners.Dinner held = rule.backend.familyDinners.dinnersOf(ann).get(0);
        assertEquals(day(first), day(held.getStart()));
        // 1500 is 25 minutes × 60, so the backend stores seconds while the screen shows minutes.
        assertEquals(1500, held.getTime());
        assertEquals(5, held.getParticipants());
        assertEquals("25", text(R.id.minutesTxt));
        assertEquals("5", text(R.id.peopleNumberTxtV));
        assertEquals(View.GONE, logMeal.findViewById(R.id.logMealImageButton).getVisibility());
        assertEquals(25, app.getTimerDuration());
        assertEquals(5, app.getParticipantsNumber());

        // Turning the device keeps what the screen shows.
        logMeal = screen.recreate().get();
        assertEquals("5", text(R.id.peopleNumberTxtV));
    }

    @Test
    public void leavingWhileTheMealIsLoggedDoesNotCrash() throws Exception {
        rule.signIn("ann@example.com");
        ActivityController<FamilyDinnerLogMealActivity> screen =
                Robolectric.buildActivity(FamilyDinnerLogMealActivity.class).setup();
        logMeal = screen.get();
        List<Runnable> requests = new ArrayList<Runnable>();
        // Queued runnables go into the list instead of running, so the log request is still
        // pending when the screen is torn down.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);

        click(R.id.logMealImageButton, 1);
        // The full teardown happens after the request is queued but before it has run.
        screen.pause().stop().destroy();
        // Running the queued work now delivers its result to a destroyed activity; the idle then
        // runs any callbacks posted to the main thread. The test passes only if nothing throws.
        for (Runnable request : requests) {
            request.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the view `times` times and idles the main looper after each tap, so every tap's handler
     * has run before the next one.
     */
    private void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            logMeal.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) logMeal.findViewById(id)).getText().toString();
    }

    /**
     * Reduces a date to yyyy-MM-dd in the US locale, so comparisons ignore the time of day.
     */
    private static String day(Calendar calendar) {
        return day(calendar.getTime());
    }

    private static String day(java.util.Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
