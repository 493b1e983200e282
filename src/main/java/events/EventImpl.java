/*
 * Immutable Event value holding an optional code, a required payload and priority, and optional
 * product data. The constructor rejects a null payload or priority, and equals, hashCode and
 * toString cover all four fields.
 */
package events;

/**
 * @see Event
 */
final class EventImpl extends Event {
    private final Integer code;

    private final Object payload;

    private final Priority priority;

    private final ProductData productData;

    /**
     * Package-private, so outside code creates events through Event's factory methods. Rejecting a
     * null payload or priority here is what lets equals and hashCode dereference those fields
     * without checks.
     */
    EventImpl(Integer code, Object payload, Priority priority, ProductData productData) {
        this.code = code;
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        if (priority == null) {
            throw new NullPointerException("Null priority");
        }
        this.priority = priority;
        this.productData = productData;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public ProductData getProductData() {
        return productData;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any Event through its getters, not only EventImpl. A null code or productData
        // equals only another null.
        if (o instanceof Event) {
            Event that = (Event) o;
            return ((this.code == null) ? (that.getCode() == null) : this.code.equals(that.getCode()))
                    && (this.payload.equals(that.getPayload()))
                    && (this.priority.equals(that.getPriority()))
                    && ((this.productData == null) ? (that.getProductData() == null) : this.productData.equals(that.getProductData()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For each field in turn, the running value is multiplied by 1000003 and the field's hash
        // is XORed in, with a null code or productData adding 0. Because these are the same fields
        // equals compares, equal events hash alike.
        int h = 1;
        h *= 1000003;
        h ^= (code == null) ? 0 : code.hashCode();
        h *= 1000003;
        h ^= payload.hashCode();
        h *= 1000003;
        h ^= priority.hashCode();
        h *= 1000003;
        h ^= (productData == null) ? 0 : productData.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Event{"
                + "code=" + code
                + ", payload=" + payload
                + ", priority=" + priority
                + ", productData=" + productData
                + "}";
    }
}
