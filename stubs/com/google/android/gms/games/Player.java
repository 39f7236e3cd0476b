// Stand-in for a Play Games player: its id is derived from the signed-in account.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Player {
    private final String mPlayerId;

    Player(GoogleSignInAccount account) {
        mPlayerId = "player:" + account.getEmail();
    }

    public String getPlayerId() {
        return mPlayerId;
    }
}
