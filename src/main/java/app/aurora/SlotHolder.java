/*
 * Pairs a LocationQuota with an index, both fixed at construction.
 */
package app.aurora;

public final class SlotHolder {

    public final LocationQuota slot;
    public final int index;

    public SlotHolder(int index, LocationQuota slot) {
        this.index = index;
        this.slot = slot;
    }
}
