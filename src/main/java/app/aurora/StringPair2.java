/*
 * Immutable holder of a title, a subtitle and an enabled flag, with two constructors that take
 * their arguments in different orders.
 */
package app.aurora;

public final class StringPair2 {
    public final String title;
    public final String subtitle;
    public final boolean enabled;


    /**
     * Here the second argument becomes subtitle and the third becomes title.
     */
    public StringPair2(boolean bl, String string, String subtitle) {
        this.enabled = bl;
        this.subtitle = string;
        this.title = subtitle;
    }

    public StringPair2(String string, String subtitle, boolean enabled) {
        this.title = string;
        this.subtitle = subtitle;
        this.enabled = enabled;
    }
}
