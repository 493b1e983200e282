package events;

/**
 * Call to event for event-driven architecture.
 */
public abstract class Event {

    /**
     * Creates an Event.
     *
     * @param payload payload of Event.
     * @return an Event.
     */
    public static Event ofPayload(Object payload) {
        // Factory events always have a null code; only the priority and product data differ
        // between them.
        return new EventImpl(
                null,
                payload,
                Priority.DEFAULT,
                null
        );
    }

    /**
     * Creates an Event with product data.
     *
     * @param payload     payload of Event.
     * @param productData the product data.
     * @return an Event.
     */
    public static Event ofPayloadWithProductData(Object payload, ProductData productData) {
        return new EventImpl(
                null,
                payload,
                Priority.DEFAULT,
                productData
        );
    }


    /**
     * Creates an Event with the highest priority.
     *
     * @param payload payload of Event.
     * @return an Event.
     */
    public static Event ofHighestPriority(Object payload) {
        // Same as ofPayload except the priority is HIGHEST.
        return new EventImpl(
                null,
                payload,
                Priority.HIGHEST,
                null
        );
    }

    public abstract Integer getCode();

    public abstract Object getPayload();

    public abstract Priority getPriority();

    public abstract ProductData getProductData();
}
