/*
 * Value type around a non-null encoding name. Equality and hashing depend only on that name, and
 * toString wraps the name in quotes.
 */
package event;

import text.TextUtil;

public final class Encoding {

    public final String name;

    public Encoding(String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Encoding)) {
            return false;
        }
        return this.name.equals(((Encoding) o).name);
    }

    @Override
    public final int hashCode() {
        // The xor with 1000003 keeps equal names hashing alike, since equals compares the name
        // alone.
        return this.name.hashCode() ^ 1000003;
    }

    @Override
    public final String toString() {
        return TextUtil.appendAndBuild(new StringBuilder("Encoding{name=\""), this.name, "\"}");
    }
}
