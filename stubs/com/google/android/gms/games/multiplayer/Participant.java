// Stand-in for a participant of a Play Games room.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public class Participant {
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;

    private final String mParticipantId;
    private final Player mPlayer;
    private int mStatus = STATUS_JOINED;

    public Participant(String participantId, Player player) {
        mParticipantId = participantId;
        mPlayer = player;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * The SDK's Participant has no setter; its status comes from the service.
     */
    public void setStatus(int status) {
        mStatus = status;
    }
}
