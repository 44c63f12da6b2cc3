package app.reader.util;

import java.util.List;

/**
 * Told on the main thread what a {@link PublicationFetchTask} got from the server.
 */
public interface ServerListener {

    void onPublicationsReceived(List<PublicationInfo> serverData);
}
