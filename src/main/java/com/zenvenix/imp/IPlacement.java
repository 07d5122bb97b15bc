package com.zenvenix.imp;

/**
 * A place objects can be stored in (database, segment or cluster), as the native peers name it.
 */
public interface IPlacement {
    int getJcppDatabaseId();

    int getJcppSegmentId();

    int getJcppClusterId();
}
