/*
 * Holds a labelled option list and an enabled flag; options is a read-only view of the passed
 * ArrayList.
 */
package app.aurora;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OptionGroup {
    public final boolean enabled;
    public final String label;
    public final List options;

    public OptionGroup(String label, ArrayList options, boolean enabled) {
        this.label = label;
        this.options = Collections.unmodifiableList(options);
        this.enabled = enabled;
    }
}
