package com.brabelia.metabase.repository.api;

/**
 * What the repository answers for a checkin.
 */
public class RepositoryCheckinResultStruct {

    /** The item that was checked in. */
    public RepositoryResultStruct result;
}
