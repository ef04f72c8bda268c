/*
 * ValueHandler that ignores its value and logs that scheduling is unavailable.
 */
package app.aurora;

import app.function.ValueHandler;

public final class ErrorLogger implements ValueHandler {
    @Override
    public final void handle(Object value) {
        WorkScheduler.logSchedulerUnavailable();
    }
}
