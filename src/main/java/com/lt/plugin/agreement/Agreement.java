/*
 * Runs the app's consent flow as a plugin handler. agreement shows a dialog that cannot be
 * cancelled; its HTML text has its links rewritten so each opens either the user agreement or the
 * privacy policy in an in-app WebView bottom sheet. Accepting stores consent through
 * AgreementStore and reports code 0, while refusing ends the process. userAgreement and
 * userPrivacy open those sheets directly, and agreed optionally writes and then reports the stored
 * flag. Each document loads from a string resource URL, falling back to a bundled asset chosen by
 * locale, and any main-page load error swaps in that bundled asset.
 */
package com.lt.plugin.agreement;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lt.plugin.AgreementStore;
import com.lt.plugin.Callback;
import com.lt.plugin.DensityUtil;
import com.lt.plugin.PluginCall;
import com.lt.plugin.PluginHandler;
import com.lt.plugin.ResultCallback;

import java.util.Locale;

import org.json.JSONObject;

public class Agreement implements PluginHandler {
    /**
     * Non-null while the consent dialog exists; showAgreementDialog refuses to build a second one
     * until a button click clears it.
     */
    private MaterialDialog agreementDialog;
    /**
     * Most recently built document sheet; the done button clears it only when it still points at
     * that same sheet.
     */
    private MaterialDialog privacyDialog;
    /**
     * The request data is ignored and resultCallback is never invoked; c is passed where a Context
     * is expected, so the sheet is built on it.
     */
    public void userAgreement(JSONObject data, PluginCall c, ResultCallback resultCallback) {
        showWebAgreement(c, true);
    }

    public void userPrivacy(JSONObject data, PluginCall c, ResultCallback resultCallback) {
        showWebAgreement(c, false);
    }

    /**
     * If a consent dialog is already open, showAgreementDialog returns without calling back, so
     * this request gets no result. Refusing exits the process before any result is sent, so in
     * practice only code 0 is reported.
     */
    public void agreement(final JSONObject data, final PluginCall c, final ResultCallback resultCallback) {
        showAgreementDialog(c, new Callback<Boolean>() {
            @Override
            public void callback(Boolean o) {
                onResult(o);
            }

            public void onResult(Boolean o) {
                AgreementStore.sendResult(o ? 0 : 1, "", resultCallback);
            }
        });
    }

    /**
     * Writes the flag only when the key is present, then always reports the stored value. For
     * example, {"agreed":true} stores true and sends 0, while {} just reports the current state; a
     * non-boolean value is read as false by optBoolean.
     */
    public void agreed(JSONObject data, PluginCall c, ResultCallback resultCallback) {
        if (data != null && data.has("agreed")) {
            AgreementStore.setAgreed(c, data.optBoolean("agreed", false));
        }
        AgreementStore.sendResult(AgreementStore.isAgreed(c) ? 0 : 1, "", resultCallback);
    }


    /**
     * Clickable span that forwards clicks to a listener instead of launching the span's URL; with
     * a null listener, clicks do nothing.
     */
    private static class LinkSpan extends ClickableSpan {
        private LinkClickListener listener;

        public LinkSpan(LinkClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onLinkClick(view);
            }
        }

