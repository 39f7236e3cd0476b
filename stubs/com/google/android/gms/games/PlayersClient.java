// Stand-in for Play Games' players client.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final Player mPlayer;

    PlayersClient(Player player) {
        mPlayer = player;
    }

    public Task<Player> getCurrentPlayer() {
        // Answers at once; no service call.
        return Tasks.forResult(mPlayer);
    }
}
