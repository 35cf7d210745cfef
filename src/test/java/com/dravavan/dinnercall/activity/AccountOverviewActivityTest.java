/*
 * Robolectric tests of the account overview against the Backend. One checks the header, the
 * open-orders list and that history paging loads every page; the other checks that leaving the
 * screen while a history request is pending does not crash. Both page by scrolling the list and
 * idling the main looper until the adapter grows.
 */
package com.dravavan.dinnercall.activity;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.ServerState;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.fragment.AutoLoadHistoriesListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountOverviewActivityTest {

    /**
     * A new backend for each test, so accounts and histories never leak between tests.
     */
    @Rule
    public BackendRule rule = new BackendRule();

    @Test
    public void headerOpenOrdersAndHistoryPagedToTheEnd() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        // An open order, then two full pages of history with it: the order's line is the last, only
        // reached when paging goes on to the end.
        ServerState.order(rule.backend, account, "101", 2, 1800, false);
        // Twenty reloads plus the order give 21 history lines, loaded in pages of 10, 10 and 1.
        for (int i = 1; i <= 20; i++) {
            account.getHistories().add(new Accounts.History("Reload " + i, "reload", "Charged to Visa", i));
        }
        // Written after signIn, so these values replace its defaults; "42.5" must show as "$42.50"
        // below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("balance", "42.5").putString("reward", "3.75").putString("automatic_reload", "true").commit();

        AccountOverviewActivity activity = Robolectric.buildActivity(AccountOverviewActivity.class).setup().get();
        // The list fragment appears only after the first load returns, so the test waits for it.
        BackendRule.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.list_content) != null);
        AutoLoadHistoriesListFragment fragment =
                (AutoLoadHistoriesListFragment) activity.getFragmentManager().findFragmentById(R.id.list_content);
        ListView list = fragment.getListView();
        // Idles once more so the header and the first page are laid out before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ann@example.com", text(list, R.id.email));
        assertEquals("$42.50", text(list, R.id.accountBalanceTextView));
        assertEquals("$3.75", text(list, R.id.rewardValueTextView));
        assertEquals("Automatic reload is on", text(list, R.id.reloadDescription));
        ListView openOrders = list.findViewById(R.id.entryList);
        assertEquals(1, openOrders.getAdapter().getCount());
        View order = openOrders.getAdapter().getView(0, null, openOrders);
        assertEquals("Roast chicken dinner", ((TextView) order.findViewById(R.id.orderDescriptionTextView)).getText().toString());
        // The order's pickup is today, formatted the same way the screen formats it.
        assertEquals("Pickup: " + Service.formatDate(Calendar.getInstance().getTime()),
                ((TextView) order.findViewById(R.id.orderDateTextView)).getText().toString());

        // The list wraps its adapter to add the header and footer; the wrapped adapter holds only
        // history lines.
        ListAdapter histories = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(10, histories.getCount());
        BackendRule.idleUntil(() -> {
            // Scrolling one screen height at a time nears the end of the list and makes it ask for
            // the next page; the 500 ms let delayed work run.
            list.scrollListBy(list.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Done when all 21 lines are in and the list shows no footer.
            return histories.getCount() == 21 && list.getFooterViewsCount() == 0;
        });
        // Newest first: Reload 20 heads the list, and the order's line is at position 20, the
        // last.
        assertEquals("Reload 20", historyName(histories, list, 0));
        assertEquals("DinnerCall order", historyName(histories, list, 20));
    }

    @Test
    public void leavingWhileTheHistoryLoadsDoesNotCrash() throws Exception {
        Accounts.Account account = rule.signIn("ann@example.com");
        for (int i = 1; i <= 20; i++) {
            account.getHistories().add(new Accounts.History("Reload " + i, "reload", "Charged to Visa", i));
        }
        // Left before the first load has placed the list.
        List<Runnable> requests = new ArrayList<Runnable>();
        // Background tasks are held in requests instead of run, so the first load never finishes
        // before the pause.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        ActivityController<AccountOverviewActivity> screen =
                Robolectric.buildActivity(AccountOverviewActivity.class).setup().pause();
        // The executor is restored and the held load dropped, so resume must start a new load for
        // the fragment to appear.
        ShadowPausedAsyncTask.overrideExecutor(null);
        requests.clear();
        AccountOverviewActivity activity = screen.resume().get();
        BackendRule.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.list_content) != null);
        ListView list = ((AutoLoadHistoriesListFragment)
                activity.getFragmentManager().findFragmentById(R.id.list_content)).getListView();

        // Left while the request for the next page waits to run.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        // Requests are held again, and scrolling goes on until the next-page request is queued.
        BackendRule.idleUntil(() -> {
            list.scrollListBy(list.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !requests.isEmpty();
        });
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // The held requests run only after the pause, so their results reach a screen that is no
        // longer in front; the test passes if nothing throws.
        for (Runnable request : requests) {
            request.run();
        }
    }

    /**
     * Finds the view by id inside the given view and reads its text; a wrong id fails with a
     * NullPointerException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String historyName(ListAdapter histories, ListView list, int position) {
        return text(histories.getView(position, null, list), R.id.historyNameTextView);
    }
}
