package app.ui;

import app.aurora.CancellableRequest;
import app.aurora.HttpClient;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * target and flag mean different things in each role: bottom-sheet inset listener, toolbar menu
 * callback, billing logger, text direction check and request tracker. Each method casts target to
 * its own role's type.
 * (Build: only the request-tracker role is kept; the other roles were library internals merged in
 * by the shrinker and are never constructed by the app.)
 */
public final class WindowInsetsMenuCallback {
    public boolean flag;
    public Object target;

    public WindowInsetsMenuCallback(Object obj) {
        this.target = obj;
    }

    public final void runTracked(Runnable runnable) {
        CancellableRequest request = new CancellableRequest();
        synchronized (this) {
            // Once disposed, the runnable is never run.
            if (this.flag) {
                return;
            }
            ((HashSet) this.target).add(request);
        }
        try {
            ThreadLocal threadLocal = HttpClient.requestContext;
            CancellableRequest previous = (CancellableRequest) threadLocal.get();
            threadLocal.set(request);
            try {
                runnable.run();
            } finally {
                // The previous thread-local request is restored so nested calls work. When there
                // was none, the value is removed, leaving nothing stale on the thread.
                if (previous == null) {
                    threadLocal.remove();
                } else {
                    threadLocal.set(previous);
                }
            }
        } finally {
            synchronized (this) {
                ((HashSet) this.target).remove(request);
            }
        }
    }

    public final boolean isDisposed() {
        return this.flag;
    }

    public final void dispose() {
        ArrayList arrayList;
        synchronized (this) {
            // flag is set under the same lock that runTracked checks, so nothing registers after
            // the snapshot. cancel runs outside the lock.
            this.flag = true;
            Object obj = this.target;
            arrayList = new ArrayList((HashSet) obj);
        }
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object obj2 = arrayList.get(i);
            i++;
            ((CancellableRequest) obj2).cancel();
        }
    }

    public WindowInsetsMenuCallback() {
        this.target = new HashSet();
    }

    public WindowInsetsMenuCallback(String str, boolean z) {
        this.flag = z;
        this.target = str;
    }

    public WindowInsetsMenuCallback(int i) {
    }
}
