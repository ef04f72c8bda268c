/*
 * Builds a space-separated "name/version" description of libraries. The part from the
 * constructor's set is formatted once and kept. When the holder's shared HashSet is non-empty, a
 * second part is formatted from its current contents on every call and appended after one space.
 */
package app.prefs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class LibraryVersionList {
  public final String versionsString;
  public final MultiRoleHolder store;

  public LibraryVersionList(Set<LibraryVersion> versions, MultiRoleHolder store) {
    this.versionsString = joinVersions(versions);
    this.store = store;
  }

  public final String getDescription() {
    MultiRoleHolder holder = store;
    Set dynamicVersions;
    // Locks on the set itself while wrapping it. The store's delegate must be a HashSet, or the
    // cast throws ClassCastException.
    synchronized ((HashSet) holder.delegate) {
      dynamicVersions = Collections.unmodifiableSet((HashSet) holder.delegate);
    }
    
    if (dynamicVersions.isEmpty()) {
      return versionsString;
    }
    
    return String.format("%s %s", versionsString, joinVersions(holder.getUnmodifiableItems()));
  }

  /**
   * Example: a set holding a/1 and b/2 gives "a/1 b/2" in the set's iteration order. An empty set
   * gives "". No trailing space appears because the separator is added only when another item
   * follows.
   */
  public static String joinVersions(Set<LibraryVersion> versions) {
    StringBuilder builder = new StringBuilder();
    Iterator<LibraryVersion> versionIterator = versions.iterator();
    
    while (versionIterator.hasNext()) {
      LibraryVersion version = versionIterator.next();
      builder.append(version.libraryName)
        .append('/')
        .append(version.version);
      
      if (versionIterator.hasNext()) {
        builder.append(' ');
      }
    }
    
    return builder.toString();
  }
}
