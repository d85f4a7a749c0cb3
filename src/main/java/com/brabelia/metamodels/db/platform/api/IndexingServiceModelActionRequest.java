package com.brabelia.metamodels.db.platform.api;

import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;

/**
 * A request to the indexing service about one model that the repository stored or removed.
 */
public interface IndexingServiceModelActionRequest {

    /** The names of the command types, indexed by getCommandType(). */
    String[] MESSAGE_TYPE_NAMES = {"add", "remove", "checkin"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * The repository's uuid text, parsed as a UUID.
     */
    Object getModelID();

    String getModelName();

    BufferedInputStreamWrapper getModelStream();

    String getModelURI();

    String getUserName();

    String getModelVersion();

    /**
     * @return 0 add, 1 remove, 2 checkin
     */
    int getCommandType();

    /**
     * The name in MESSAGE_TYPE_NAMES at getCommandType(), so 2 gives "checkin".
     */
    String getCommandTypeString();

    String getModelRepositoryPath();
}
