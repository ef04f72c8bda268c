package app.aurora;

/**
 * One row of the analytics events table: its row id, the ids it was recorded under, and the
 * event JSON as stored.
 */
public final class StoredEvent {
    public final long id;
    public final String installation;
    public final String session;
    public final String version;
    public final String raw;

    public StoredEvent(long id, String installation, String session, String version, String raw) {
        this.id = id;
        this.installation = installation;
        this.session = session;
        this.version = version;
        this.raw = raw;
    }
}
