package charmatcher;

import java.util.function.Predicate;

/**
 * Matcher with a fixed description returned by {@code toString}.
 */
public abstract class NamedCharMatcher extends CharPredicate {
    public final String description;

    @Override
    public final boolean apply(Object input) {
        // Input that is not a Character throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        return matches((Character) input);
    }

    public CharPredicate complement() {
        return new NegatedCharMatcher(this);
    }

    @Override
    public Predicate negate() {
        // Routing negate through complement lets a subclass override one method to change both.
        return complement();
    }

    @Override
    public final String toString() {
        return description;
    }

    /**
     * Constructor to provide {@code toString} implementation.
     *
     * @param description The string to be returned in {@code toString}
     */
    public NamedCharMatcher(String description) {
        this.description = description;
    }
}
