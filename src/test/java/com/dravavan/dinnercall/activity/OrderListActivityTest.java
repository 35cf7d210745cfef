/*
 * Sets up one new order and one picked order for the same account, then drives the order list
 * screen. The list starts on new orders, and the spinner switches it to picked ones and back. A
 * row click launches a different detail activity depending on which list is shown:
 * NewOrderDetailsActivity for new orders, OrderDetailsActivity for picked ones.
 */
package com.dravavan.dinnercall.activity;

import android.widget.ListView;
import android.widget.Spinner;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.ServerState;
import com.dravavan.dinnercall.helper.Service;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OrderListActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void theSpinnerSwitchesBetweenNewAndPickedOrdersAndARowOpensItsOrder() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        ServerState.order(rule.backend, account, "101", 2, 1800, false);
        // Only this second order is marked picked, so each list should hold exactly one row.
        String[] picked = ServerState.order(rule.backend, account, "105", 1, 1730, false);
        ServerState.pickUp(rule.backend, picked[1]);

        OrderListActivity orders = Screens.orders(false);
        ListView rows = orders.findViewById(R.id.entryList);
        assertEquals(Arrays.asList("Roast chicken dinner"), Screens.texts(rows, R.id.orderDescriptionTextView));
        // The expected date is built with the app's own Service.formatDate, so the check follows
        // whatever format the app uses for today's date.
        assertEquals(Arrays.asList("Pickup: " + Service.formatDate(Calendar.getInstance().getTime())),
                Screens.texts(rows, R.id.orderDateTextView));
        rows.getAdapter().getView(0, null, rows).performClick();
        assertEquals(NewOrderDetailsActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());

        Spinner spinner = orders.findViewById(R.id.spinner);
        // The listener is called directly with position 1, which selects the picked orders. These
        // rows load asynchronously, so the test polls the list until it shows the picked meal.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        BackendRule.idleUntil(() -> Screens.texts(rows, R.id.orderDescriptionTextView).equals(Arrays.asList("Beef stir fry")));
        rows.getAdapter().getView(0, null, rows).performClick();
        assertEquals(OrderDetailsActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        // Going back to position 0 is asserted without a wait, so the new order must already be
        // listed when the listener returns.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        assertEquals(Arrays.asList("Roast chicken dinner"), Screens.texts(rows, R.id.orderDescriptionTextView));
    }
}
