/*
 * Inverts a NamedCharMatcher: matches and apply return the opposite of the wrapped matcher, and
 * negate returns the wrapped matcher itself, so a second negation removes the wrapper.
 */
package charmatcher;

import java.util.function.Predicate;

public final class NegatedCharMatcher extends CharPredicate {

    public final NamedCharMatcher matcher;

    public NegatedCharMatcher(NamedCharMatcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public final boolean matches(char c) {
        return !matcher.matches(c);
    }

    @Override
    public final boolean apply(Object input) {
        // The input is cast to Character and unboxed, so a null or non-Character input throws.
        return matches((Character) input);
    }

    @Override
    public final Predicate negate() {
        return matcher;
    }

    @Override
    public final String toString() {
        String s = String.valueOf(matcher);
        int x = s.length();
        // Capacity adds 9 for the length of .negate(), so a matcher described as X prints as
        // X.negate().
        return new StringBuilder(x + 9).append(s).append(".negate()").toString();
    }
}
