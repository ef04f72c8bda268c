package app.aurora;

/**
 * Bit set stored in 64-bit words; indexes past 63 are passed on to the next link.
 */
public final class LongBitSet {
    public Object next;
    public final int level;
    public long bits;

    public LongBitSet(int i) {
        this.level = i;
    }

    public void clearBit(int i) {
        if (i >= 64) {
            LongBitSet next = (LongBitSet) this.next;
            if (next != null) {
                next.clearBit(i - 64);
                return;
            }
            return;
        }
        this.bits &= ~(1L << i);
    }

    /**
     * Counts set bits at indexes below i across the chain. Example: bits 0b1011 and i 2 use mask
     * 0b11, giving 2. With i of 64 or more and no next link, all 64 bits are counted.
     */
    public int countBelow(int i) {
        LongBitSet next = (LongBitSet) this.next;
        if (next == null) {
            if (i >= 64) {
                return Long.bitCount(this.bits);
            }
            return Long.bitCount(this.bits & ((1L << i) - 1L));
        }
        if (i < 64) {
            return Long.bitCount(this.bits & ((1L << i) - 1L));
        }
        return next.countBelow(i - 64) + Long.bitCount(this.bits);
    }

    /**
     * New links use the no-argument constructor, so they get level 2.
     */
    public void ensureNext() {
        if (((LongBitSet) this.next) == null) {
            this.next = new LongBitSet();
        }
    }

    /**
     * Reading past index 63 creates next links, so a read can lengthen the chain.
     */
    public boolean getBit(int i) {
        if (i >= 64) {
            ensureNext();
            return ((LongBitSet) this.next).getBit(i - 64);
        }
        return (this.bits & (1L << i)) != 0;
    }

    /**
     * Moves the bits at i and above up by one and places value at i. Example: bits 0b101 with true
     * inserted at 1 give 0b1010 | 0b1, then bit 1 is set, giving 0b1011.
     */
    public void insertBit(int i, boolean value) {
        boolean isNext;
        if (i >= 64) {
            ensureNext();
            ((LongBitSet) this.next).insertBit(i - 64, value);
            return;
        }
        long old = this.bits;
        // The top bit is read before the shift would drop it.
        if ((-9223372036854775808L & old) != 0) {
            isNext = true;
        } else {
            isNext = false;
        }
        long lowMask = (1L << i) - 1;
        this.bits = (~lowMask & (old << 1)) | (old & lowMask);
        if (value) {
            setBit(i);
        } else {
            clearBit(i);
        }
        // The bit shifted out of the top moves into the next link
        if (isNext || ((LongBitSet) this.next) != null) {
            ensureNext();
            ((LongBitSet) this.next).insertBit(0, isNext);
        }
    }

    /**
     * Removes the bit at i, moves higher bits down by one and returns whether it was set. The bit
     * that wraps into position 63 is always zero because it is cleared or masked. Bit 0 of the
     * next link then fills that slot.
     */
    public boolean removeBit(int i) {
        if (i >= 64) {
            ensureNext();
            return ((LongBitSet) this.next).removeBit(i - 64);
        }
        long mask = 1L << i;
        long old = this.bits;
        boolean wasSet = (old & mask) != 0;
        long cleared = old & (~mask);
        this.bits = cleared;
        long lowMask = mask - 1;
        this.bits = (~lowMask & Long.rotateRight(cleared & (~lowMask), 1)) | (cleared & lowMask);
        LongBitSet next = (LongBitSet) this.next;
        if (next != null) {
            if (next.getBit(0)) {
                setBit(63);
            }
            ((LongBitSet) this.next).removeBit(0);
        }
        return wasSet;
    }

    public void clearAll() {
        this.bits = 0L;
        LongBitSet longBitSet = (LongBitSet) this.next;
        if (longBitSet != null) {
            longBitSet.clearAll();
        }
    }

    public void setBit(int i) {
        if (i >= 64) {
            ensureNext();
            ((LongBitSet) this.next).setBit(i - 64);
        } else {
            this.bits |= 1L << i;
        }
    }

    @Override
    public String toString() {
        switch (this.level) {
            case 2:
                LongBitSet longBitSet = (LongBitSet) this.next;
                if (longBitSet == null) {
                    return Long.toBinaryString(this.bits);
                }
                // Higher links print first, separated by "xx", so higher indexes appear to the
                // left.
                return longBitSet.toString() + "xx" + Long.toBinaryString(this.bits);
            default:
                return super.toString();
        }
    }

    public LongBitSet() {
        this.level = 2;
        this.bits = 0L;
    }
}
