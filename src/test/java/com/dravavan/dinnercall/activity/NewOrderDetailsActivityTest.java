/*
 * Tests the ticket screen for one order placed in @Before and opened from the orders list through
 * openTicket. The tests check the order details shown on the ticket. They also check an outgoing
 * call to the store and its hang-up, and an incoming call offered through a new intent. Further
 * tests cover map directions from a simulated fix, prices under a comma-decimal locale together
 * with the e-mail action, and the SMS text. Call state is read from Twilio's active connections
 * through lastCall, and the tests idle the main looper before checking the call button icon
 * because it changes asynchronously.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.ServerState;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.twilio.DinnerCallPhone;
import com.twilio.client.Connection;
import com.twilio.client.Twilio;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewOrderDetailsActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    private final GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
    /**
     * The order number returned by the backend. The ticket header and the SMS body must both show
     * it.
     */
    private String number;

    @Before
    public void orderADinner() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        // Places an order of two meals at store "101". Element 1 of the returned array is used as
        // the order number.
        number = ServerState.order(rule.backend, account, "101", 2, 1800, false)[1];
    }

    @Test
    public void theTicketShowsTheOrder() throws Exception {
        NewOrderDetailsActivity ticket = openTicket().get();

        assertEquals(number, text(ticket, R.id.orderNumberTextView));
        assertEquals("350 8th Ave, New York", text(ticket, R.id.storeAddressTextView));
        Calendar today = Calendar.getInstance();
        // The expected date is built with the same Service formatters, so the assertion holds on
        // any day.
        assertEquals(Service.formatDay(today.getTime()) + ", " + Service.formatDate(today.getTime()),
                text(ticket, R.id.orderDateTextView));
        ListView rows = ticket.findViewById(R.id.entryList);
        assertEquals(Arrays.asList("Roast chicken dinner"), Screens.texts(rows, R.id.titleTextView));
        assertEquals(Arrays.asList("2"), Screens.texts(rows, R.id.quantityTextView));
        assertEquals(Arrays.asList("$9.65"), Screens.texts(rows, R.id.priceTextView));
        assertEquals(View.GONE, ticket.findViewById(R.id.recipeTextView).getVisibility());
    }

    @Test
    public void withTheMicrophoneATapCallsTheStoreAndASecondHangsUp() throws Exception {
        // The microphone permission is granted before the ticket opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NewOrderDetailsActivity ticket = openTicket().get();
        ImageButton call = ticket.findViewById(R.id.callImageButton);

        call.performClick();
        // The call connects asynchronously, so the test waits until the newest connection is in
        // the CONNECTED state.
        BackendRule.idleUntil(() -> lastCall() != null && lastCall().getState() == Connection.State.CONNECTED);
        Map<String, String> dialled = new HashMap<String, String>();
        dialled.put("PhoneNumber", "2125550101");
        dialled.put("ExtensionNumber", "12");
        // The call carries the store's phone number and extension as parameters.
        assertEquals(dialled, lastCall().getParameters());
        shadowOf(Looper.getMainLooper()).idle();
        // getCreatedFromResId tells which drawable resource the button now shows. Here it is the
        // in-progress icon while the call is up.
        assertEquals(R.drawable.ic_in_progress_btn, shadowOf(call.getDrawable()).getCreatedFromResId());

        // A second tap ends the call. lastCall returns null once no connection is active, and the
        // icon goes back to the dial icon.
        call.performClick();
        BackendRule.idleUntil(() -> lastCall() == null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_dial_btn, shadowOf(call.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anIncomingCallIsOfferedAndAnswered() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<NewOrderDetailsActivity> controller = openTicket();
        // The test rings only once the phone reports that it can accept incoming calls. Ringing
        // earlier would reach no listener.
        BackendRule.idleUntil(() -> DinnerCallPhone.getInstance(app).canAcceptIncoming());

        // Exactly one listening device should be rung.
        assertEquals(1, Twilio.ringListeningDevices(Collections.singletonMap("From", "client:store")));
        Intent ringing = Screens.nextIntent();
        // The ringing intent is delivered to the open ticket between pause and resume, the way
        // Android hands a new intent to an existing activity.
        controller.pause().newIntent(ringing).resume();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.incoming_call_message), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BackendRule.idleUntil(() -> lastCall() != null && lastCall().getState() == Connection.State.CONNECTED);
        // The connection that gets connected must be the incoming one, and the same button then
        // hangs it up.
        assertTrue(lastCall().isIncoming());
        shadowOf(Looper.getMainLooper()).idle();
        ImageButton call = controller.get().findViewById(R.id.callImageButton);
        assertEquals(R.drawable.ic_in_progress_btn, shadowOf(call.getDrawable()).getCreatedFromResId());
        call.performClick();
        BackendRule.idleUntil(() -> lastCall() == null);
    }

    @Test
    public void directionsGoFromTheFixToTheStore() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Registers an activity for http VIEW intents, so the directions intent resolves to a maps
        // handler.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, links);
        NewOrderDetailsActivity ticket = openTicket().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.75);
        fix.setLongitude(-73.99);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        ticket.findViewById(R.id.directionToStoreImageButton).performClick();
        Intent map = Screens.nextIntent();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The source coordinates come from the simulated fix and the destination from the store.
        assertEquals("http://maps.google.com/maps?saddr=40.75,-73.99&daddr=40.747,-73.997", map.getDataString());
    }

    @Test
    public void withACommaDecimalLocaleThePricesShowAndTheTicketIsMailed() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale uses a comma as decimal separator. The price must still read $9.65,
        // and the finally block restores the old default for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            NewOrderDetailsActivity ticket = openTicket().get();
            ListView rows = ticket.findViewById(R.id.entryList);
            assertEquals(Arrays.asList("$9.65"), Screens.texts(rows, R.id.priceTextView));
            // The context-menu handler is called directly with a fake menu item, without opening
            // the menu.
            ticket.onContextItemSelected(new RoboMenuItem(R.id.sendViaEmail));
            assertEquals(SendEmailActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theTicketIsSharedBySms() throws Exception {
        NewOrderDetailsActivity ticket = openTicket().get();
        ticket.onContextItemSelected(new RoboMenuItem(R.id.sendViaSMS));

        Intent sms = Screens.nextIntent();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        // The SMS intent is aimed at the com.android.mms package.
        assertEquals("com.android.mms", sms.getPackage());
        // The body is built from the ticket's own date text and the order number, so only the
        // fixed wording is checked literally.
        assertEquals(String.format("Don\u2019t forget to pickup tonight\u2019s dinner!\n Pickup time: %s\n"
                        + " Location: Green Grocer 350 8th Ave, New York\n DinnerCall Order: #%s",
                text(ticket, R.id.orderDateTextView), number), sms.getStringExtra("sms_body"));
    }

    /**
     * Opens the orders list, clicks the first row and checks that the click targets
     * NewOrderDetailsActivity. It then builds the ticket from that intent and returns the
     * controller so a test can pause, resume or send new intents.
     */
    private ActivityController<NewOrderDetailsActivity> openTicket() throws Exception {
        ListView orders = Screens.orders(false).findViewById(R.id.entryList);
        orders.getAdapter().getView(0, null, orders).performClick();
        Intent intent = Screens.nextIntent();
        assertEquals(NewOrderDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewOrderDetailsActivity.class, intent).setup();
    }

    /**
     * @return the newest call that has not ended, or null
     */
    private static Connection lastCall() {
        List<Connection> calls = Twilio.getActiveConnections();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    private static String text(NewOrderDetailsActivity ticket, int id) {
        return ((TextView) ticket.findViewById(id)).getText().toString();
    }
}
