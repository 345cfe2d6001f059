/*
 * Robolectric tests that call the Agreement plug-in's methods with an empty or small JSON payload,
 * a PluginCall wrapping a set-up Activity, and a list that collects each result. Each test drains
 * the main looper so posted dialogs exist, then inspects ShadowDialog's shown dialogs, their views
 * by id and the WebView's last loaded URL. The cases cover the consent dialog and its two links,
 * refusal ending the process, the stored consent flag, sheet sizing and closing, and pages picked
 * by locale.
 */
package com.lt.plugin.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.lt.plugin.Callback;
import com.lt.plugin.PluginCall;
import com.lt.plugin.PluginHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    private final Agreement agreement = new Agreement();
    /**
     * Every result passed to the ResultCallbacks, in call order; tests index it to check the
     * first, second or third call.
     */
    private final List<JSONObject> results = new ArrayList<>();
    private PluginCall call;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        call = new PluginCall(activity);
    }

    /**
     * Drains queued main-looper work first, so that a dialog shown through posted tasks exists;
     * returns null if no dialog was shown.
     */
    private Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Valid only for a sheet dialog, whose R.id.web view is a WebView.
     */
    private String loadedUrl(Dialog sheet) {
        return shadowOf((WebView) sheet.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void agreementShowsOneConsentDialogAndAgreeReportsZero() throws Exception {
        // Called twice so the assertion below can check that a second call, made while the first
        // dialog is up, adds no second dialog.
        agreement.agreement(new JSONObject(), call, results::add);
        agreement.agreement(new JSONObject(), call, results::add);
        Dialog dialog = shownDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        TextView content = dialog.findViewById(R.id.content);
        assertTrue(content.getText().toString().startsWith("Thank you for using Agreement."));
        assertTrue(content.getText().toString().endsWith("start using Agreement."));

        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, results.get(0).getInt("code"));
        // In a fresh test an empty payload makes agreed report 1, so this 0 shows that the agree
        // click stored consent.
        agreement.agreed(new JSONObject(), call, results::add);
        assertEquals(0, results.get(1).getInt("code"));
    }

    @Test
    public void consentLinksOpenTheAgreementAndThePrivacySheets() {
        agreement.agreement(new JSONObject(), call, results::add);
        TextView content = shownDialog().findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first span opens the agreement sheet and the second opens the privacy sheet; each
        // click shows a new dialog, so shownDialog is called again.
        assertEquals(2, links.length);

        links[0].onClick(content);
        assertEquals("file:///android_asset/agreement.html", loadedUrl(shownDialog()));
        links[1].onClick(content);
        assertEquals("file:///android_asset/privacy.html", loadedUrl(shownDialog()));
    }

    @Test
    @SuppressWarnings("removal")
    public void refuseEndsTheProcess() {
        agreement.agreement(new JSONObject(), call, results::add);
        Dialog dialog = shownDialog();
        // System.exit must not stop the test JVM, so a temporary SecurityManager allows every
        // permission but throws on checkExit, putting the status into the message.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            dialog.findViewById(R.id.refuse).performClick();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Restored in finally so that later tests run under the previous manager, even if the
            // click throws something else.
            System.setSecurityManager(previous);
        }
        assertEquals("exit 0", exit);
        // Refusal exits without reporting any result first.
        assertTrue(results.isEmpty());
    }

    @Test
    public void hostLaunchDialogCallsBackTrue() {
        List<Boolean> answers = new ArrayList<>();
        // Typed as the interface to use the host's launch entry point, which answers with a
        // Boolean instead of a JSON result.
        PluginHandler handler = agreement;
        handler.showAgreementDialog(call, answers::add);
        shownDialog().findViewById(R.id.agree).performClick();
        assertEquals(List.of(true), answers);
    }

    @Test
    public void agreedStoresTheFlagAndReportsIt() throws Exception {
        agreement.agreed(new JSONObject(), call, results::add);
        agreement.agreed(new JSONObject("{\"agreed\":true}"), call, results::add);
        agreement.agreed(new JSONObject("{\"agreed\":false}"), call, results::add);
        // An empty payload and agreed:false both give code 1, while agreed:true gives 0; the
        // failing path's message is the empty string.
        assertEquals(1, results.get(0).getInt("code"));
        assertEquals(0, results.get(1).getInt("code"));
        assertEquals(1, results.get(2).getInt("code"));
        assertEquals("", results.get(2).getString("message"));
    }

    @Test
    public void eachOpenSheetFitsTheDisplayAndItsDoneClosesIt() {
        agreement.userAgreement(new JSONObject(), call, results::add);
        agreement.userPrivacy(new JSONObject(), call, results::add);
        Dialog privacy = shownDialog();
        // getShownDialogs keeps show order, so index 0 is the agreement sheet, while the latest
        // dialog is the privacy sheet.
        Dialog sheet = ShadowDialog.getShownDialogs().get(0);
        assertEquals("file:///android_asset/agreement.html", loadedUrl(sheet));

        Point size = new Point();
        sheet.getWindow().getWindowManager().getDefaultDisplay().getSize(size);
        // The window gets 85% of the display height, truncated, and the WebView gets that minus
        // 44dp rounded; for example, an 800px display at density 1.5 gives 680 and 680 - 66 = 614.
        int height = (int) (size.y * 0.85);
        float density = call.getResources().getDisplayMetrics().density;
        assertEquals(height, sheet.getWindow().getAttributes().height);
        assertEquals(height - Math.round(44 * density), sheet.findViewById(R.id.web).getLayoutParams().height);

        sheet.findViewById(R.id.done).performClick();
        assertFalse(sheet.isShowing());
        // Done closes only its own sheet and leaves the other one open.
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.done).performClick();
        assertFalse(privacy.isShowing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void userPrivacyLoadsTheSimplifiedChinesePage() {
        agreement.userPrivacy(new JSONObject(), call, results::add);
        assertEquals("file:///android_asset/privacy-zh.html", loadedUrl(shownDialog()));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void failedMainFrameLoadSwapsInTheBundledPage() {
        agreement.userAgreement(new JSONObject(), call, results::add);
        WebView web = shownDialog().findViewById(R.id.web);
        // Stands in for a failed main-frame load: an unreachable URL is loaded and the client's
        // onReceivedError is then called for that same URL, after which the bundled zh-tw
        // agreement page should replace it.
        web.loadUrl("https://agreement.invalid/");
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", "https://agreement.invalid/");
        assertEquals("file:///android_asset/agreement-zh-tw.html", shadowOf(web).getLastLoadedUrl());
    }
}
