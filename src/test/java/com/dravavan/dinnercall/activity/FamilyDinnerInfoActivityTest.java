package com.dravavan.dinnercall.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.dravavan.dinnercall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FamilyDinnerInfoActivityTest {

    @Test
    public void thePageShowsItsTextsAndTheSignUpLinkOpensABrowser() {
        // The component and its filter for http VIEW intents go into the shadow package manager,
        // so the sign-up intent resolves to a matching activity in this test environment.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);

        // setup() runs create, start, resume and the first layout, so the views can be found and
        // are visible.
        FamilyDinnerInfoActivity info = Robolectric.buildActivity(FamilyDinnerInfoActivity.class).setup().get();
        for (int id : new int[]{R.id.firstTextView, R.id.secondTextView, R.id.thirdTextView, R.id.fourthTextView,
                R.id.fifthTextView, R.id.sixthTextView, R.id.seventhTextView, R.id.eighthTextView, R.id.signUpTextView}) {
            TextView text = info.findViewById(id);
            // isShown is true only when this view and all of its parents are visible, so a hidden
            // container also fails the check.
            assertTrue(text.isShown());
            assertTrue(text.getText().length() > 0);
        }

        info.findViewById(R.id.signUpImageButton).performClick();
        // getNextStartedActivity returns the intent handed to startActivity without launching
        // anything, so the action and data can be read directly.
        Intent signUp = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals("http://mealsignup.example/", signUp.getDataString());
    }
}
