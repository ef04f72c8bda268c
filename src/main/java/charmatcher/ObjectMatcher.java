/*
 * Extends Predicate with apply, which CharPredicate's test calls, so matchers can be used as plain
 * predicates.
 */
package charmatcher;

import java.util.function.Predicate;

public interface ObjectMatcher extends Predicate {

    boolean apply(Object input);
}
