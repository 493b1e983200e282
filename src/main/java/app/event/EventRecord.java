/*
 * Immutable record that groups client info, request metadata, a log source name and an ordered
 * list of event payloads. Builder collects the values step by step, and build() freezes a snapshot
 * of them. toByteArray hands the whole record to the data transport runtime's proto encoder.
 */
package app.event;

import com.google.android.datatransport.runtime.ProtoEncoderDoNotUse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EventRecord {

    /**
     * Built from an untouched builder, so it holds the builder defaults: null client info and
     * metadata, and an empty event list.
     */
    private static final EventRecord DEFAULT_INSTANCE = builder().build();

    private final ClientInfo clientInfo;

    private final List<EventPayload> events;

    private final RequestMetadata requestMetadata;

    private final String logSource;

    /**
     * Stores the list as given; build() is what passes in a read-only copy.
     */
    EventRecord(ClientInfo clientInfo, List<EventPayload> events,
            RequestMetadata requestMetadata, String logSource) {
        this.clientInfo = clientInfo;
        this.events = events;
        this.requestMetadata = requestMetadata;
        this.logSource = logSource;
    }

    public static EventRecord.Builder builder() {
        return new EventRecord.Builder();
    }

    public String getLogSource() {
        return logSource;
    }

    public RequestMetadata getRequestMetadata() {
        return requestMetadata;
    }

    /**
     * For records made by build(), the returned list rejects changes with
     * UnsupportedOperationException.
     */
    public List<EventPayload> getEvents() {
        return events;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public byte[] toByteArray() {
        return ProtoEncoderDoNotUse.encode(this);
    }

    public static final class Builder {

        private ClientInfo clientInfo = null;

        /**
         * Keeps events in the order addEvent was called. It stays mutable, so one builder can add
         * more events and build again.
         */
        private List<EventPayload> events = new ArrayList<>();

        private RequestMetadata requestMetadata = null;

        private String logSource = "";

        /**
         * Package-private, so code outside this package starts from EventRecord.builder().
         */
        Builder() {
        }

        public EventRecord.Builder addEvent(EventPayload value) {
            events.add(value);
            return this;
        }

        public EventRecord build() {
            // A read-only copy of the builder's list, so events added to this builder later do not
            // appear in records already built.
            return new EventRecord(clientInfo, Collections.unmodifiableList(new ArrayList<>(events)),
                    requestMetadata, logSource);
        }

        public EventRecord.Builder setLogSource(String value) {
            this.logSource = value;
            return this;
        }

        public EventRecord.Builder setRequestMetadata(RequestMetadata value) {
            this.requestMetadata = value;
            return this;
        }

        public EventRecord.Builder setClientInfo(ClientInfo value) {
            this.clientInfo = value;
            return this;
        }
    }

}
