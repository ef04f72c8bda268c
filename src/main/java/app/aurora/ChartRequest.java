package app.aurora;

/**
 * The chart an image load belongs to: the fragment, the root view it was requested for and the
 * chart's ImageView.
 */
public final class ChartRequest {
    public final Object target;
    public final Object argument;
    public final Object extra;

    public ChartRequest(Object target, Object argument, Object extra) {
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }
}
