package app.aurora;

/**
 * State of the Enlil player (ForecastViewModel.playerState), handed to observers as is: the loaded
 * series, the selected frame and its bitmaps, playback and loading flags, and the banner cohort.
 */
public final class ForecastState {
    /** The model listens (view on screen, activity resumed). */
    public boolean listening;
    public boolean loading;
    public boolean loaded;
    /** The shown series came from the cache (a fresh one, or an earlier one after a failed fetch). */
    public boolean fromCache;
    public boolean failed;
    public boolean playing;
    /** The user drags the slider. */
    public boolean seeking;
    /** The frame list's own times are in use, so selectedFraction is not derived from the series. */
    public boolean metaLoaded;
    public SampledSeries series;
    /** -1 while nothing is selected. */
    public int selectedIndex;
    public double selectedFraction;
    public BitmapPair frame;
    public String frameKey;
    /** 4 or 8. */
    public int stepSize;
    public long resumeDelay;
    public long lastUpdate;
    /** Banner data loaded; visible = Pro access at that check; logger = the banner cohort (kind in tag). */
    public boolean visible;
    public TagLogger logger;
    /** Status flags shown by the player's status line (ApiClient kind 6). */
    public boolean waitingForLive;
    public boolean stuck;
}
