/*
 * Tests the main screen for a signed-in account. The balance and reward tiles show the stored
 * funds, and the favourite-store strip is padded with placeholders to three tiles. The balance and
 * rewards tiles lead to their screens, through a dialog on the first tap. The home button lists
 * nearby meals or, without a zip code, asks for one. The location icon lists meals around a GPS
 * fix or warns that GPS is off. A favourite tile opens that store's meals. Backend data is set up
 * with ServerState before the screen is opened, because the screen reads it on creation.
 */
package com.dravavan.dinnercall.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void tilesShowTheStoredAmountsAndFavouritesPadToThreeSquares() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        // Sets the balance to 12.5 and the rewards to 3.25, which are expected to show with two
        // decimals as $12.50 and $3.25.
        ServerState.funds(account, 12.5, 3.25);
        // One order from store "104" gives the strip its single favourite.
        ServerState.order(rule.backend, account, "104", 1, 1800, true);
        MainActivity main = Screens.openMain();
        assertEquals("$12.50", text(main, R.id.accountBalanceValueTextView));
        assertEquals("$3.25", text(main, R.id.rewardValueTextView));

        HorizontalGridView strip = main.findViewById(R.id.gridView);
        // The strip's adapter is set asynchronously. Running the main looper for another 100 ms
        // lets the grid lay out its children before they are counted.
        BackendRule.idleUntil(() -> strip.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // There are three tiles: one favourite, shown without the plus sign, and two placeholder
        // tiles that show it.
        assertEquals(3, strip.getChildCount());
        assertEquals(View.INVISIBLE, strip.getChildAt(0).findViewById(R.id.plusTextView).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.plusTextView).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(2).findViewById(R.id.plusTextView).getVisibility());

        main.findViewById(R.id.balanceLayout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // On the first tap the dialog's positive button leads to PaymentSettingsActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(PaymentSettingsActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        // A second tap also leads to PaymentSettingsActivity, this time with no dialog button
        // pressed.
        main.findViewById(R.id.balanceLayout).performClick();
        assertEquals(PaymentSettingsActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());

        main.findViewById(R.id.rewardsLayout).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The rewards tile follows the same pattern. Its first tap shows an explanatory dialog,
        // and a later tap opens RewardActivity directly.
        assertEquals(main.getString(R.string.dinner_bucks_text_dialog), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(RewardActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        main.findViewById(R.id.rewardsLayout).performClick();
        assertEquals(RewardActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
    }

    @Test
    public void nearMyHomeListsTheMealsOfStoresWithinTheRadius() throws Exception {
        rule.signIn("ann@example.com");
        MainActivity main = Screens.openMain();
        main.findViewById(R.id.homeImageButton).performClick();

        // The home button starts MealsListActivity for the stored zip code.
        MealsListActivity list = Screens.next(MealsListActivity.class);
        assertEquals(Arrays.asList("Roast chicken dinner", "Chicken curry", "Vegetable lasagna"),
                Screens.texts((ListView) list.findViewById(R.id.entryList), R.id.itemNameTextView));
        // This button switches the list to a second set of meals from the same stores.
        list.findViewById(R.id.rtcButtonTextView).performClick();
        assertEquals(Arrays.asList("Beef stir fry", "Salmon with asparagus"),
                Screens.texts((ListView) list.findViewById(R.id.entryList), R.id.itemNameTextView));
    }

    @Test
    public void nearMyHomeWithoutAZipAsksToSetOneUp() throws Exception {
        rule.signIn("ann@example.com");
        // A zip code of "0" counts as no zip, so the home button shows the set-up alert instead of
        // a list.
        Service.saveDataInSharedPreferences("zip_code", "0", RuntimeEnvironment.getApplication());
        MainActivity main = Screens.openMain();
        main.findViewById(R.id.homeImageButton).performClick();

        assertEquals(main.getString(R.string.setting_up_zip_code),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Idling makes sure no delayed task starts a list after the alert.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void nearMeListsTheMealsAroundTheFix() throws Exception {
        rule.signIn("ann@example.com");
        // The permission and an enabled GPS provider are set before the screen is built, so the
        // activity can listen for location updates when it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Screens.openMain();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.70);
        fix.setLongitude(-73.93);
        // The fix is delivered after the screen exists, and idling runs the listener before the
        // location icon is tapped.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.gpsImageView).performClick();

        MealsListActivity list = Screens.next(MealsListActivity.class);
        // Only one meal is expected around this fix.
        assertEquals(Arrays.asList("Pot roast"),
                Screens.texts((ListView) list.findViewById(R.id.entryList), R.id.itemNameTextView));
    }

    @Test
    public void nearMeWithTheGpsOffShowsTheNoGpsAlert() throws Exception {
        rule.signIn("ann@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the provider disabled, tapping the location icon shows the no-GPS alert instead of
        // starting a list.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = Screens.openMain();
        main.findViewById(R.id.gpsImageView).performClick();

        assertEquals("Your GPS seems to be disabled, do you want to enable it?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aFavouriteStoreOpensItsMeals() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        ServerState.order(rule.backend, account, "101", 1, 1800, true);
        // The screen is built with is_user_settings_downloaded set to true. The controller is kept
        // so the test can pause and resume the screen later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("is_user_settings_downloaded", true)).setup();
        MainActivity main = screen.get();
        HorizontalGridView strip = main.findViewById(R.id.gridView);
        BackendRule.idleUntil(() -> strip.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Tapping the store image of the first tile opens that store's meals.
        strip.getChildAt(0).findViewById(R.id.storeImageImgView).performClick();

        MealsListActivity list = Screens.next(MealsListActivity.class);
        assertEquals(Arrays.asList("Roast chicken dinner", "Vegetable lasagna"),
                Screens.texts((ListView) list.findViewById(R.id.entryList), R.id.itemNameTextView));

        // Another favourite in its place is shown on the return to the screen.
        ServerState.clearFavourites(rule.backend, account);
        // The new order makes a different store the only favourite.
        ServerState.order(rule.backend, account, "104", 1, 1800, true);
        // Pausing and resuming the screen makes it fetch the favourites again. The test then waits
        // until the application's first favourite carries the id that follows from the new order.
        screen.pause().resume();
        BackendRule.idleUntil(() -> "2".equals(((GlobalVars) main.getApplication()).getFavoriteStores().get(0).getId()));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
