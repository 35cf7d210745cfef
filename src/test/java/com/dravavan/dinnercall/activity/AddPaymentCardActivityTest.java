/*
 * Tests the add-card screen against the backend held by BackendRule, with an account signed in
 * before each test and Stripe set to refuse cards. The success path starts from payment settings.
 * It taps the list's last row, feeds the add-card screen a typed card and then a scanned one,
 * waits for that screen to finish, and brings settings back to the front until its list grows. The
 * refusal tests build the add-card screen on its own and check the error message, that the screen
 * stays open and that no card reaches the account. openAddCard leaves settings stopped, so backTo
 * must follow before settings is read again.
 */
package com.dravavan.dinnercall.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.stripe.android.Stripe;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import static com.dravavan.dinnercall.activity.PaymentSettingsActivityTest.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddPaymentCardActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    private Accounts.Account account;

    @Before
    public void signIn() {
        // Refusing is the default here, so a test that needs cards accepted switches it on itself.
        Stripe.setAcceptCards(false);
        account = rule.signIn("ann@example.com");
    }

    @Test
    public void typedAndScannedCardsReachTheServerAndShowInPaymentSettings() throws Exception {
        Stripe.setAcceptCards(true);
        ActivityController<PaymentSettingsActivity> settings = Robolectric.buildActivity(PaymentSettingsActivity.class).setup();
        // The list holds the saved cards followed by the add-card row, so with no cards its count
        // is 1 and each accepted card adds one.
        ListView cards = settings.get().findViewById(R.id.entryList);

        AddPaymentCardActivity typed = openAddCard(settings);
        typeCard(typed);
        BackendRule.idleUntil(typed::isFinishing);
        backTo(settings);
        // A count of 2 is one card plus the add-card row, and the new card sits at position 0,
        // above that row.
        BackendRule.idleUntil(() -> cards.getAdapter().getCount() == 2);
        String token = text(cards, 0, R.id.paymentCardNumberTextView);
        // The number is shown masked: four asterisks, a space and four word characters, so the
        // full typed number never appears.
        assertTrue(token.matches("\\*\\*\\*\\* \\w{4}"));
        assertEquals("Card", text(cards, 0, R.id.paymentCardBrandTextView));

        AddPaymentCardActivity scanned = openAddCard(settings);
        scanCard(scanned);
        BackendRule.idleUntil(scanned::isFinishing);
        backTo(settings);
        BackendRule.idleUntil(() -> cards.getAdapter().getCount() == 3);
        // Three rows are two cards plus the add row, and the server account holds both the typed
        // and the scanned card.
        assertEquals(2, account.getCards().size());
    }

    @Test
    public void cardRefusedByStripeIsNotAdded() throws Exception {
        AddPaymentCardActivity activity = Robolectric.buildActivity(AddPaymentCardActivity.class).setup().get();
        typeCard(activity);
        // A progress dialog shows while the card is checked, so once the latest alert is no longer
        // one, the refusal has been handled.
        BackendRule.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Please enter a valid card information", latestMessage());
        // The screen stays open so the card can be corrected.
        assertFalse(activity.isFinishing());
        assertTrue(account.getCards().isEmpty());
    }

    @Test
    public void scannedCardRefusedByStripeIsReported() throws Exception {
        AddPaymentCardActivity activity = Robolectric.buildActivity(AddPaymentCardActivity.class).setup().get();
        scanCard(activity);
        BackendRule.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Please enter a valid card information", latestMessage());
        assertFalse(activity.isFinishing());
    }

    /** Taps the add-card row, the last one, and opens the screen it starts. */
    private static AddPaymentCardActivity openAddCard(ActivityController<PaymentSettingsActivity> settings) {
        ListView cards = settings.get().findViewById(R.id.entryList);
        // getView with a null convertView builds a fresh row whose click listener starts the next
        // screen; under Robolectric that start is only recorded, so the intent is read from the
        // shadow.
        cards.getAdapter().getView(cards.getAdapter().getCount() - 1, null, cards).performClick();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        // Settings is paused and stopped as if covered by the new screen, so backTo can restart
        // and resume it.
        settings.pause().stop();
        // Building from the captured intent passes along any extras settings put in it.
        return Robolectric.buildActivity(AddPaymentCardActivity.class, next).setup().get();
    }

    private static void backTo(ActivityController<PaymentSettingsActivity> settings) {
        settings.restart().resume();
    }

    private static void scanCard(AddPaymentCardActivity activity) {
        activity.findViewById(R.id.scanCardImageButton).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // The scan button must launch the card scanner; its result is then played back instead of
        // running it.
        assertEquals("io.card.payment.CardIOActivity", scan.getComponent().getClassName());
        // The scanner returns a CreditCard under EXTRA_SCAN_RESULT, here with expiry month 5 of
        // 2030 and a CVV.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("5555555555554444", 5, 2030, "321", null, null)));
    }

    private static void typeCard(AddPaymentCardActivity activity) {
        ((EditText) activity.findViewById(R.id.cardNumberEditText)).setText("4242424242424242");
        ((EditText) activity.findViewById(R.id.expirationDateEditText)).setText("04/29");
        ((EditText) activity.findViewById(R.id.cvvEditText)).setText("123");
        // The link button submits the three typed fields together.
        activity.findViewById(R.id.linkCardImageButton).performClick();
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh view for the row and reads the text of one of its views.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
