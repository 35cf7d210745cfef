/*
 * Runs the module-choice screen against the in-memory backend of BackendRule. Opening the screen
 * queues RegistrationIntentService, whose push token must reach the server's account, and
 * downloads the favourite stores into GlobalVars and the user settings into the default
 * SharedPreferences. Only after both downloads does the test tap each module button and check the
 * screen it starts. Robolectric does not run queued services by itself, so the test starts that
 * service by hand.
 */
package com.dravavan.dinnercall.activity;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.dravavan.dinnercall.BackendRule;
import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.backend.Accounts;
import com.dravavan.dinnercall.backend.ServerState;
import com.dravavan.dinnercall.gcm.RegistrationIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static com.dravavan.dinnercall.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwitchModuleActivityTest {

    @Rule
    public BackendRule rule = new BackendRule();

    /**
     * The application is cast to GlobalVars because that is where the downloaded favourite stores
     * are read.
     */
    private final GlobalVars app = (GlobalVars) RuntimeEnvironment.getApplication();

    @Test
    public void openingSendsThePushTokenAndDownloadsStoresAndSettingsThenEachModuleOpens() throws Exception {
        final Accounts.Account account = rule.signIn("ana@example.com");
        // Company "2" is made a favourite before the screen opens, so the download has exactly one
        // known store to return.
        ServerState.addFavourite(rule.backend, account, "2");

        SwitchModuleActivity switchModule = Robolectric.buildActivity(SwitchModuleActivity.class).setup().get();
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Flags 0 and start id 1 stand in for the system's first start of the queued service.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);

        idleUntil(() -> account.getPushToken() != null);
        // A "first_name" key in the default preferences marks that the settings download has been
        // stored.
        idleUntil(() -> app.getFavoriteStores() != null
                && PreferenceManager.getDefaultSharedPreferences(app).contains("first_name"));
        assertEquals("2", app.getFavoriteStores().get(0).getId());

        switchModule.findViewById(R.id.dinnerMadeEasyImageButton).performClick();
        Intent main = shadowOf(switchModule).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Both extras must be true, telling MainActivity that the two downloads are already done.
        assertTrue(main.getBooleanExtra("is_favorite_stores_downloaded", false));
        assertTrue(main.getBooleanExtra("is_user_settings_downloaded", false));

        // A fresh screen is built for the second button.
        switchModule = Robolectric.buildActivity(SwitchModuleActivity.class).setup().get();
        switchModule.findViewById(R.id.trackFamilyDinnerImageButton).performClick();
        assertEquals(FamilyDinnerHomeActivity.class.getName(),
                shadowOf(switchModule).getNextStartedActivity().getComponent().getClassName());
    }
}
