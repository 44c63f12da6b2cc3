package app.storage;

import app.content.Publication;

/**
 * A request to {@link DataCleaner} to remove one publication's tracking data.
 */
public class CleanDataRequest {
    public final Publication publication;

    public CleanDataRequest(Publication publication) {
        this.publication = publication;
    }
}
