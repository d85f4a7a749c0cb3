package com.brabelia.metamodels.db.platform.service;

import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the indexing service (host code, not part of this project): it keeps each
 * request that it receives, with the bytes of its model stream.
 */
public class StandInIndexingService implements IndexingServiceInterface {

    public final List<IndexingServiceModelActionRequest> requests = new ArrayList<>();

    /** The bytes of each request's model stream, null where it had none. */
    public final List<byte[]> models = new ArrayList<>();

    public void send(IndexingServiceModelActionRequest request, Object replyTo, Object context) {
        InputStream model = request.getModelStream().getInputStream();
        try {
            this.models.add(model == null ? null : model.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.requests.add(request);
    }
}
