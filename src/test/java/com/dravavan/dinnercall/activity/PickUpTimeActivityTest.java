/*
 * Tests the pick-up time screen for a single product. It checks the date row, the store address, a
 * time stepper held inside a window, the calendar and favourite options saved in GlobalVars, and
 * that completing opens the order summary. The stepper must change the displayed time and the
 * order's 24-hour start time together.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.model.Order;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickUpTimeActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void pickupTimesStepInsideTheStoreWindowAndTheChoicesAreKept() throws Exception {
        rule.signIn("ann@example.com");
        GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        PickUpTimeActivity pickUp = Screens.pickUpTime("Salmon with asparagus", true, 2);

        ListView rows = pickUp.findViewById(R.id.entryList);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The expected date row uses a zero-padded day in English for tomorrow's date.
        assertEquals(Arrays.asList(new SimpleDateFormat("EEEE, MMMM dd", Locale.ENGLISH).format(tomorrow.getTime())),
                Screens.texts(rows, R.id.titleTextView));
        // Opening the screen has put exactly one order holding this product into GlobalVars.
        assertEquals(1, app.getOrders().size());
        assertEquals("Salmon with asparagus", app.getOrders().get(0).getProducts().get(0).getTitle());
        // Row 1, below the date row, holds the store with its time stepper.
        View row = rows.getAdapter().getView(1, null, rows);
        TextView time = row.findViewById(R.id.pickupTimeValue);
        assertEquals("350 8th Ave, New York", ((TextView) row.findViewById(R.id.storeAddressTextView)).getText().toString());
        assertEquals("5:00 pm", time.getText().toString());
        // Minus has no effect at 5:00 pm, so 5:00 pm is the lower bound of the window.
        row.findViewById(R.id.pickupTimeMinusImageView).performClick();
        assertEquals("5:00 pm", time.getText().toString());
        // One plus tap moves the time by 5 minutes, and the order keeps the same time in 24-hour
        // form, "17:05".
        row.findViewById(R.id.pickupTimePlusImageView).performClick();
        assertEquals("5:05 pm", time.getText().toString());
        Order order = app.getOrders().get(0);
        assertEquals("17:05", order.getPickup_time_start_24());
        // Unbounded, 30 more taps from 17:05 would reach 19:35 (150 minutes). The time stops at
        // 19:00, so 25 taps reach the upper bound and the last 5 have no effect.
        for (int step = 0; step < 30; step++) {
            row.findViewById(R.id.pickupTimePlusImageView).performClick();
        }
        assertEquals("7:00 pm", time.getText().toString());
        assertEquals("19:00", order.getPickup_time_start_24());

        pickUp.findViewById(R.id.addPickUpImageButton).performClick();
        pickUp.findViewById(R.id.addLocationToFavoritesImageButton).performClick();
        // The calendar choice is stored as a boolean, while the favourite choice is stored as the
        // string "yes".
        assertTrue(app.isAddPickUpToCalendar());
        assertEquals("yes", app.getAddStoreToFavorite());
        pickUp.findViewById(R.id.completeOrderImageButton).performClick();
        // Completing starts OrderCreatedActivity, which Robolectric only records as the next
        // intent.
        assertEquals(OrderCreatedActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
    }
}
