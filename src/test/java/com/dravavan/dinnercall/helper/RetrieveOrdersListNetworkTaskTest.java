/*
 * Checks that a notification link whose $deeplink_path is "order/<id>" makes the splash screen
 * open NewOrderDetailsActivity for that order. Two paid orders exist, so the ticket has to be
 * found by id rather than by being the only order.
 */
package com.dravavan.dinnercall.helper;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.NewOrderDetailsActivity;
import com.dravavan.dinnercall.activity.Screens;
import com.dravavan.dinnercall.activity.SplashScreenActivity;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.ServerState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RetrieveOrdersListNetworkTaskTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void anOrderNotificationReopensThatOrdersTicket() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        // A second, earlier order makes it possible to tell a wrong pick from the right one.
        ServerState.order(rule.backend, account, "104", 1, 1900, false);
        String[] order = ServerState.order(rule.backend, account, "101", 2, 1800, false);
        // appendQueryParameter percent-encodes the name and value; an id "7" would give
        // ?%24deeplink_path=order%2F7.
        String link = Uri.parse("https://link.example/").buildUpon()
                .appendQueryParameter("$deeplink_path", "order/" + order[0]).build().toString();

        Intent notification = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra("branch", link);
        Robolectric.buildActivity(SplashScreenActivity.class, notification).setup();
        NewOrderDetailsActivity ticket = Screens.next(NewOrderDetailsActivity.class);
        // The ticket shows the pickup number (order[1]), not the id that the link carried.
        assertEquals(order[1], ((TextView) ticket.findViewById(R.id.orderNumberTextView)).getText().toString());
    }
}
