package com.brabelia.metabase.repository.api;

/**
 * What the repository answers for an item that a call stored or removed.
 */
public class RepositoryResultStruct {

    /** The item's type code; 0, 1, 2, 8 and 9 are models. */
    public int itemType;

    /**
     * Indexing requests carry this text parsed as a UUID for the model ID.
     */
    public String uuid;

    /**
     * Kept as text, for example "3".
     */
    public String version;

    /** The item's path in the repository. */
    public String resourcePath;
}
