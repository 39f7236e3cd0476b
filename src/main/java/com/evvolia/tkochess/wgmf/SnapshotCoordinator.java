/*
 * Tracks which snapshot names are open, in one map guarded by the object's lock, and completes
 * waiters when a name closes. The open methods mark a name open before asking the client, and
 * release it only if that open fails. commitAndClose and discardAndClose release it when their
 * task finishes, with or without an error. waitForClosed hands back a task that is already done
 * when the name is not open, or one that setClosed finishes later. Opening does not wait by
 * itself: the guard holds only when a caller chains its open onto the task from waitForClosed for
 * the same name.
 */
package com.evvolia.tkochess.wgmf;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

// Keeps the cloud save from opening a snapshot file while another handle on it is still open.
public class SnapshotCoordinator {

    /**
     * The instance getInstance hands out, so callers that go through it share one set of open
     * names.
     */
    private static final SnapshotCoordinator theInstance = new SnapshotCoordinator();
    // Runs a listener on the thread that completes the task, so a file is marked closed at once.
    private static final Executor IMMEDIATE = new Executor() {
        @Override
        public void execute(@NonNull Runnable runnable) { runnable.run(); }
    };

    // open file name -> tasks waiting for it to close
    private final Map<String, List<TaskCompletionSource<Result>>> mOpenFiles = new HashMap<>();

    public static SnapshotCoordinator getInstance() {
        return theInstance;
    }

    /**
     * Synchronized with setClosed, so a close cannot fall between the lookup and the add and leave
     * the queued task unfinished; both paths give a SUCCESS status, never a failure.
     */
    public synchronized Task<Result> waitForClosed(String filename) {
        TaskCompletionSource<Result> source = new TaskCompletionSource<>();
        List<TaskCompletionSource<Result>> waiting = mOpenFiles.get(filename);
        if (waiting == null) {
            source.setResult(new Status(CommonStatusCodes.SUCCESS));
        } else {
            waiting.add(source);
        }
        return source.getTask();
    }

    /**
     * On success the name stays open until the snapshot is committed or discarded through this
     * class; opening the same name twice keeps one entry, so the first close releases it.
     */
    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String filename, boolean createIfNotFound) {
        setOpen(filename);
        return closeOnFailure(client.open(filename, createIfNotFound), filename);
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, SnapshotMetadata metadata) {
        setOpen(metadata.getUniqueName());
        return closeOnFailure(client.open(metadata), metadata.getUniqueName());
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        // The name comes from the snapshot's metadata, so it must equal the name the file was
        // opened under, or that entry is never released.
        return closeOnComplete(client.commitAndClose(snapshot, change), snapshot.getMetadata().getUniqueName());
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        return closeOnComplete(client.discardAndClose(snapshot), snapshot.getMetadata().getUniqueName());
    }

    private synchronized void setOpen(String filename) {
        if (!mOpenFiles.containsKey(filename)) {
            mOpenFiles.put(filename, new ArrayList<TaskCompletionSource<Result>>());
        }
    }

    private synchronized void setClosed(String filename) {
        // Removing first means that closing a name twice, or one never opened, completes nothing
        // the second time.
        List<TaskCompletionSource<Result>> waiting = mOpenFiles.remove(filename);
        if (waiting != null) {
            for (TaskCompletionSource<Result> source : waiting) {
                source.setResult(new Status(CommonStatusCodes.SUCCESS));
            }
        }
    }

    private <T> Task<T> closeOnFailure(Task<T> task, final String filename) {
        return task.addOnFailureListener(IMMEDIATE, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) { setClosed(filename); }
        });
    }

    private <T> Task<T> closeOnComplete(Task<T> task, final String filename) {
        return task.addOnCompleteListener(IMMEDIATE, new OnCompleteListener<T>() {
            @Override
            public void onComplete(@NonNull Task<T> completed) { setClosed(filename); }
        });
    }
}
