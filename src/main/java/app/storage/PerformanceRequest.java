package app.storage;

import app.content.Publication;

/**
 * A request, posted to {@link EventBus}, to add random ("fake") quiz scores to a publication.
 */
public class PerformanceRequest {
    public final Publication publication;

    public PerformanceRequest(Publication publication) {
        this.publication = publication;
    }
}
