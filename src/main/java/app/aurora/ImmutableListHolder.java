/*
 * Wraps a list in a read-only view; later changes to the passed ArrayList still show through.
 */
package app.aurora;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImmutableListHolder {
    public final List items;

    public ImmutableListHolder(ArrayList arrayList) {
        this.items = Collections.unmodifiableList(arrayList);
    }
}
