/*
 * Turns each observed value into the message of a MessageDialogFragment, choosing the handling by
 * kind. Kind 0 expects a JSONObject, and any other kind expects a Boolean failure flag.
 */
package app.aurora;

import org.json.JSONObject;

import androidx.lifecycle.Observer;

public final class ChangeObserver2 implements Observer {
    public final MessageDialogFragment owner;
    public final int kind;

    public ChangeObserver2(MessageDialogFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }


    @Override
    public final void onChanged(Object object) {
        switch (this.kind) {
            default: {
                var failed = (Boolean) object;
                if (failed) {
                    this.owner.setMessage(this.owner.getString(2131952191));
                }
                return;
            }

            case 0: {
                var jsonObject = (JSONObject) object;
                try {
                    String header = this.owner.getString(2131952193);
                    // toString(2) pretty-prints with two-space indents. If anything in this block
                    // throws, the dialog shows the same fallback string as a failed load.
                    var body = jsonObject.toString(2);
                    var string = header + "\n\n" + body;

                    this.owner.setMessage(string);
                } catch (Exception ignored) {
                    this.owner.setMessage(this.owner.getString(2131952191));
                }
                break;
            }
        }
    }
}
