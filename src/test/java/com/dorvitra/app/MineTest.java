/*
 * Covers the Mine tab rows: the about page, four document pages, and revoking consent. openMineTab
 * stores consent first and then opens MainActivity on the Mine tab. clickRow clicks a row and
 * returns the intent it started, and the tests feed that intent to a newly built activity to check
 * the page it opens.
 */
package com.dorvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvitra.app.ui.about.AboutActivity;
import com.dorvitra.app.ui.consent.PrivacyConsentActivity;
import com.dorvitra.app.ui.doc.DocActivity;
import com.dorvitra.app.ui.main.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

    private MainActivity main;

    @Before
    public void openMineTab() {
        // Set before the activity starts, so each test begins from the agreed state that revoke
        // later clears.
        App.get().getConsentStore().setAgreed(true);
        main = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_mine);
        // Lets the tab's fragment transaction commit, so its rows exist for findViewById.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent clickRow(int rowId) {
        main.findViewById(rowId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aboutRowOpensTheAboutPage() {
        Intent intent = clickRow(R.id.row_about);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch the recorded intent, so the activity is built from it here
        // to check the title it shows.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(about.getString(R.string.mine_about),
                ((TextView) about.findViewById(R.id.tv_top_title)).getText().toString());
    }

    @Test
    public void eachDocumentRowOpensItsShippedFile() throws Exception {
        // The rows, file names and titles are parallel arrays matched by index i.
        int[] rows = {R.id.row_agreement, R.id.row_privacy, R.id.row_personal_list, R.id.row_third_party};
        String[] files = {DocActivity.DOC_AGREEMENT, DocActivity.DOC_PRIVACY, DocActivity.DOC_PERSONAL_LIST,
                DocActivity.DOC_THIRD_PARTY};
        int[] titles = {R.string.mine_agreement, R.string.mine_privacy, R.string.mine_personal_list,
                R.string.mine_third_party_list};
        for (int i = 0; i < rows.length; i++) {
            Intent intent = clickRow(rows[i]);
            assertEquals(DocActivity.class.getName(), intent.getComponent().getClassName());
            DocActivity doc = Robolectric.buildActivity(DocActivity.class, intent).setup().get();
            WebView web = doc.findViewById(R.id.web_doc);
            // Each document must load from the app's assets under docs/ with the matching file
            // name.
            assertEquals("file:///android_asset/docs/" + files[i], shadowOf(web).getLastLoadedUrl());
            assertEquals(doc.getString(titles[i]),
                    ((TextView) doc.findViewById(R.id.tv_top_title)).getText().toString());
            try (InputStream in = doc.getAssets().open("docs/" + files[i])) {
                // read() returns -1 for an empty file, so a value above 0 shows that the asset
                // exists and has content.
                assertTrue(in.read() > 0);
            }
        }
    }

    @Test
    public void revokingClearsConsentAndReturnsToTheConsentPage() {
        main.findViewById(R.id.row_revoke).performClick();
        // The revoke row asks for confirmation first, and only the positive button clears consent.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(App.get().getConsentStore().hasAgreed());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyConsentActivity.class.getName(), intent.getComponent().getClassName());
        // The flags are compared as a whole, so exactly these two must be set, giving the consent
        // page a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(main.isFinishing());

        PrivacyConsentActivity consent = Robolectric.buildActivity(PrivacyConsentActivity.class, intent).setup().get();
        // With consent cleared, the consent page stays open instead of forwarding to MainActivity.
        assertFalse(consent.isFinishing());
        assertNotNull(consent.findViewById(R.id.btn_agree));
    }
}
