package com.lt.plugin.agreement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lt.plugin.PluginCall;
import com.lt.plugin.PluginHandler;
import com.lt.plugin.ResultCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Example, not a test: does the host app's part under Robolectric. With -Dmethod it calls that
 * method by name with -Ddata (JSON); without it, it calls showAgreementDialog as a host does at
 * launch. Then it prints what the window shows. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // setup() takes the activity to resumed, so a dialog can attach to its window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginCall call = new PluginCall(activity);
        Agreement agreement = new Agreement();
        String method = System.getProperty("method");
        if (method == null) {
            // Typed as the interface so the call goes through PluginHandler, as a host app makes
            // it.
            PluginHandler handler = agreement;
            handler.showAgreementDialog(call, agreed -> System.out.println("called back: " + agreed));
        } else {
            JSONObject data = new JSONObject(System.getProperty("data", "{}"));
            ResultCallback result = r -> System.out.println("result: " + r);
            // The name must match a public Agreement method taking exactly (JSONObject,
            // PluginCall, ResultCallback), or getMethod throws NoSuchMethodException.
            Agreement.class.getMethod(method, JSONObject.class, PluginCall.class, ResultCallback.class)
                    .invoke(agreement, data, call, result);
        }
        // Dialogs appear through posted work, so the main looper is idled before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) return;
        // Only sheets hold R.id.web; otherwise the consent text in R.id.content is printed.
        WebView web = dialog.findViewById(R.id.web);
        if (web != null) {
            System.out.println("sheet loaded: " + shadowOf(web).getLastLoadedUrl());
        } else {
            System.out.println("dialog shows: " + ((TextView) dialog.findViewById(R.id.content)).getText());
        }
    }
}
