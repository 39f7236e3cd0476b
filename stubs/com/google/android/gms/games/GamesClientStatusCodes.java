// Stand-in for Play Games' client status codes: the codes that the stand-ins fail with, and their names.
package com.google.android.gms.games;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GamesClientStatusCodes {
    public static final int SNAPSHOT_NOT_FOUND = 4000;
    public static final int REAL_TIME_ROOM_NOT_JOINED = 7004;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SNAPSHOT_NOT_FOUND: return "SNAPSHOT_NOT_FOUND";
            case REAL_TIME_ROOM_NOT_JOINED: return "REAL_TIME_ROOM_NOT_JOINED";
            default: return CommonStatusCodes.getStatusCodeString(statusCode);
        }
    }
}
