// Stand-in for a cloud save snapshot's contents: bytes in memory.
package com.google.android.gms.games.snapshot;

public class SnapshotContents {
    private byte[] mData;

    public SnapshotContents(byte[] data) {
        mData = data.clone();
    }

    public boolean writeBytes(byte[] content) {
        mData = content.clone();
        return true;
    }

    /**
     * Never throws, unlike Play Games, whose readFully declares IOException.
     */
    public byte[] readFully() {
        return mData.clone();
    }
}
