// Stand-in for Play Games' cloud save: each player's named snapshots, kept in memory for the life
// of the process. An opened snapshot is a copy; only a commit or a resolved conflict stores it.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class SnapshotsClient {
    // player id -> unique name -> stored snapshot
    private static final PlayerStore<Snapshot> sStores = new PlayerStore<>();

    private final Map<String, Snapshot> mStore;

    SnapshotsClient(Player player) {
        mStore = sStores.of(player);
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        Snapshot stored = mStore.get(fileName);
        if (stored == null && !createIfNotFound) {
            return Tasks.forException(new ApiException(new Status(GamesClientStatusCodes.SNAPSHOT_NOT_FOUND)));
        }
        if (stored == null) {
            stored = store(fileName, "", new byte[0]);
        }
        return Tasks.forResult(new DataOrConflict<>(copy(stored), null));
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), false);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        return Tasks.forResult(store(snapshot.getMetadata().getUniqueName(), metadataChange.getDescription(),
                snapshot.getSnapshotContents().readFully()).getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        // Nothing is released here; an opened snapshot is only a copy.
        return Tasks.forResult(null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        Snapshot stored = store(snapshot.getMetadata().getUniqueName(), "resolved " + conflictId,
                snapshot.getSnapshotContents().readFully());
        return Tasks.forResult(new DataOrConflict<>(copy(stored), null));
    }

    // Stores the bytes under the name, with a last-modified time later than the one before.
    private Snapshot store(String fileName, String description, byte[] data) {
        Snapshot before = mStore.get(fileName);
        long time = System.currentTimeMillis();
        if (before != null) { time = Math.max(time, before.getMetadata().getLastModifiedTimestamp() + 1); }
        Snapshot stored = new Snapshot(new SnapshotMetadata(fileName, description, time), new SnapshotContents(data));
        mStore.put(fileName, stored);
        return stored;
    }

    private static Snapshot copy(Snapshot stored) {
        return new Snapshot(stored.getMetadata(), new SnapshotContents(stored.getSnapshotContents().readFully()));
    }

    public static class DataOrConflict<T> {
        private final T mData;
        private final SnapshotConflict mConflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            mData = data;
            mConflict = conflict;
        }

        public boolean isConflict() {
            return mConflict != null;
        }

        public T getData() {
            return mData;
        }

        public SnapshotConflict getConflict() {
            return mConflict;
        }
    }

    // A conflict between two saves of one snapshot; this single in-memory store never makes one.
    public interface SnapshotConflict {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }
}
