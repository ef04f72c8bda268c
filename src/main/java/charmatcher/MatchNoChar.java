/*
 * A matcher that rejects every char, shared as the single instance NONE. Its complement and
 * negation are both MatchAnyChar.ANY, so the pair flips between two fixed instances without
 * building a NegatedCharMatcher.
 */
package charmatcher;

import java.util.function.Predicate;

public final class MatchNoChar extends NamedCharMatcher {

    public static final MatchNoChar NONE = new MatchNoChar("CharMatcher.none()");

    @Override
    public final boolean matches(char c) {
        return false;
    }

    @Override
    public final CharPredicate complement() {
        return MatchAnyChar.ANY;
    }

    @Override
    public final Predicate negate() {
        return MatchAnyChar.ANY;
    }

    public MatchNoChar(String description) {
        super(description);
    }

}
