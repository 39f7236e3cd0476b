// Stand-in for a Play Games real-time room: its id, variant and participants.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room {
    private final String mRoomId;
    private final int mVariant;
    private final ArrayList<Participant> mParticipants = new ArrayList<>();

    public Room(String roomId, int variant) {
        mRoomId = roomId;
        mVariant = variant;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public int getVariant() {
        return mVariant;
    }

    public synchronized ArrayList<Participant> getParticipants() {
        return new ArrayList<>(mParticipants);
    }

    public synchronized String getParticipantId(String playerId) {
        for (Participant participant : mParticipants) {
            if (participant.getPlayer().getPlayerId().equals(playerId)) { return participant.getParticipantId(); }
        }
        return null;
    }

    /**
     * The SDK's Room has no such method; the service adds participants and assigns their ids.
     */
    public synchronized Participant addParticipant(Player player) {
        Participant participant = new Participant("p_" + (mParticipants.size() + 1), player);
        mParticipants.add(participant);
        return participant;
    }
}