        public interface LinkClickListener {
            void onLinkClick(View view);
        }
    }

    @Override
    public synchronized void showAgreementDialog(final Context context, final Callback<Boolean> callback) {
        if (null != agreementDialog) return;
        final View view = View.inflate(context, R.layout.plugin_ag, null);
        TextView content = view.findViewById(R.id.content);
        content.setMovementMethod(LinkMovementMethod.getInstance());

        String appName = context.getString(R.string.app_name);
        // The app name fills both format arguments of the consent text.
        String plugin_ag_content = context.getString(R.string.plugin_ag_content, appName, appName);
        // API 24 and later need an explicit HTML mode; older releases only have the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            content.setText(Html.fromHtml(plugin_ag_content, Html.FROM_HTML_MODE_LEGACY));
        } else {
            content.setText(Html.fromHtml(plugin_ag_content));
        }
        CharSequence text = content.getText();
        // The URL spans are read from the original text before clearSpans, because clearSpans
        // strips every span from the copy, including any bold or other formatting the HTML
        // produced. Only the replacement link spans end up on the displayed text.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable spannable = (Spannable) text;
            URLSpan[] urlSpans = spannable.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(text);
            spannableBuilder.clearSpans();
            // Replace each link with a span that opens the matching document in-app
            for (final URLSpan urlSpan : urlSpans) {
                // Positions come from the original spannable, since the builder no longer holds
                // the URL spans.
                int spanStart = spannable.getSpanStart(urlSpan);
                int spanEnd = spannable.getSpanEnd(urlSpan);
                LinkSpan linkSpan = new LinkSpan(new LinkSpan.LinkClickListener() {
                    @Override
                    public void onLinkClick(View view) {
                        showWebAgreement(context, "agreement://".equals(urlSpan.getURL()));
                    }
                });
                spannableBuilder.setSpan(linkSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            content.setText(spannableBuilder);
        }
        // Back presses and outside touches cannot close this dialog, so only the two buttons end
        // it.
        agreementDialog = new MaterialDialog.Builder(context)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(view, true)
                .build();


        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared before acting, so a later call can show a fresh dialog even
                // though this one has already been dismissed.
                if (agreementDialog != null && agreementDialog.isShowing()) {
                    agreementDialog.dismiss();
                }
                agreementDialog = null;
                if (v.getId() == R.id.refuse) {
                    // Terminates the whole process; the callback is never reached on refusal.
                    System.exit(0);
                } else {
                    // Consent is persisted before the callback, so an agreed call made from the
                    // callback already sees true.
                    AgreementStore.setAgreed(context, true);
                    if (callback != null)
                        callback.callback(true);
                }
            }
        };
        view.findViewById(R.id.refuse).setOnClickListener(onClickListener);
        view.findViewById(R.id.agree).setOnClickListener(onClickListener);
        agreementDialog.show();
    }

    /**
     * Builds a new WebView sheet on every call, with no guard against several being open at once.
     */
    private void showWebAgreement(final Context context, final boolean useragreement) {
        View webLayout = View.inflate(context, R.layout.plugin_ag_content, null);
        WebView webView = webLayout.findViewById(R.id.web);

        WebSettings settings = webView.getSettings();
        // Multiple-window support, together with letting JavaScript open windows, routes
        // window.open and target-blank links to onCreateWindow below.
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, HTTP subresources are loaded even inside HTTPS pages.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        String url = null;

        if (useragreement) {
            url = context.getString(R.string.p_agreement_ua);
            if (TextUtils.isEmpty(url))
                url = "file:///android_asset/agreement" + getLanguageSuffix(context) + ".html";
        } else {
            url = context.getString(R.string.p_agreement_pp);
            if (TextUtils.isEmpty(url))
                url = "file:///android_asset/privacy" + getLanguageSuffix(context) + ".html";

        }
        // Popups get a throwaway WebView whose first navigation is diverted to an ACTION_VIEW
        // intent, so new-window links open outside the sheet. The method reports true even when
        // the message carries no transport.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUser, Message resultMsg) {
                if (resultMsg != null && resultMsg.obj instanceof WebView.WebViewTransport) {
                    WebView newWebView = new WebView(view.getContext());
                    newWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            openUri(Uri.parse(url));
                            return true;
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            openUri(request.getUrl());
                            return true;
                        }

                        // Failures such as no activity being able to handle the URI are printed
                        // and swallowed.
                        private void openUri(Uri url) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            try {
                                i.setData(url);
                                context.startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                }
                return true;
            }
        });
        // Ordinary link clicks stay inside this same WebView instead of leaving the app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 所有跳转仍在应用内进行
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 所有跳转仍在应用内进行
                view.loadUrl(request.getUrl() + "");
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on iframes or subresources are ignored; only a failed main page triggers
                // the fallback.
                if (request.isForMainFrame()) {
                    // 是否是为 main frame 创建的请求，例如 iframe 请求就不是
                    reload(view);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    reload(view);
                }
            }

            // Legacy callback used on older API levels; it falls back for any error, since it
            // carries no main-frame flag.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                reload(view);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors never continue to the remote page; the sheet switches to the
                // bundled copy instead.
                reload(view);
            }

            // Always loads the bundled asset for the current locale and never the resource URL, so
            // a failing remote document is replaced by the packaged one.
            private void reload(WebView webView) {
                String url = useragreement ? "file:///android_asset/agreement" + getLanguageSuffix(context) + ".html" : "file:///android_asset/privacy" + getLanguageSuffix(context) + ".html";
                webView.loadUrl(url);
            }
        });
        webView.loadUrl(url);
        // The sheet cannot be cancelled by back or outside touch; only the done button dismisses
        // it.
        privacyDialog = new MaterialDialog.Builder(context)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(webLayout, false)
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // This reads the dialog argument, as a later call may already have put a
                        // newer dialog in the field.
                        Window window = ((MaterialDialog) dialog).getWindow();
                        if (null == window) return;
                        window.setGravity(Gravity.BOTTOM);
                        WindowManager.LayoutParams params = window.getAttributes();
                        WindowManager wm = window.getWindowManager();
                        if (wm != null) {
                            Display display = wm.getDefaultDisplay();
                            Point outSize = new Point();
                            display.getSize(outSize);
                            // Window height becomes 85% of the display height; for example, a 2000
                            // px display gives 1700 px. When the height is not positive, the theme
                            // height is kept.
                            if (outSize.y > 0)
                                params.height = (int) (outSize.y * 0.85);
                        }
                        // The sheet spans the full width.
                        params.width = WindowManager.LayoutParams.MATCH_PARENT;
                        window.setAttributes(params);
                        // Only after an explicit height was set does the WebView shrink, to the
                        // sheet height minus the pixel value DensityUtil gives for 44 dp, leaving
                        // that space for the rest of the layout.
                        if (params.height > 0) {
                            ViewGroup.LayoutParams l = webView.getLayoutParams();
                            l.height = params.height - DensityUtil.dpToPx(context, 44.0F);
                            webView.setLayoutParams(l);
                        }

                    }
                })
                .build();

        // Captured locally so the click handler dismisses this exact sheet even after the field
        // has moved on.
        final MaterialDialog sheet = privacyDialog;
        webLayout.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dismisses its own sheet, not the field, which a later showWebAgreement
                // call may already have replaced with a newer dialog.
                sheet.dismiss();
                // Clears the field only when no newer sheet has replaced it, so a newer sheet's
                // reference is never dropped.
                if (privacyDialog == sheet) privacyDialog = null;
            }
        });
        privacyDialog.show();
    }

    /**
     * Maps the configuration locale to an asset file suffix. Chinese in country CN gives "-zh",
     * Chinese with any other or empty country gives "-zh-tw", and every other language, a missing
     * locale, or an empty language gives "".
     */
    private String getLanguageSuffix(final Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale systemLocale = configuration.locale;
        if (null == systemLocale) return "";
        String language = systemLocale.getLanguage();
        if (TextUtils.isEmpty(language)) return "";
        if (language.startsWith("zh")) {
            String country = systemLocale.getCountry();
            return "CN".equals(country) ? "-zh" : "-zh-tw";
        }
        return "";
    }

}
