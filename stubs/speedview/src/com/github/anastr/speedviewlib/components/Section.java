// Stand-in for com.github.anastr:speedviewlib (SpeedView 1.6.x), not served here: Section, one coloured
// stretch of a gauge given as offsets 0..1 of its range. Only the members the app calls.
package com.github.anastr.speedviewlib.components;

public class Section {
    private final float startOffset;
    private final float endOffset;
    private final int color;

    public Section(float startOffset, float endOffset, int color) {
        if (startOffset < 0f || endOffset > 1f || startOffset > endOffset)
            throw new IllegalArgumentException("offsets must be 0 <= start <= end <= 1");
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.color = color;
    }

    public float getStartOffset() { return startOffset; }
    public float getEndOffset() { return endOffset; }
    public int getColor() { return color; }
}
