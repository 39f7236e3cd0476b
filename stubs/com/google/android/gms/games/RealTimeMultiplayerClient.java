// Stand-in for Play Games' real-time rooms: a small relay inside this process. A client that
// creates a room joins a waiting room of the same variant, or opens one that waits for the number
// of players its auto-match criteria ask for; messages go to the recipient's listener. Callbacks
// and messages are posted to the main looper, as the real service answers asynchronously.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealTimeMultiplayerClient {

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Object sLock = new Object();
    private static final Map<String, Room> sRooms = new HashMap<>();
    // variant -> the room that waits for players, and how many players it waits for in all
    private static final Map<Integer, Room> sWaitingRooms = new HashMap<>();
    private static final Map<Room, Integer> sRoomSizes = new HashMap<>();
    private static final Map<Participant, RoomConfig> sConfigs = new HashMap<>();
    private static int sLastRoomNumber = 0;
    private static int sLastTokenId = 0;

    private final Player mPlayer;

    RealTimeMultiplayerClient(Player player) {
        mPlayer = player;
    }

    public Task<Void> create(final RoomConfig config) {
        final Room room;
        final boolean full;
        synchronized (sLock) {
            // Matching uses only the variant, and a room fills at 1 + max_automatch_players (max 1
            // gives two players); the criteria's minimum and exclusive bit mask, which the service
            // matches on, are ignored here.
            Room waiting = sWaitingRooms.get(config.getVariant());
            if (waiting == null) {
                waiting = new Room("room_" + (++sLastRoomNumber), config.getVariant());
                sRooms.put(waiting.getRoomId(), waiting);
                sRoomSizes.put(waiting, 1 + config.getAutoMatchCriteria().getInt("max_automatch_players"));
                sWaitingRooms.put(config.getVariant(), waiting);
            }
            room = waiting;
            sConfigs.put(room.addParticipant(mPlayer), config);
            full = room.getParticipants().size() >= sRoomSizes.get(room);
            if (full) { sWaitingRooms.remove(config.getVariant()); }
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                config.getRoomUpdateCallback().onRoomCreated(GamesCallbackStatusCodes.OK, room);
                if (full) { sMainHandler.post(connect(room)); }
            }
        });
        return Tasks.forResult(null);
    }

    // Tells every player of a full room of the others and that the room is connected.
    private static Runnable connect(final Room room) {
        return new Runnable() {
            @Override
            public void run() {
                for (Participant participant : room.getParticipants()) {
                    RoomConfig config = configOf(participant);
                    RoomStatusUpdateCallback statusCallback = config.getRoomStatusUpdateCallback();
                    if (statusCallback != null) {
                        // Only onPeerJoined and onConnectedToRoom are called here; the service
                        // also reports onRoomConnecting, onRoomAutoMatching and onPeersConnected
                        // as a room fills.
                        statusCallback.onPeerJoined(room, othersOf(room, participant));
                        statusCallback.onConnectedToRoom(room);
                    }
                    config.getRoomUpdateCallback().onRoomConnected(GamesCallbackStatusCodes.OK, room);
                }
            }
        };
    }

    public Task<Intent> getWaitingRoomIntent(Room room, int minParticipantsToStart) {
        // Returns a plain Intent carrying the room id and minimum as extras, not the service's
        // waiting-room screen.
        Intent intent = new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM");
        intent.putExtra("room_id", room.getRoomId());
        intent.putExtra("min_participants_to_start", minParticipantsToStart);
        return Tasks.forResult(intent);
    }

    public Task<Integer> sendReliableMessage(byte[] messageData, String roomId, final String recipientParticipantId,
                                             final ReliableMessageSentCallback callback) {
        final byte[] data = messageData.clone();
        final RoomConfig recipientConfig;
        final int tokenId;
        synchronized (sLock) {
            Participant recipient = joined(roomId, mPlayer.getPlayerId()) == null ? null : joined(roomId, recipientParticipantId);
            if (recipient == null) { return notJoined(); }
            recipientConfig = configOf(recipient);
            tokenId = ++sLastTokenId;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (recipientConfig.getOnMessageReceivedListener() != null) {
                    recipientConfig.getOnMessageReceivedListener().onRealTimeMessageReceived(new RealTimeMessage(data));
                }
                if (callback != null) {
                    callback.onRealTimeMessageSent(GamesCallbackStatusCodes.OK, tokenId, recipientParticipantId);
                }
            }
        });
        return Tasks.forResult(tokenId);
    }

    public Task<Void> leave(final RoomConfig config, final String roomId) {
        final Room room;
        final Participant leaving;
        synchronized (sLock) {
            leaving = joined(roomId, mPlayer.getPlayerId());
            if (leaving == null) { return notJoined(); }
            room = sRooms.get(roomId);
            leaving.setStatus(Participant.STATUS_LEFT);
            sWaitingRooms.values().remove(room);
            if (othersOf(room, leaving).isEmpty()) {
                sRooms.remove(roomId);
                sRoomSizes.remove(room);
                for (Participant participant : room.getParticipants()) { sConfigs.remove(participant); }
            }
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                config.getRoomUpdateCallback().onLeftRoom(GamesCallbackStatusCodes.OK, roomId);
                for (Participant participant : room.getParticipants()) {
                    if (participant.getStatus() == Participant.STATUS_JOINED
                            && configOf(participant).getRoomStatusUpdateCallback() != null) {
                        configOf(participant).getRoomStatusUpdateCallback()
                                .onPeerLeft(room, Collections.singletonList(leaving.getParticipantId()));
                    }
                }
            }
        });
        return Tasks.forResult(null);
    }

    // The participant of the room, named by its participant id or its player's id, while it is
    // joined there; else null.
    private static Participant joined(String roomId, String id) {
        Room room = roomId == null ? null : sRooms.get(roomId);
        if (room == null) { return null; }
        for (Participant participant : room.getParticipants()) {
            if ((participant.getParticipantId().equals(id) || participant.getPlayer().getPlayerId().equals(id))
                    && participant.getStatus() == Participant.STATUS_JOINED) { return participant; }
        }
        return null;
    }

    // Ids of the other joined participants of the room.
    private static List<String> othersOf(Room room, Participant participant) {
        List<String> others = new ArrayList<>();
        for (Participant other : room.getParticipants()) {
            if (other != participant && other.getStatus() == Participant.STATUS_JOINED) { others.add(other.getParticipantId()); }
        }
        return others;
    }

    private static RoomConfig configOf(Participant participant) {
        synchronized (sLock) {
            return sConfigs.get(participant);
        }
    }

    private static <T> Task<T> notJoined() {
        return Tasks.forException(new ApiException(new Status(GamesClientStatusCodes.REAL_TIME_ROOM_NOT_JOINED)));
    }
}
