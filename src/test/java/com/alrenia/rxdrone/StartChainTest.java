/*
 * Starts the app from its launcher intent and follows the first-start chain. FlashActivity shows
 * UserAgreementDialog, and the checks cover what agreeing, agreeing with the box unticked,
 * refusing, and following the agreement and policy links do to the activity, the dialogs and two
 * flags in the app's preferences. The second-start test writes both flags before launching, so the
 * dialog is skipped.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import com.Util.PreferencesHelper;
import com.alrenia.dialog.PdfDialog;
import com.alrenia.dialog.UserAgreementDialog;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first start with the agreement, the agreement and policy pages, and the second start. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    AppStart phone = new AppStart();
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // The preferences file that holds first_install and has_agreed_with_agreement, read back
        // after each step.
        prefs = PreferencesHelper.getSharedPreferences(RuntimeEnvironment.getApplication());
    }

    void startFromLauncher() throws Exception {
        // Uses the package manager's launch intent for the app's own package, so the start goes
        // through the launcher activity declared in the manifest.
        phone.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        phone.settle();
    }

    String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartAsksForAgreementAndAgreeingOpensMain() throws Exception {
        startFromLauncher();
        assertTrue(phone.current instanceof FlashActivity);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserAgreementDialog);
        String links = text(R.id.user_agreement_text);
        assertTrue(links.contains(phone.current.getString(R.string.user_agreement)));
        assertTrue(links.contains(phone.current.getString(R.string.privacy_policy)));

        phone.tap("agreement_checkbox");
        phone.tap("tv_agree");
        phone.settle();

        assertTrue(phone.current instanceof MainActivity);
        assertNotNull(phone.current.findViewById(R.id.startBtn));
        // Agreeing records the agreement and clears first_install, so the next start skips the
        // dialog.
        assertTrue(prefs.getBoolean("has_agreed_with_agreement", false));
        assertFalse(prefs.getBoolean("first_install", true));
    }

    @Test
    public void agreeingWithTheBoxUntickedIsRefused() throws Exception {
        startFromLauncher();
        phone.tap("tv_agree");
        phone.settle();

        // With the box unticked, tv_agree only shows read_policy. The dialog stays open on
        // FlashActivity and first_install is still true.
        assertEquals(phone.current.getString(R.string.read_policy), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.current instanceof FlashActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(prefs.getBoolean("first_install", true));
    }

    @Test
    public void refusingOpensMainWhereEveryJobAsksForTheAgreement() throws Exception {
        startFromLauncher();
        phone.tap("tv_refuse");
        phone.settle();

        // Refusing still opens the main screen and clears first_install, but stores the agreement
        // as false. Starting a job then shows read_policy and starts no activity.
        assertTrue(phone.current instanceof MainActivity);
        assertFalse(prefs.getBoolean("has_agreed_with_agreement", true));
        assertFalse(prefs.getBoolean("first_install", true));

        phone.tap("startBtn");
        assertEquals(phone.current.getString(R.string.read_policy), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(phone.current).getNextStartedActivity());
    }

    @Test
    public void agreementAndPolicyLinksOpenTheirPages() throws Exception {
        startFromLauncher();

        // The number after the colon picks which link in the agreement text is tapped: 1 for the
        // agreement, 2 for the policy.
        phone.tap("user_agreement_text:1");
        assertPage("user_agreement_en.html");
        phone.tap("exit_text");

        phone.tap("user_agreement_text:2");
        assertPage("user_policy_en.html");
        // Agreeing on the policy page records the agreement.
        phone.tap("sure_text");
        assertTrue(prefs.getBoolean("has_agreed_with_agreement", false));
        assertTrue(phone.current instanceof FlashActivity);
    }

    void assertPage(String asset) throws Exception {
        // The pages are shown in PdfDialog's web view as assets. The asset must exist, and its
        // first byte read must be above 0, so an empty file fails.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PdfDialog);
        WebView page = phone.top().findViewById(R.id.website_webview);
        assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());
        try (InputStream in = phone.current.getAssets().open(asset)) {
            assertTrue(in.read() > 0);
        }
    }

    @Test
    public void secondStartGoesStraightToMain() throws Exception {
        // commit writes synchronously, so both flags are stored before the launch reads them.
        prefs.edit().putBoolean("first_install", false).putBoolean("has_agreed_with_agreement", true).commit();
        startFromLauncher();

        assertTrue(phone.current instanceof MainActivity);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
