/*
 * Pays for an order of two meals on the payment screen, once with balance and DinnerBucks together
 * and once after the server refuses a payment. Both tests fund the account on the server, reach
 * the screen through Screens.payment, and wait until the app has fetched the cards before tapping
 * rows. Row taps click the row views directly and the tests read the totals from text views.
 */
package com.dravavan.dinnercall.activity;

import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.ServerState;
import com.dravavan.dinnercall.helper.Service;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectPaymentMethodActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * The application is cast so the tests can wait on its card-fetch flag and read the
     * failed-order id it keeps.
     */
    private final GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();

    @Test
    public void balanceAndDinnerBucksCoverTheTotalAndTheServerTakesThem() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        // The balance of 5.95 and the reward of 29.59 are set so that neither alone covers the
        // $19.30 total.
        ServerState.funds(account, 5.95, 29.59);
        ServerState.addCard(account, "Visa", "**** 4242");
        SelectPaymentMethodActivity payment = Screens.payment("Roast chicken dinner", 2);
        BackendRule.idleUntil(app::isCreditCardsFetched);
        assertEquals("$19.30", text(payment, R.id.totalAmountTextView));

        tapRow(payment, 1);
        // After the first row is chosen, $19.30 minus 5.95 leaves $13.35 owed, so paying stays
        // disabled.
        assertEquals("$13.35", text(payment, R.id.remainderValueTextView));
        assertFalse(payment.findViewById(R.id.payNowImageButton).isEnabled());
        // The second row's DinnerBucks then cover the remaining $13.35, which enables paying.
        tapRow(payment, 0);
        assertEquals("$5.95", text(payment, R.id.accountBalanceValueTextView));
        assertEquals("$13.35", text(payment, R.id.dinnerBucksValueTextView));
        assertTrue(payment.findViewById(R.id.payNowImageButton).isEnabled());

        payment.findViewById(R.id.payNowImageButton).performClick();
        Screens.next(OrderCompleteActivity.class);
        assertEquals(0, account.getBalance(), 0.001);
        // The server took 13.35 of the 29.59 reward, leaving 16.24, and all of the 5.95 balance.
        assertEquals(16.24, account.getReward(), 0.001);
    }

    @Test
    public void aRefusedPaymentShowsWhyAndIsPaidAgainWithACard() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        ServerState.funds(account, 5, 0);
        // The stored balance of 25.0 exceeds the total while the server holds only 5, so the
        // screen can accept a payment the server then refuses.
        Service.saveDataInSharedPreferences("balance", "25.0", app);
        ServerState.addCard(account, "Visa", "**** 4242");
        SelectPaymentMethodActivity payment = Screens.payment("Roast chicken dinner", 2);
        BackendRule.idleUntil(app::isCreditCardsFetched);

        // Row 3 starts the add-card screen; nextIntent takes that intent so it doesn't disturb the
        // later wait for OrderCompleteActivity.
        tapRow(payment, 3);
        assertEquals(AddPaymentCardActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        tapRow(payment, 1);
        payment.findViewById(R.id.payNowImageButton).performClick();
        // A non-empty failed-order id marks that the server refused the payment.
        BackendRule.idleUntil(() -> !app.getFailedOrderId().equals(""));
        assertEquals("Your DinnerBucks and balance don't cover this order. Please choose another way to pay.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused payment left the balance unchanged.
        assertEquals(5, account.getBalance(), 0.001);

        // Row 1 is tapped again to undo the earlier choice before row 2 is chosen.
        tapRow(payment, 1);
        tapRow(payment, 2);
        payment.findViewById(R.id.payNowImageButton).performClick();
        OrderCompleteActivity confirmation = Screens.next(OrderCompleteActivity.class);
        // A successful payment clears the failed-order id, and the balance of 5 stays untouched.
        assertEquals("", app.getFailedOrderId());
        assertEquals(5, account.getBalance(), 0.001);
        assertEquals("$19.30", text(confirmation, R.id.totalAmountTextView));
    }

    private static void tapRow(SelectPaymentMethodActivity payment, int position) {
        ListView rows = payment.findViewById(R.id.entryList);
        rows.getAdapter().getView(position, null, rows).performClick();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
