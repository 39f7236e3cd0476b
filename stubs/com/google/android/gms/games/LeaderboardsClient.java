// Stand-in for Play Games' leaderboards: each player's best score per board, kept in memory for
// the life of the process; the leaderboards screen's Intent carries them as extras.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class LeaderboardsClient {
    // player id -> leaderboard id -> best score
    private static final PlayerStore<Long> sScores = new PlayerStore<>();

    private final Map<String, Long> mScores;

    LeaderboardsClient(Player player) {
        mScores = sScores.of(player);
    }

    public void submitScore(String leaderboardId, long score) {
        Long best = mScores.get(leaderboardId);
        // Keeps the highest score; Play Games boards may rank lower scores first.
        if (best == null || best < score) { mScores.put(leaderboardId, score); }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        for (Map.Entry<String, Long> entry : mScores.entrySet()) {
            intent.putExtra(entry.getKey(), (long) entry.getValue());
        }
        return Tasks.forResult(intent);
    }
}
