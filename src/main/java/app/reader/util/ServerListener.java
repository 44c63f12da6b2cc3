package app.reader.util;

import java.util.List;

/**
 * Told on the main thread what a {@link PublicationFetchTask} got from the server.
 */
public interface ServerListener {

    void onPublicationsReceived(List<PublicationInfo> serverData);

    /** The list could not be had: no answer, a refusal, or an answer that is not the list. */
    default void onPublicationsFailed(String message) {
    }
}
