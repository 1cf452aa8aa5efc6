// Stands in for the support library's android.support.v7.app.AlertDialog (obfuscated Builder
// methods): a small working stand-in that builds a framework android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            // Uses the framework dialog theme; the library's Builder resolves the AppCompat
            // alertDialogTheme instead.
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Sets the message. */
        public Builder b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the content view. */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Called when the dialog is cancelled (back key or a touch outside). */
        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Plain dialog: no title bar (the content shows its own heading). */
        public Builder a() {
            builder.setTitle(null);
            builder.setCustomTitle(null);
            return this;
        }

        /** Creates the dialog (not yet shown). */
        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}
