// Stand-in for Play Games' achievements: each player's achievement states kept in memory for the
// life of the process; the achievements screen's Intent carries them as extras.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class AchievementsClient {
    private static final String REVEALED = "revealed";
    private static final String UNLOCKED = "unlocked";

    // player id -> achievement id -> steps reached (Integer), or REVEALED / UNLOCKED
    private static final PlayerStore<Object> sStates = new PlayerStore<>();

    private final Map<String, Object> mStates;

    AchievementsClient(Player player) {
        mStates = sStates.of(player);
    }

    /**
     * Steps never unlock here, unlike Play Games, and an increment overwrites an unlocked state.
     */
    public void increment(String id, int numSteps) {
        Object state = mStates.get(id);
        mStates.put(id, (state instanceof Integer ? (Integer) state : 0) + numSteps);
    }

    public void reveal(String id) {
        if (!mStates.containsKey(id)) { mStates.put(id, REVEALED); }
    }

    public void unlock(String id) {
        mStates.put(id, UNLOCKED);
    }

    public Task<Intent> getAchievementsIntent() {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        for (Map.Entry<String, Object> entry : mStates.entrySet()) {
            if (entry.getValue() instanceof Integer) {
                intent.putExtra(entry.getKey(), (Integer) entry.getValue());
            } else {
                intent.putExtra(entry.getKey(), (String) entry.getValue());
            }
        }
        return Tasks.forResult(intent);
    }
}
