/*
 * Accepts names of exactly 64 lowercase hex characters followed by .jpg, ignoring the directory.
 */
package app.aurora;

import java.io.File;
import java.io.FilenameFilter;

public final class JpgHashFilenameFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.matches("[a-f0-9]{64}\\.jpg");
    }
}
