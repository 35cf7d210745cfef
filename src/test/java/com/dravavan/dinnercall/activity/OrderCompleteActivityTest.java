/*
 * Walks a signed-in user through the whole checkout in Robolectric and checks the confirmation
 * screen it ends on. The path is the pick-up time screen, then the order summary, then the payment
 * method list. Each Screens.next call picks up the activity that the click before it launched, so
 * the clicks must stay in this order. BackendRule supplies the fake backend, the sign-in and the
 * idle waits. Besides on-screen text, the test checks side effects: one calendar insert through
 * the shadow content resolver, a favourite store on the server, two share actions and the final
 * navigation intent.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.ServerState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderCompleteActivityTest {

    /**
     * JUnit applies this rule around each test; it provides signIn, the backend handle and the
     * idleUntil waits used below.
     */
    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void theConfirmationShowsThePaymentAndPickupAndSharesIt() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        // The card is added before the payment screen opens, so the method list has a card entry
        // to pick.
        ServerState.addCard(account, "Visa", "**** 4242");
        GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
        // The calendar permission is granted up front because the test later reads the first
        // calendar insert made for this order.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // The last argument reappears on the confirmation as "Quantity: 2".
        PickUpTimeActivity pickUp = Screens.pickUpTime("Roast chicken dinner", false, 2);
        // These two toggles are what the later checks on the calendar event and on the server's
        // favourites depend on.
        pickUp.findViewById(R.id.addPickUpImageButton).performClick();
        pickUp.findViewById(R.id.addLocationToFavoritesImageButton).performClick();
        pickUp.findViewById(R.id.completeOrderImageButton).performClick();
        Screens.next(OrderCreatedActivity.class).findViewById(R.id.payNowImageButton).performClick();
        SelectPaymentMethodActivity payment = Screens.next(SelectPaymentMethodActivity.class);
        // Cards load asynchronously, so the test waits on the app's flag before reading the
        // adapter.
        BackendRule.idleUntil(app::isCreditCardsFetched);
        ListView methods = payment.findViewById(R.id.entryList);
        // The row is built through the adapter and clicked directly, since no layout pass creates
        // list children; the confirmation's "Credit Card" line shows which kind of method position
        // 2 is.
        methods.getAdapter().getView(2, null, methods).performClick();
        payment.findViewById(R.id.payNowImageButton).performClick();
        OrderCompleteActivity confirmation = Screens.next(OrderCompleteActivity.class);

        assertEquals("$19.30", ((TextView) confirmation.findViewById(R.id.totalAmountTextView)).getText().toString());
        assertEquals(Arrays.asList("Credit Card", "$19.30"), texts(confirmation.findViewById(R.id.itemsListLayout)));
        // The expected pickup is today at 17:00, with no stepper taps made. Seconds and
        // milliseconds are left as they are, which is why DTSTART is compared in whole minutes
        // below.
        Calendar pickup = Calendar.getInstance();
        pickup.set(Calendar.HOUR_OF_DAY, 17);
        pickup.set(Calendar.MINUTE, 0);
        ListView suborders = confirmation.findViewById(R.id.entryList);
        // The Locale.US pattern gives weekday, month name, unpadded day and 12-hour time with an
        // AM/PM marker.
        assertEquals(Arrays.asList("Pick up " + new SimpleDateFormat("EEEE, MMMM d 'at' h:mm a", Locale.US).format(pickup.getTime()),
                "Roast chicken dinner"), Screens.texts(suborders, R.id.titleTextView, R.id.itemNameTextView));
        assertEquals(Arrays.asList("Quantity: 2 (feeds 4-8)"), Screens.texts(suborders, R.id.feedTextView));
        // A row shown again keeps one line per item of its meal.
        View meal = suborders.getAdapter().getView(1, null, suborders);
        LinearLayout items = meal.findViewById(R.id.itemsListLayout);
        int lines = items.getChildCount();
        assertTrue(lines > 0);
        suborders.getAdapter().getView(1, meal, suborders);
        assertEquals(lines, items.getChildCount());

        // Only the first insert statement is read, so the calendar event must be the first insert
        // the app makes through its content resolver.
        ShadowContentResolver.InsertStatement event = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        ContentValues values = event.getContentValues();
        assertEquals("Your Dinner is waiting for pickup.", values.getAsString(CalendarContract.Events.TITLE));
        assertEquals("350 8th Ave", values.getAsString(CalendarContract.Events.EVENT_LOCATION));
        // Dividing by 60000 turns both into minutes since the epoch, so 17:00:42 and 17:00:00 give
        // the same quotient.
        assertEquals(pickup.getTimeInMillis() / 60000, values.getAsLong(CalendarContract.Events.DTSTART) / 60000);
        // The store name comes from the favourites toggle tapped on the pick-up screen.
        assertEquals(Arrays.asList("Green Grocer"), ServerState.favourites(rule.backend, account));

        // The handler is called with a fake menu item instead of opening the real context menu.
        confirmation.onContextItemSelected(new RoboMenuItem(R.id.shareViaFacebook));
        // The share result is only seen through a log line under the ShareDialog tag, and it
        // arrives later, hence the wait.
        BackendRule.idleUntil(() -> !ShadowLog.getLogsForTag("ShareDialog").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("I just got a great deal"));
        confirmation.onContextItemSelected(new RoboMenuItem(R.id.shareViaTwitter));
        Intent tweet = Screens.nextIntent();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("I just got a great deal on tonight's family dinner through @DinnerCall!"));

        // The last button leaves the confirmation for the order list.
        confirmation.findViewById(R.id.viewOrdersImageButton).performClick();
        assertEquals(OrderListActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
    }

    /**
     * Flattens a two-level layout row by row, left to right. Every child of rows must be a
     * LinearLayout whose children are all TextViews, or a ClassCastException is thrown. For
     * example, one row holding a label and an amount yields ["Credit Card", "$19.30"], and no rows
     * yield an empty list.
     */
    private static List<String> texts(LinearLayout rows) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                texts.add(((TextView) row.getChildAt(j)).getText().toString());
            }
        }
        return texts;
    }
}
