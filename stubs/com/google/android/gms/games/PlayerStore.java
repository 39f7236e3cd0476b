// Part of the Play Games stand-in: each player's data of one kind, kept in memory for the life of
// the process, as the service keeps it.
package com.google.android.gms.games;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class PlayerStore<V> {
    private final Map<String, Map<String, V>> mByPlayer = new HashMap<>();

    synchronized Map<String, V> of(Player player) {
        Map<String, V> data = mByPlayer.get(player.getPlayerId());
        if (data == null) {
            data = new LinkedHashMap<>();
            mByPlayer.put(player.getPlayerId(), data);
        }
        return data;
    }
}
