package app.aurora;

/**
 * Cancel action of a finished load (kind 2): the cached Enlil series was already posted, so there is
 * no fetch to leave; running it only marks the handle used.
 */
public final class ToggleAction implements Runnable {
    public final int kind;
    public boolean done;

    public ToggleAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.done = true;
    }
}
