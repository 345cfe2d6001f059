package com.lt.plugin;

import android.content.Context;

/**
 * What the host app calls on a plug-in at launch.
 */
public interface PluginHandler {
    /**
     * The callback gets the consent answer; agreeing gives true.
     */
    void showAgreementDialog(Context context, Callback<Boolean> callback);
}
