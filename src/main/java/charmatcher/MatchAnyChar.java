/*
 * A matcher that accepts every char, shared as the single instance ANY. Its complement and
 * negation are both MatchNoChar.NONE, so negating twice returns ANY itself rather than a wrapper.
 */
package charmatcher;

import java.util.function.Predicate;

public final class MatchAnyChar extends NamedCharMatcher {

    public static final MatchAnyChar ANY = new MatchAnyChar("CharMatcher.any()");

    @Override
    public final boolean matches(char c) {
        return true;
    }

    @Override
    public final CharPredicate complement() {
        return MatchNoChar.NONE;
    }

    @Override
    public final Predicate negate() {
        return MatchNoChar.NONE;
    }

    public MatchAnyChar(String description) {
        super(description);
    }
}
