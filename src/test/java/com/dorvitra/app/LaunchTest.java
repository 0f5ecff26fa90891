/*
 * Drives the privacy consent screen under Robolectric. Agreeing must start MainActivity, finish
 * the screen and store consent, so a later launch goes straight to main. Disagreeing must show a
 * toast and finish without storing anything.
 */
package com.dorvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvitra.app.ui.consent.PrivacyConsentActivity;
import com.dorvitra.app.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void agreeOpensMainAndIsRemembered() {
        PrivacyConsentActivity first = Robolectric.setupActivity(PrivacyConsentActivity.class);
        assertNotNull(first.findViewById(R.id.btn_agree));
        first.findViewById(R.id.btn_agree).performClick();

        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());
        assertTrue(App.get().getConsentStore().hasAgreed());

        // After consent is stored, a fresh launch must forward to MainActivity and finish at once,
        // with no click.
        PrivacyConsentActivity again = Robolectric.setupActivity(PrivacyConsentActivity.class);
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void disagreeToastsAndFinishes() {
        PrivacyConsentActivity activity = Robolectric.setupActivity(PrivacyConsentActivity.class);
        activity.findViewById(R.id.btn_disagree).performClick();

        // Robolectric gives each test a fresh application and preferences, so consent starts false
        // here and must stay false.
        assertEquals(activity.getString(R.string.consent_disagree_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(App.get().getConsentStore().hasAgreed());
    }
}
