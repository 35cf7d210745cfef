/*
 * Test helpers that move through the app's screens in the order the app itself starts them, and
 * read rows out of list views. Each step clicks a control, then next waits for the intent the app
 * started, checks its class and builds that activity from the same intent, so extras reach the new
 * screen as they would on a device. The order helpers chain: payment calls pickUpTime, which calls
 * openMeal, which calls openMain. Started intents are taken from the application's queue, so one
 * call to next uses up one started screen.
 */
package com.dravavan.dinnercall.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Moves between the app's screens as the system would, and reads what lists show.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Opens the main screen as the module switch does once the user's settings are downloaded.
     */
    public static MainActivity openMain() {
        // The extra marks the settings as already downloaded, as the module switch leaves it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("is_user_settings_downloaded", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * From the main screen, searches the meals near the user's home and taps the meal.
     *
     * @param toCook true for a ready-to-cook meal
     */
    public static ItemDetailsActivity openMeal(String title, boolean toCook) throws Exception {
        // The main screen is not kept; only the intent it starts matters from here on.
        openMain().findViewById(R.id.homeImageButton).performClick();
        MealsListActivity list = next(MealsListActivity.class);
        if (toCook) {
            list.findViewById(R.id.rtcButtonTextView).performClick();
        }
        // The row is found by the meal title in its name view, so two meals with the same title
        // would open the first one.
        tapRow((ListView) list.findViewById(R.id.entryList), R.id.itemNameTextView, title);
        return next(ItemDetailsActivity.class);
    }

    /**
     * Chooses one or two of the meal (near the user's home) and completes the order.
     */
    public static PickUpTimeActivity pickUpTime(String title, boolean toCook, int quantity) throws Exception {
        ItemDetailsActivity details = openMeal(title, toCook);
        // Any quantity other than 1 picks the second button.
        details.findViewById(quantity == 1 ? R.id.firstButtonTextView : R.id.secondButtonTextView).performClick();
        details.findViewById(R.id.completeOrderImageButton).performClick();
        return next(PickUpTimeActivity.class);
    }

    /**
     * Orders one or two of the meal for its first pickup time and opens the payment screen.
     */
    public static SelectPaymentMethodActivity payment(String title, int quantity) throws Exception {
        // payment always takes the not-ready-to-cook list and accepts the pickup time the screen
        // offers first.
        pickUpTime(title, false, quantity).findViewById(R.id.completeOrderImageButton).performClick();
        next(OrderCreatedActivity.class).findViewById(R.id.payNowImageButton).performClick();
        return next(SelectPaymentMethodActivity.class);
    }

    /**
     * Opens the order list and shows the new or the picked orders.
     */
    public static OrderListActivity orders(boolean picked) throws Exception {
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ListView rows = orders.findViewById(R.id.entryList);
        // The list is filled asynchronously; the wait ends only once an adapter with at least one
        // row is set.
        BackendRule.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        if (picked) {
            // The new-orders adapter is kept so the second wait can tell when the picked orders
            // have replaced it.
            ListAdapter newOrders = rows.getAdapter();
            Spinner spinner = orders.findViewById(R.id.spinner);
            // The listener is called directly with position 1, which skips the Spinner's own
            // selection handling.
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
            BackendRule.idleUntil(() -> rows.getAdapter() != newOrders && rows.getAdapter().getCount() > 0);
        }
        return orders;
    }

    /**
     * Taps the row whose view with that id shows the text.
     */
    public static void tapRow(ListView list, int id, String text) {
        // Every row view is built anew from the adapter, so the row matched is the first one whose
        // view shows the exact text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView view = row.findViewById(id);
            if (view != null && view.getText().toString().equals(text)) {
                // performItemClick passes the row, its position and the adapter's id, so the
                // list's item click listener runs as it would for a tap.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Failing loudly here names the missing text instead of letting a later step fail on a
        // wrong screen.
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Waits until the app starts a screen, checks that it is the given one, and opens it.
     */
    public static <T extends Activity> T next(Class<T> screen) throws Exception {
        // An intent without a component, such as an implicit one, makes this line throw rather
        // than fail the assertion.
        Intent intent = nextIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Waits until the app starts an activity.
     *
     * @return its intent, taken from the started ones
     */
    public static Intent nextIntent() throws Exception {
        // Peeking leaves the intent in the queue while waiting; the following line then takes it
        // out.
        BackendRule.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * @param ids the text views to read, the first one a row has
     * @return the text of each row of the list that has one of those views, in order
     */
    public static List<String> texts(ListView list, int... ids) {
        // Rows that show none of the ids are skipped, so the result can be shorter than the
        // adapter's count.
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The ids are tried in the order given and only the first one found in a row is read;
            // for ids (a, b), a row showing both adds a's text only.
            for (int id : ids) {
                TextView text = row.findViewById(id);
                if (text != null) {
                    texts.add(text.getText().toString());
                    break;
                }
            }
        }
        return texts;
    }
}
