/*
 * Runnable whose mode picks the work: mode 0 advances the forecast carousel one frame while
 * playback runs, and any other mode reloads its frames.
 */
package app.aurora;

public final class CarouselTask implements Runnable {
    public final int mode;
    public final ForecastViewModel carousel;

    public CarouselTask(ForecastViewModel carousel, int mode) {
        this.mode = mode;
        this.carousel = carousel;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ForecastViewModel carousel = this.carousel;
                ForecastState state = carousel.playerState;
                // Advances only when playing and listening with no frame load pending. The index
                // wraps: the last of 5 points, index 4, goes to (4+1)%5 = 0.
                if (state.playing && state.listening && !carousel.loadingFrame) {
                    SampledSeries stages = state.series;
                    if (stages != null) {
                        carousel.selectFrame((state.selectedIndex + 1) % stages.points.size(), true);
                        return;
                    }
                    return;
                }
                return;
            default:
                this.carousel.reloadFrames();
                return;
        }
    }
}
