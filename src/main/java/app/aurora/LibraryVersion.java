package app.aurora;

public final class LibraryVersion {
    public final String libraryName;
    public final String libraryVersion;

    /**
     * An empty name is stored as null. libraryName is always "LibraryVersion" here.
     */
    public LibraryVersion(String name) {
        this("LibraryVersion", (name != null && name.length() > 0) ? name : null);
    }

    public LibraryVersion(String libraryName, String libraryVersion) {
        this.libraryName = libraryName;
        this.libraryVersion = libraryVersion;
    }
}
