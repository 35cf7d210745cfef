/*
 * Checks the order summary reached straight from the pick-up time screen: its rows, its total, the
 * pay button's intent and the start-over dialog. Robolectric only records the intents started here
 * and does not switch screens. That is why the same summary instance can be used for the pay step
 * and then for the start-over step.
 */
package com.dravavan.dinnercall.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrderCreatedActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void theSummaryListsThePickupAndTotalThenPaysOrStartsOver() throws Exception {
        rule.signIn("ann@example.com");
        GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();
        // Neither the calendar toggle nor the favourites toggle is touched, so the order goes
        // straight to the summary.
        Screens.pickUpTime("Roast chicken dinner", false, 2).findViewById(R.id.completeOrderImageButton).performClick();
        OrderCreatedActivity summary = Screens.next(OrderCreatedActivity.class);

        ListView rows = summary.findViewById(R.id.entryList);
        // Screens.texts collects both view ids across all rows in row order: the header title,
        // then the meal's name and its pickup line.
        assertEquals(Arrays.asList("Your order", "Roast chicken dinner", "Pick up Today at 5:00pm"),
                Screens.texts(rows, R.id.titleTextView, R.id.itemNameTextView));
        assertEquals("$19.30", ((TextView) summary.findViewById(R.id.totalAmountTextView)).getText().toString());

        summary.findViewById(R.id.payNowImageButton).performClick();
        Intent payment = Screens.nextIntent();
        assertEquals(SelectPaymentMethodActivity.class.getName(), payment.getComponent().getClassName());
        // The total travels as a double extra, and the 0.005 delta accepts anything from 19.295 to
        // 19.305.
        assertEquals(19.30, payment.getDoubleExtra("total_amount", 0), 0.005);

        summary.findViewById(R.id.cancelStartOverImageButton).performClick();
        AlertDialog startOver = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming start-over must do three things: start the main screen, empty the cart held
        // in GlobalVars and finish the summary.
        startOver.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        assertTrue(app.getProducts().isEmpty());
        assertTrue(summary.isFinishing());
    }
}
