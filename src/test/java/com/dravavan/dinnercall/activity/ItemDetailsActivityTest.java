/*
 * Tests the meal details screen, opened through Screens.openMeal for a signed-in account. The
 * first test checks the picture pager and its indicator, the fixed text fields and the ingredient
 * table. It then checks how the quantity buttons and the quantity dialog change the cart that
 * GlobalVars holds, and that completing the order opens PickUpTimeActivity. The second test checks
 * that a quantity above the remaining stock, or no quantity at all, adds nothing and opens
 * nothing. The helpers at the end read a label, one pixel of a picture and the ingredient rows.
 */
package com.dravavan.dinnercall.activity;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailsActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * The application object holds the cart as getProducts(), so the tests read the chosen
     * quantities from it instead of from the views.
     */
    private final GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();

    @Test
    public void detailsShowTheMealAndTheChosenQuantityGoesInTheCart() throws Exception {
        rule.signIn("ann@example.com");
        ItemDetailsActivity details = Screens.openMeal("Roast chicken dinner", false);

        ViewPager pictures = details.findViewById(R.id.picturesViewPager);
        assertEquals(2, pictures.getAdapter().getCount());
        // Pictures load asynchronously, so the test waits until both pager children exist and each
        // has a drawable before sampling them.
        BackendRule.idleUntil(() -> pictures.getChildCount() == 2 && ((ImageView) pictures.getChildAt(0)).getDrawable() != null
                && ((ImageView) pictures.getChildAt(1)).getDrawable() != null);
        // The test asks only that one of the two pictures has the expected colour. It checks
        // membership, so the order of the pager's children does not matter.
        assertTrue(Arrays.asList(colour(pictures.getChildAt(0)), colour(pictures.getChildAt(1))).contains(0xFFC68E17));
        assertTrue(((CirclePageIndicator) details.findViewById(R.id.picturesIndicator)).isShown());
        assertEquals("Roast chicken dinner", text(details, R.id.itemNameTextView));
        assertEquals("2-4", text(details, R.id.itemServesTextView));
        assertEquals("$9.65", text(details, R.id.itemPriceTextView));
        assertEquals("3 pm", text(details, R.id.itemCutOffTimeTextView));
        assertEquals("5", text(details, R.id.itemRemainingTextView));
        assertEquals("350 8th Ave, New York, 10001", text(details, R.id.storeAddressTextView));
        assertEquals(Arrays.asList("Roast chicken:", "2 lbs", "Mashed potatoes:", "1 lb"), ingredients(details));

        // After the first button the quantity is 1, and after the second it is 2.
        details.findViewById(R.id.firstButtonTextView).performClick();
        assertEquals(1, app.getProducts().get(0).getQuantity());
        details.findViewById(R.id.secondButtonTextView).performClick();
        assertEquals(2, app.getProducts().get(0).getQuantity());
        details.findViewById(R.id.evenMoreButtonTextView).performClick();
        Dialog howMany = ShadowDialog.getLatestDialog();
        ((EditText) howMany.findViewById(R.id.qtyEditText)).setText("5");
        howMany.findViewById(R.id.confirmEvenMoreButton).performClick();
        // Choosing 5 in the dialog leaves a single cart entry whose quantity becomes 5, rather
        // than adding a second entry.
        assertEquals(1, app.getProducts().size());
        assertEquals(5, app.getProducts().get(0).getQuantity());
        // The serving range 2-4 shown above, times the quantity 5, gives 10-20.
        assertEquals("Feeds 10-20", text(details, R.id.totalFeedTextView));

        details.findViewById(R.id.completeOrderImageButton).performClick();
        assertEquals(PickUpTimeActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
    }

    @Test
    public void aNumberAboveTheStockOrNoneIsRefused() throws Exception {
        rule.signIn("ann@example.com");
        ItemDetailsActivity details = Screens.openMeal("Roast chicken dinner", false);

        details.findViewById(R.id.evenMoreButtonTextView).performClick();
        Dialog howMany = ShadowDialog.getLatestDialog();
        EditText quantity = howMany.findViewById(R.id.qtyEditText);
        // The stock shown is 5, so typing 6 is rejected by the field itself and the text stays
        // empty.
        quantity.setText("6");
        assertEquals("", quantity.getText().toString());
        // Confirming with an empty field keeps the dialog open and puts nothing in the cart.
        howMany.findViewById(R.id.confirmEvenMoreButton).performClick();
        assertTrue(howMany.isShowing());
        assertTrue(app.getProducts().isEmpty());

        howMany.findViewById(R.id.cancelEvenMoreButton).performClick();
        // With no quantity chosen, completing the order shows an alert instead of moving on.
        details.findViewById(R.id.completeOrderImageButton).performClick();
        assertEquals("Please select how many meals you want to order.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The check is made on the application shadow, so any activity start from the app would be
        // seen, not only one from this screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Samples one pixel at (48, 48). The casts assume the pager child is an ImageView that holds a
     * BitmapDrawable, and any other type throws ClassCastException.
     */
    private static int colour(View picture) {
        return ((BitmapDrawable) ((ImageView) picture).getDrawable()).getBitmap().getPixel(48, 48);
    }

    private static String text(ItemDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * Walks the direct children of the ingredient layout and skips any child that is not a
     * LinearLayout. From each row it takes the first two TextViews, so the result is a flat list
     * of label and amount pairs in screen order.
     */
    private static List<String> ingredients(ItemDetailsActivity details) {
        List<String> texts = new ArrayList<String>();
        LinearLayout table = details.findViewById(R.id.itemListLayout);
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) table.getChildAt(i);
                texts.add(((TextView) row.getChildAt(0)).getText().toString());
                texts.add(((TextView) row.getChildAt(1)).getText().toString());
            }
        }
        return texts;
    }
}
