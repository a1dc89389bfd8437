// Stand-in for AndroidX AppCompat's AlertDialog: hands on to the platform AlertDialog and its Builder.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Wraps the platform dialog rather than being a Dialog, unlike AppCompat's, which extends
 * AppCompatDialog; only show and getButton reach it.
 */
public class AlertDialog {
    private final android.app.AlertDialog dialog;

    AlertDialog(android.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public Button getButton(int which) {
        return dialog.getButton(which);
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setIconAttribute(int attrId) {
            builder.setIconAttribute(attrId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public AlertDialog create() {
            return new AlertDialog(builder.create());
        }
    }
}
