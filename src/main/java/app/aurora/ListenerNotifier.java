/*
 * Runs on whatever thread executes it, calling onChanged with the stored event and flag on each
 * listener in index order.
 */
package app.aurora;

import java.util.ArrayList;

// Delivers one change to every listener in the list.
public final class ListenerNotifier implements Runnable {
    public final ArrayList<ChangeListener> listeners;
    public final ChangeEvent event;
    public final boolean flag;

    public ListenerNotifier(ArrayList<ChangeListener> listeners, ChangeEvent event, boolean flag) {
        this.listeners = listeners;
        this.event = event;
        this.flag = flag;
    }

    @Override
    public final void run() {
        ArrayList<ChangeListener> listeners = this.listeners;
        // Size is read once, so listeners appended during delivery are not called in this pass.
        int size = listeners.size();
        int i = 0;
        while (i < size) {
            ChangeListener listener = listeners.get(i);
            i++;
            listener.onChanged(event, flag);
        }
    }
}
