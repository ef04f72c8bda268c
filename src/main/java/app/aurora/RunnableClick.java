/*
 * Click listener that runs its Runnable; kind is stored, but 0 and every other value lead to the
 * same action.run() call.
 */
package app.aurora;

import android.view.View;

public final class RunnableClick implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClick(int kind, Runnable runnable) {
        this.kind = kind;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.action.run();
                return;
            default:
                this.action.run();
                return;
        }
    }
}
