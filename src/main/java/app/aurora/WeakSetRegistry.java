/*
 * Holds a shared set whose members are weakly referenced, so an entry can vanish once nothing else
 * references the object.
 */
package app.aurora;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class WeakSetRegistry {

    public static final Set liveSet =
            Collections.newSetFromMap(new WeakHashMap<>());
}
