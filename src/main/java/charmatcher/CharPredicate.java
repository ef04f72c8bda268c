package charmatcher;

/**
 * Common characteristics for {@code CharMatcher} implementations.
 */
public abstract class CharPredicate implements ObjectMatcher {

    public abstract boolean matches(char c);

    @Override
    public final boolean test(Object t) {
        // Predicate.test routes through apply, so subclasses define matching only once.
        return apply(t);
    }
}
