/*
 * Holds a titled, subtitled list of items; the list is a read-only view, so changes to the passed
 * ArrayList still show through.
 */
package app.aurora;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ItemGroup {
    public final List items;
    public final String subtitle;
    public final String title;

    public ItemGroup(String title, String subtitle, ArrayList items) {
        this.title = title;
        this.subtitle = subtitle;
        this.items = Collections.unmodifiableList(items);
    }
}
