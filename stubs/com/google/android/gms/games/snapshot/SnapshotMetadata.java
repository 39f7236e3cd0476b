// Stand-in for a cloud save snapshot's metadata.
package com.google.android.gms.games.snapshot;

/**
 * A plain class here; in Play Games Services it is an interface.
 */
public class SnapshotMetadata {
    private final String mUniqueName;
    private final String mDescription;
    private final long mLastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, String description, long lastModifiedTimestamp) {
        mUniqueName = uniqueName;
        mDescription = description;
        mLastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    public long getLastModifiedTimestamp() {
        return mLastModifiedTimestamp;
    }

    @Override
    public String toString() {
        return mUniqueName + " (" + mDescription + ", " + mLastModifiedTimestamp + ")";
    }
}
