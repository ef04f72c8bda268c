/*
 * Holder that wraps one AtomicFile so it can be passed around as a value.
 */
package app.aurora;

import android.util.AtomicFile;

public final class StorageFile {
    public final AtomicFile file;

    public StorageFile(AtomicFile atomicFile) {
        this.file = atomicFile;
    }
}
