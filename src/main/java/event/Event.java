package event;

public final class Event {
    public final Object payload;
    public final Priority priority;
    public final ProductData productData;

    public Event(Object payload, Priority priority, ProductData productData) {
        // Only payload is rejected when null, so equals and hashCode can call it directly.
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        this.priority = priority;
        this.productData = productData;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Event) {
            Event other = (Event) o;
            // Priority and productData may be null, so both get a null-aware comparison.
            if (this.payload.equals(other.payload)
                    && (this.priority == null ? other.priority == null : this.priority.equals(other.priority))) {
                ProductData otherData = other.productData;
                ProductData ownData = this.productData;
                return ownData == null ? otherData == null : ownData.equals(otherData);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in by xor and then multiplied by 1000003. A null priority or
        // productData adds 0, so objects that equals matches hash alike.
        int hashCode = ((((1000003 * 1000003) ^ this.payload.hashCode()) * 1000003)
                ^ (this.priority == null ? 0 : this.priority.hashCode())) * 1000003;
        return (this.productData == null ? 0 : this.productData.hashCode()) ^ hashCode;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Event{code=null, payload=");
        sb.append(this.payload);
        sb.append(", priority=");
        sb.append(this.priority);
        sb.append(", productData=");
        sb.append(this.productData);
        sb.append("}");
        return sb.toString();
    }
}
