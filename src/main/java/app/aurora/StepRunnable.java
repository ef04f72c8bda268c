/*
 * A Runnable that does one of two jobs, chosen by which constructor built it. State 0 applies a
 * loaded TimedFlag and TagLogger to a ForecastViewModel's player state. State 1 hands an AlertTask
 * in mode 4 to an executor. The second constructor assigns its parameters across the fields: token
 * holds the int, payload holds the String, and callback holds the WidgetLocation.
 */
package app.aurora;

public final class StepRunnable implements Runnable {
    public final int state;
    public final Object owner;
    public final Object outcome;
    public final Object payload;
    public final int token;
    public final Object callback;

    public StepRunnable(ForecastViewModel owner, int token, TimedFlag outcome,
                 TagLogger payload, BannerRunnable callback) {
        this.state = 0;
        this.owner = owner;
        this.token = token;
        this.outcome = outcome;
        this.payload = payload;
        this.callback = callback;
    }

    public StepRunnable(ForecastLoader owner, java.util.concurrent.Executor outcome,
                 int payload, String callback, WidgetLocation token) {
        this.state = 1;
        this.owner = owner;
        this.outcome = outcome;
        this.token = payload;
        this.payload = callback;
        this.callback = token;
    }

    @Override public void run() {
        switch (this.state) {
            case 0: run0(); return;
            case 1: run1(); return;
        }
    }

    private void run0() {
        ForecastViewModel vm = (ForecastViewModel) owner;
        // Ответ на устаревший запрос отбрасывается.
        if (token != vm.dropCount) {
            return;
        }
        // If the model is destroyed or the player is not listening, autoPlay is cleared and the
        // player state is left as it was.
        if (vm.destroyed || !vm.playerState.listening) {
            vm.autoPlay = false;
            return;
        }
        boolean end = ((TimedFlag) outcome).enabled;
        vm.playerState.visible = end;
        vm.playerState.loaded = true;
        vm.playerState.logger = (TagLogger) payload;
        vm.scheduleRefresh();
        // When the flag is enabled, the player is shown and auto-play stops. Otherwise the
        // BannerRunnable runs next.
        if (end) {
            vm.autoPlay = false;
        } else {
            ((BannerRunnable) callback).run();
        }
    }

    /**
     * The AlertTask is given the fields in the order its mode 4 expects: loader, int token,
     * String, then WidgetLocation.
     */
    private void run1() {
        ((java.util.concurrent.Executor) this.outcome).execute(new AlertTask((ForecastLoader) this.owner, this.token, (String) this.payload, (WidgetLocation) this.callback, 4));
    }
}
