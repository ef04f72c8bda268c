/*
 * Immutable value that pairs a library name with a required version string. Equality and hashing
 * both use the two fields, and toString prints them labelled inside braces.
 */
package app.prefs;

import text.TextUtil;

public final class LibraryVersion {
    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof LibraryVersion) {
            LibraryVersion that = (LibraryVersion) other;
            if (libraryName.equals(that.libraryName) && version.equals(that.version)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Equal objects always hash alike, because both fields feed the hash and equals compares
        // the same two fields.
        return (libraryName.hashCode() ^ 0xf4243) * 1000003 ^ version.hashCode();
    }

    @Override
    public final String toString() {
        return TextUtil.appendAndBuild(new StringBuilder("LibraryVersion{libraryName=").append(libraryName).append(", version="), version, "}");
    }
}
