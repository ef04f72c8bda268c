/*
 * Loads one FrameCache entry for a key and delivers it to every item waiting on that key. A task
 * is current only while FrameCache.pendingTasks maps its key to it, and all checks of that map
 * happen while holding the owner's lock. The load runs outside the lock. Afterwards the task
 * either queues a fresh copy for another attempt, or stores the entry and posts the waiting
 * ItemData with the entry to the main thread.
 */
package app.aurora;

import app.constraints.TaskRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class RefreshTask implements Runnable {
    public final String key;
    /**
     * Holds the waiting ItemRef values in insertion order. It is checked for emptiness and copied
     * into a retry.
     */
    public final LinkedHashMap entries = new LinkedHashMap<>();
    /**
     * Each task gets its own CancellableRequest, so a retry starts with a request that is not
     * cancelled.
     */
    public final CancellableRequest throttle = new CancellableRequest();
    public final FrameCache owner;
    public boolean retry;
    public boolean running;
    public boolean immediate;

    public RefreshTask(FrameCache owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final void run() {
        BitmapPair entry;
        synchronized (this.owner) {
            // A task that was replaced in the map, or that has no waiters, stops here. It removes
            // the mapping only when the mapping still points to itself, so a newer task is never
            // unregistered.
            if (this.owner.pendingTasks.get(this.key) != this || this.entries.isEmpty()) {
                if (this.owner.pendingTasks.get(this.key) == this) {
                    this.owner.pendingTasks.remove(this.key);
                }
                return;
            }
            this.running = true;
            entry = null;
        }
        try {
            // Loading happens without the lock, so other threads can use the cache during the
            // fetch.
            entry = FrameCache.loadOrFetch(this.owner, this.key, this.throttle);
        } catch (Exception e) {
            // a failed load is handled like a missing entry
        }
        ArrayList arrayList = new ArrayList();
        FrameCache owner = this.owner;
        synchronized (owner) {
            // When another task took over the key during the load, this result is dropped and
            // nothing is posted.
            if (owner.pendingTasks.get(this.key) != this) {
                return;
            }
            // A retry needs all four conditions: the load failed, retry is set, the request was
            // cancelled, and waiters remain. The copy replaces this task in the map.
            if (entry == null && this.retry && this.throttle.isCancelled() && !this.entries.isEmpty()) {
                RefreshTask copy = new RefreshTask(this.owner, this.key);
                copy.entries.putAll(this.entries);
                FrameCache cache = this.owner;
                cache.getClass();
                Iterator iterator = copy.entries.values().iterator();
                boolean immediate;
                while (true) {
                    if (!iterator.hasNext()) {
                        immediate = false;
                        break;
                    } else if (((ItemRef) iterator.next()).index == 0) {
                        immediate = true;
                        break;
                    }
                }
                copy.immediate = immediate;
                this.owner.pendingTasks.put(this.key, copy);
                FrameCache target = this.owner;
                target.getClass();
                if (copy.immediate) {
                    target.immediateExecutor.execute(copy);
                } else {
                    target.fetchExecutor.execute(copy);
                }
                return;
            }
            this.owner.pendingTasks.remove(this.key);
            if (entry != null) {
                FrameCache.putEntry(this.owner, this.key, entry);
            }
            for (ItemRef itemRef : (Collection<ItemRef>) this.entries.values()) {
                ItemData itemData = itemRef.key;
                // Waiters without ItemData are left out of the delivered list.
                if (itemData != null) {
                    arrayList.add(itemData);
                }
            }
        }
        // The post happens after the lock is released, and it happens even when entry is null, so
        // the waiters also learn of a failed load.
        this.owner.mainHandler.post(new TaskRunnable(11, arrayList, entry));
    }
}
