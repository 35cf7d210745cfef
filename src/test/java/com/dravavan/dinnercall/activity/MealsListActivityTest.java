/*
 * Tests the meal list reached from the home button. Meals are grouped under "Today" and under a
 * caption for tomorrow's date. A second button switches to another set of meals. Tapping a row
 * opens ItemDetailsActivity, and once something is in the cart, the toolbar cart icon appears
 * after the list resumes and leads to PickUpTimeActivity. The second test holds back AsyncTask
 * work so it can control the order in which logo downloads finish, and checks that a recycled row
 * ends up with its own store's logo.
 */
package com.dravavan.dinnercall.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MealsListActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void mealsAreListedByDayAndATapOpensTheirDetails() throws Exception {
        rule.signIn("ann@example.com");
        Screens.openMain().findViewById(R.id.homeImageButton).performClick();
        // The list is built from the intent the main screen would have started. The controller is
        // kept so the list can be paused and resumed later.
        ActivityController<MealsListActivity> controller =
                Robolectric.buildActivity(MealsListActivity.class, Screens.nextIntent()).setup();
        MealsListActivity list = controller.get();
        ListView rows = list.findViewById(R.id.entryList);
        View cart = list.findViewById(R.id.toolbar).findViewById(R.id.rightIcon);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Formats tomorrow the same way the caption row is expected to be formatted, in the
        // default locale. The day of the month is zero padded, so the 5th prints as 05.
        String tomorrowCaption = new SimpleDateFormat("EEEE, MMMM dd").format(tomorrow.getTime());
        // Screens.texts collects header captions and meal names in row order, so the check covers
        // both grouping and order.
        assertEquals(Arrays.asList("Today", "Roast chicken dinner", "Chicken curry", tomorrowCaption, "Vegetable lasagna"),
                Screens.texts(rows, R.id.titleTextView, R.id.itemNameTextView));
        list.findViewById(R.id.rtcButtonTextView).performClick();
        assertEquals(Arrays.asList("Today", "Beef stir fry", tomorrowCaption, "Salmon with asparagus"),
                Screens.texts(rows, R.id.titleTextView, R.id.itemNameTextView));
        // The cart icon stays invisible while the cart is empty.
        assertEquals(View.INVISIBLE, cart.getVisibility());

        Screens.tapRow(rows, R.id.itemNameTextView, "Beef stir fry");
        ItemDetailsActivity details = Screens.next(ItemDetailsActivity.class);
        assertEquals("Beef stir fry", ((android.widget.TextView) details.findViewById(R.id.itemNameTextView)).getText().toString());
        // Adds one meal and leaves the details screen. Pausing and resuming the list makes it
        // check the cart again and show the icon.
        details.findViewById(R.id.firstButtonTextView).performClick();
        details.onBackPressed();

        controller.pause().resume();
        assertEquals(View.VISIBLE, cart.getVisibility());
        cart.performClick();
        assertEquals(PickUpTimeActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReusedRowShowsItsOwnStoreLogo() throws Exception {
        rule.signIn("ann@example.com");
        MainActivity main = Screens.openMain();
        List<Runnable> requests = new ArrayList<Runnable>();
        // AsyncTask jobs are collected in the list instead of being run, so the test decides when
        // each one runs.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        main.findViewById(R.id.homeImageButton).performClick();
        // The first job queued is the meal list request started by the home button. Running it
        // lets the list open with data.
        requests.remove(0).run();
        MealsListActivity list = Robolectric.buildActivity(MealsListActivity.class, Screens.nextIntent()).setup().get();
        ListView rows = list.findViewById(R.id.entryList);

        // The Green Grocer row is reused for Fresh Market while both logos download; Green
        // Grocer's ends last.
        View row = rows.getAdapter().getView(1, null, rows);
        rows.getAdapter().getView(2, row, rows);
        // Job indices depend on the order in which the adapter queues its logo downloads. The job
        // fourth from the end belongs to the first use of the row, and the one second from the end
        // to its reuse.
        Runnable greenGrocers = requests.get(requests.size() - 4);
        requests.get(requests.size() - 2).run();
        // The reuse's download finishes first and the stale one finishes last, which is the case a
        // recycled row has to survive.
        greenGrocers.run();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView logo = row.findViewById(R.id.storeImageView);
        // One pixel of the logo is compared with the colour expected for the store the row now
        // shows.
        assertEquals(0xFFEF6C00, ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(32, 24));
    }
}
