/*
 * Immutable pair of an ItemData key and an integer index.
 */
package app.aurora;

public final class ItemRef {
    public final ItemData key;
    public final int index;

    public ItemRef(ItemData key, int i) {
        this.key = key;
        this.index = i;
    }
}
