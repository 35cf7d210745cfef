/*
 * Drives the payment settings screen against the fake backend in four tests. They cover choosing
 * and deleting a default card, automatic and manual reload, keeping the default across a reopened
 * screen, an unparseable delete reply and the guard that asks for a card before any reload.
 * Account state is read back by serialising the Account with Gson, so the checks depend on its
 * field names such as automatic_reload, reload_amount and reload_limit. Rows are always built
 * fresh through the adapter, so each row call reflects the adapter's current data.
 */
package com.dravavan.dinnercall.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.BackendServer;
import com.dravavan.dinnercall.backend.Settings;
import com.dravavan.dinnercall.model.UserCard;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentSettingsActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void cardsAreChosenAndDeletedAndTheAccountReloaded() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        Settings.addCard(account, "Visa", "**** 4242");
        Settings.addCard(account, "Amex", "**** 0005");
        // setup() takes the activity through create, start and resume, and the card fetch begins
        // from there.
        PaymentSettingsActivity activity = Robolectric.buildActivity(PaymentSettingsActivity.class).setup().get();
        ListView cards = activity.findViewById(R.id.entryList);
        // The adapter holds one entry more than there are cards: two cards give a count of 3.
        BackendRule.idleUntil(() -> cards.getAdapter().getCount() == 3);
        assertEquals("Visa", text(row(cards, 0), R.id.paymentCardBrandTextView));
        assertEquals("**** 4242", text(row(cards, 0), R.id.paymentCardNumberTextView));
        assertEquals("Amex", text(row(cards, 1), R.id.paymentCardBrandTextView));

        // Tapping a card's option layout makes it the default. The wait is on the adapter item's
        // flag, because the server round trip finishes later.
        row(cards, 1).findViewById(R.id.paymentOptionLayout).performClick();
        BackendRule.idleUntil(() -> ((UserCard) cards.getAdapter().getItem(1)).is_default());
        assertEquals(View.VISIBLE, row(cards, 1).findViewById(R.id.checkMarkImageView).getVisibility());
        // Row 0's edit button removes the first card, which drops the adapter from 3 entries to 2.
        row(cards, 0).findViewById(R.id.editImageButton).performClick();
        BackendRule.idleUntil(() -> cards.getAdapter().getCount() == 2);
        // The account's card list is read through Gson so the brand and is_default field names can
        // be checked.
        JsonArray held = new Gson().toJsonTree(account.getCards()).getAsJsonArray();
        assertEquals(1, held.size());
        assertEquals("Amex", held.get(0).getAsJsonObject().get("brand").getAsString());
        assertTrue(held.get(0).getAsJsonObject().get("is_default").getAsBoolean());

        // Automatic reload of $50 below $15: the balance is below it, so the account is reloaded at once.
        activity.findViewById(R.id.automaticReloadImageButton).performClick();
        // The reload amount and limit are picked by tapping preset views, which the profile checks
        // below read back as 50 and 15.
        activity.findViewById(R.id.secondReloadAmountTextView).performClick();
        activity.findViewById(R.id.secondReloadLimitTextView).performClick();
        activity.findViewById(R.id.confirmImageButton).performClick();
        BackendRule.idleUntil(() -> profile(account).get("automatic_reload").getAsBoolean());
        assertEquals(50, profile(account).get("reload_amount").getAsInt());
        assertEquals(15, profile(account).get("reload_limit").getAsInt());
        // The balance starts at 0, which is below the limit, so the $50 reload shows up as $50.00.
        BackendRule.idleUntil(() -> text(activity.getWindow().getDecorView(), R.id.accountBalanceTextView).equals("$50.00"));

        activity.findViewById(R.id.reloadNowImageButton).performClick();
        Dialog reload = ShadowDialog.getLatestDialog();
        // The third preset takes the balance from 50 to 150, so that preset adds 100.
        reload.findViewById(R.id.thirdReloadAmountTextView).performClick();
        reload.findViewById(R.id.confirmImageButton).performClick();
        BackendRule.idleUntil(() -> text(activity.getWindow().getDecorView(), R.id.accountBalanceTextView).equals("$150.00"));
        assertEquals(150, account.getBalance(), 0.001);
        assertEquals(7.5, account.getReward(), 0.001);

        // A second tap turns automatic reload off. The button's tag holds the drawable resource
        // id, and the wait also needs that tag to change to the unchecked icon.
        activity.findViewById(R.id.automaticReloadImageButton).performClick();
        BackendRule.idleUntil(() -> !profile(account).get("automatic_reload").getAsBoolean()
                && activity.findViewById(R.id.automaticReloadImageButton).getTag().equals(R.drawable.ic_unchecked_radio_button));
    }

    @Test
    public void aNewDefaultCardIsKeptWhenTheScreenIsOpenedAgain() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        Settings.addCard(account, "Visa", "**** 4242");
        Settings.addCard(account, "Amex", "**** 0005");
        Settings.addCard(account, "Discover", "**** 1117");
        // The controller is kept so this first screen can be paused, stopped and destroyed before
        // a second instance opens.
        ActivityController<PaymentSettingsActivity> first = Robolectric.buildActivity(PaymentSettingsActivity.class).setup();
        ListView cards = first.get().findViewById(R.id.entryList);
        // Three cards plus the extra entry give a count of 4.
        BackendRule.idleUntil(() -> cards.getAdapter().getCount() == 4);
        row(cards, 1).findViewById(R.id.paymentOptionLayout).performClick();
        BackendRule.idleUntil(() -> ((UserCard) cards.getAdapter().getItem(1)).is_default());
        first.pause().stop().destroy();

        PaymentSettingsActivity again = Robolectric.buildActivity(PaymentSettingsActivity.class).setup().get();
        ListView shown = again.findViewById(R.id.entryList);
        // No wait here, so the second instance must already show all four entries and the new
        // default when setup returns.
        assertEquals(4, shown.getAdapter().getCount());
        assertFalse(((UserCard) shown.getAdapter().getItem(0)).is_default());
        assertTrue(((UserCard) shown.getAdapter().getItem(1)).is_default());
    }

    @Test
    public void anUnreadableAnswerToADeleteIsReported() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        Settings.addCard(account, "Visa", "**** 4242");
        // The delete route now answers with status 200 but a body that cannot be parsed as JSON.
        rule.backend.server.route("POST", "delete_payment_method", request -> BackendServer.Reply.json(200, "<html>"));
        PaymentSettingsActivity activity = Robolectric.buildActivity(PaymentSettingsActivity.class).setup().get();
        ListView cards = activity.findViewById(R.id.entryList);
        BackendRule.idleUntil(() -> cards.getAdapter().getCount() == 2);

        row(cards, 0).findViewById(R.id.editImageButton).performClick();
        BackendRule.idleUntil(() -> "An error occurred, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed delete, the card row is still listed.
        assertEquals(2, cards.getAdapter().getCount());
    }

    @Test
    public void withoutACardReloadAsksForOneFirst() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        PaymentSettingsActivity activity = Robolectric.buildActivity(PaymentSettingsActivity.class).setup().get();
        // The latest dialog right after setup is the loading one, and its closing marks the end of
        // the initial fetch.
        Dialog loading = ShadowDialog.getLatestDialog();
        BackendRule.idleUntil(() -> !loading.isShowing());

        activity.findViewById(R.id.reloadNowImageButton).performClick();
        assertEquals("Please add a payment method first!", latestMessage());
        // The first alert is dismissed so that the second tap is checked on its own.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.findViewById(R.id.automaticReloadImageButton).performClick();
        assertEquals("Please add a payment method first!", latestMessage());
        // Neither guarded action may change the account: automatic reload stays off and the
        // balance stays 0.
        assertFalse(profile(account).get("automatic_reload").getAsBoolean());
        assertEquals(0, account.getBalance(), 0);
    }

    /**
     * Reads the message of the most recently shown AlertDialog. It fails with a
     * NullPointerException if no alert has been shown.
     */
    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Builds a JSON snapshot of the account keyed by its field names. It is called again inside
     * each idleUntil lambda so every poll sees fresh values.
     */
    static JsonObject profile(Accounts.Account account) {
        return new Gson().toJsonTree(account).getAsJsonObject();
    }

    /**
     * The null convertView makes the adapter inflate and bind a new row from the current item.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The view found by the id must be a TextView, or the cast fails.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
