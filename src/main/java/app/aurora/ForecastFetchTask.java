package app.aurora;

import app.ui.WindowInsetsMenuCallback;

/**
 * One forecast fetch of the My-locations list (source "ovation" or "clouds") for one location. The
 * fetch itself is AlertTask kind 4; it runs tracked by the loader's batch, so ForecastLoader.reset
 * (batch.dispose) cancels its HTTP request, and a disposed batch never starts it.
 */
public final class ForecastFetchTask implements Runnable {
    public final ForecastLoader loader;
    public final WindowInsetsMenuCallback batch;
    public final int generation;
    public final String source;
    public final WidgetLocation location;

    public ForecastFetchTask(ForecastLoader loader, WindowInsetsMenuCallback batch, int generation, String source, WidgetLocation location) {
        this.loader = loader;
        this.batch = batch;
        this.generation = generation;
        this.source = source;
        this.location = location;
    }

    @Override
    public void run() {
        batch.runTracked(new AlertTask(loader, generation, source, location, 4));
    }
}
