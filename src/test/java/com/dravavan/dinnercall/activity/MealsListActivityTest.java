package com.dravavan.dinnercall.activity;

import android.view.View;
import android.widget.ListView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MealsListActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void mealsAreListedByDayAndATapOpensTheirDetails() throws Exception {
        rule.signIn("ann@example.com");
        Screens.openMain().findViewById(R.id.homeImageButton).performClick();
        ActivityController<MealsListActivity> controller =
                Robolectric.buildActivity(MealsListActivity.class, Screens.nextIntent()).setup();
        MealsListActivity list = controller.get();
        ListView rows = list.findViewById(R.id.entryList);
        View cart = list.findViewById(R.id.toolbar).findViewById(R.id.rightIcon);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrowCaption = new SimpleDateFormat("EEEE, MMMM dd").format(tomorrow.getTime());
        assertEquals(Arrays.asList("Today", "Roast chicken dinner", "Chicken curry", tomorrowCaption, "Vegetable lasagna"),
                Screens.texts(rows, R.id.titleTextView, R.id.itemNameTextView));
        list.findViewById(R.id.rtcButtonTextView).performClick();
        assertEquals(Arrays.asList("Today", "Beef stir fry", tomorrowCaption, "Salmon with asparagus"),
                Screens.texts(rows, R.id.titleTextView, R.id.itemNameTextView));
        assertEquals(View.INVISIBLE, cart.getVisibility());

        Screens.tapRow(rows, R.id.itemNameTextView, "Beef stir fry");
        ItemDetailsActivity details = Screens.next(ItemDetailsActivity.class);
        assertEquals("Beef stir fry", ((android.widget.TextView) details.findViewById(R.id.itemNameTextView)).getText().toString());
        details.findViewById(R.id.firstButtonTextView).performClick();
        details.onBackPressed();

        controller.pause().resume();
        assertEquals(View.VISIBLE, cart.getVisibility());
        cart.performClick();
        assertEquals(PickUpTimeActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
    }
}
