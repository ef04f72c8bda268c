/*
 * Keeps a one-letter banner group in a file so the same value comes back on later runs.
 * readBannerGroup holds the class lock while it loads the value from the file. If the file is
 * missing or malformed, it takes the value from the IndexedFactory instead. When the value did not
 * come from disk, it writes it back. The group and written fields cache the outcome, so later
 * calls just return the stored group.
 */
package app.aurora;

import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.dispatch.IndexedFactory;

public final class BannerGroupStore {
    public static BannerGroupStore instance;
    public final AtomicFile atomicFile;
    public final IndexedFactory contextHolder;
    public String group;
    /**
     * True once the file is known to hold the current group, either read from it or written to it;
     * while false, each call tries the write again.
     */
    public boolean written;

    public BannerGroupStore(File file, IndexedFactory contextHolder) {
        this.atomicFile = new AtomicFile(file);
        this.contextHolder = contextHolder;
    }

    public final String readBannerGroup() {
        String result;
        // Locking on the class serialises reads and writes across all instances, not only this
        // one.
        synchronized (BannerGroupStore.class) {
            if (this.group == null) {
                try {
                    InputStream openRead = this.atomicFile.openRead();
                    try {
                        // The file holds exactly one character, 'A' or 'B'
                        int read = openRead.read();
                        // A second read must reach end of file, so any content longer than one
                        // character is rejected and the factory value is used instead.
                        if ((read == 65 || read == 66) && openRead.read() == -1) {
                            this.group = String.valueOf((char) read);
                            this.written = true;
                        }
                        openRead.close();
                    } catch (Throwable error) {
                        if (openRead != null) {
                            try {
                                openRead.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        }
                        throw error;
                    }
                } catch (IOException ignored) {
                }
                if (this.group == null) {
                    // A missing, unreadable or malformed file falls back to the factory value,
                    // which the block below then persists.
                    this.group = this.contextHolder.get();
                }
            }
            if (!this.written) {
                FileOutputStream startWrite = null;
                try {
                    startWrite = this.atomicFile.startWrite();
                    // Only the first character of group is stored, matching the one-character
                    // format the read accepts.
                    startWrite.write(this.group.charAt(0));
                    this.atomicFile.finishWrite(startWrite);
                    this.written = true;
                } catch (IOException e) {
                    if (startWrite != null) {
                        // failWrite discards the unfinished new file, so any earlier contents stay
                        // intact.
                        this.atomicFile.failWrite(startWrite);
                    }
                    Log.w("AuroraEnlil", "banner_group_write_failed");
                }
            }
            result = this.group;
        }
        return result;
    }
}
