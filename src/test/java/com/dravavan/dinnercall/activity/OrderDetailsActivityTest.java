/*
 * Seeds two orders on the fake backend and marks only the second one as picked up. It then opens
 * the list of picked orders and checks the detail screen for that order. The checks cover the
 * meal's name, address, feed range, price and a visible recipe text.
 */
package com.dravavan.dinnercall.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.ServerState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailsActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void aPickedOrderShowsItsMealsAndTheRecipeOfAMealToCook() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        // This order stays unpicked, so the picked list should hold only the next one, and row 0
        // below is that order.
        ServerState.order(rule.backend, account, "101", 1, 1800, false);
        // order returns a String array, and element 1 is what pickUp takes to mark that order
        // picked.
        String[] picked = ServerState.order(rule.backend, account, "102", 2, 1830, false);
        ServerState.pickUp(rule.backend, picked[1]);
        // Clicking a row of the picked list is expected to open OrderDetailsActivity, which
        // Screens.next then returns.
        ListView orders = Screens.orders(true).findViewById(R.id.entryList);
        orders.getAdapter().getView(0, null, orders).performClick();
        OrderDetailsActivity details = Screens.next(OrderDetailsActivity.class);

        ListView meals = details.findViewById(R.id.entryList);
        assertEquals(Arrays.asList("Salmon with asparagus"), Screens.texts(meals, R.id.itemNameTextView));
        assertEquals(Arrays.asList("350 8th Ave, New York"), Screens.texts(meals, R.id.itemAddressTextView));
        assertEquals(Arrays.asList("Feeds 2-3"), Screens.texts(meals, R.id.itemFeedTextView));
        assertEquals(Arrays.asList("$18.50"), Screens.texts(meals, R.id.itemPriceTextView));
        TextView recipe = details.findViewById(R.id.recipeTextView);
        // For a picked order the recipe view must be shown, not just filled in.
        assertEquals(View.VISIBLE, recipe.getVisibility());
        assertEquals("Heat the oven to 400F. Roast the salmon and the asparagus on one tray for 20 minutes.",
                recipe.getText().toString());
    }
}
