package com.lt.plugin;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The call that the host app hands each handler method: a Context of the host's activity.
 */
public class PluginCall extends ContextWrapper {
    /**
     * Resources and services come from the host activity passed as base.
     */
    public PluginCall(Context base) {
        super(base);
    }
}
