// Stand-in for Play Games' room update callback.
package com.google.android.gms.games.multiplayer.realtime;

/**
 * Empty here; abstract in the SDK.
 */
public abstract class RoomUpdateCallback {
    public void onRoomCreated(int statusCode, Room room) { }
    public void onJoinedRoom(int statusCode, Room room) { }
    public void onLeftRoom(int statusCode, String roomId) { }
    public void onRoomConnected(int statusCode, Room room) { }
}
