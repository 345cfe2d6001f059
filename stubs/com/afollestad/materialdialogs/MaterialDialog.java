/*
 * Stand-in for material-dialogs' MaterialDialog, whose served release needs support libraries
 * that are not served. A plain android.app.Dialog with only the Builder members Agreement calls.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ScrollView;

public class MaterialDialog extends Dialog {
    MaterialDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final MaterialDialog dialog;

        public Builder(Context context) {
            dialog = new MaterialDialog(context);
        }

        /** Whether back cancels the dialog. */
        public Builder cancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /** Whether a touch outside cancels the dialog. */
        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            if (wrapInScrollView) {
                ScrollView scrollView = new ScrollView(dialog.getContext());
                scrollView.addView(view);
                view = scrollView;
            }
            dialog.setContentView(view);
            return this;
        }

        public Builder showListener(DialogInterface.OnShowListener listener) {
            dialog.setOnShowListener(listener);
            return this;
        }

        /** Builds the dialog. */
        public MaterialDialog build() {
            // Returns the one dialog made in the constructor; material-dialogs builds a new one
            // per call.
            return dialog;
        }
    }
}
