/*
 * Keeps a private copy of a raw HashMap and lets callers overwrite chosen keys from another map or
 * take a copy. Both the constructor and snapshot copy the map, so changes to a passed-in or
 * returned map never reach the stored one.
 */
package app.aurora;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;


public final class PreferenceMap {
    public final HashMap map;

    public PreferenceMap(HashMap map) {
        this.map = new HashMap<>(map);
    }

    public PreferenceMap() {
        this.map = new HashMap<>();
    }

    public void replaceEntries(HashMap source, Collection keys) {
        // Each listed key is removed first, so a key absent from source ends up absent here rather
        // than keeping its old value. A non-String element in keys throws ClassCastException.
        for (String key : (Collection<String>) keys) {
            map.remove(key);
            if (source.containsKey(key)) {
                map.put(key, source.get(key));
            }
        }
    }

    public HashMap snapshot() {
        return new HashMap(map);
    }

    public void verify() {
        // An empty map passes. With any entry, a null key throws NullPointerException from
        // getClass before the ClassCastException.
        java.util.Iterator iterator = map.entrySet().iterator();
        // A non-empty map fails the key type check.
        if (iterator.hasNext()) {
            ((Map.Entry) iterator.next()).getKey().getClass();
            throw new ClassCastException();
        }
    }
}
