/*
 * Callback taking a value and a Kotlin Continuation, returning Object.
 */
package suspend;

import kotlin.coroutines.Continuation;

public interface SuspendCallback {
    Object runSuspend(Object obj, Continuation continuation);
}
