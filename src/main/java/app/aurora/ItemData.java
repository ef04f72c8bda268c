package app.aurora;

/**
 * FrameCache callback for one selected Enlil frame: hands the loaded frame (or null) to the view model
 * together with the frame key, the selection sequence and the smooth-change flag of that selection.
 */
public final class ItemData {
    public final ForecastViewModel model;
    public final TimestampedText point;
    public final int sequence;
    public final boolean smooth;

    public ItemData(ForecastViewModel model, TimestampedText point, int sequence, boolean smooth) {
        this.model = model;
        this.point = point;
        this.sequence = sequence;
        this.smooth = smooth;
    }

    public final void onLoaded(BitmapPair frame) {
        model.onFrameLoaded(point.text, frame, sequence, smooth);
    }
}
