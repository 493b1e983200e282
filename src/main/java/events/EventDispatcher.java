package events;

/**
 * Call to dispatch events for event-driven architecture.
 */
public interface EventDispatcher {

    /**
     * Sends an event with event object.
     * @param event object.
     */
    void dispatch(Event event);

    /**
     * Sends an event with event object and a callback.
     * @param event Object.
     * @param callback Callback for the dispatch.
     */
    void dispatchWithCallback(Event event, DispatchCallback callback);

}
