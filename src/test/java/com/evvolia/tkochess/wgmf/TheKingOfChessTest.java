/*
 * Robolectric tests that drive TheKingOfChess through the static methods native code calls, then
 * check what the activity sends back: the message buffer mJniMsg, the last array handed to the
 * methods NativeGame replaces, the stored record, and the intents and toasts it starts. Each test
 * builds one activity with launch, may sign in by answering the sign-in screen, acts, and idles
 * the main looper so posted work runs before asserting. Multiplayer tests add an Opponent, a
 * second Play Games client in the same process, and wait on the game's worker thread with awaitJni
 * or a polling loop. NativeGame.last and the SnapshotCoordinator instance are static and outlive a
 * test; launch resets the former.
 */
package com.evvolia.tkochess.wgmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers NativeGame for every test here, so the two methods it implements record their argument
 * instead of reaching native code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TheKingOfChessTest.NativeGame.class)
public class TheKingOfChessTest {
    /**
     * Only the tests that need both ads use this; the others run on Robolectric's default
     * qualifiers, which the small-screen test relies on.
     */
    static final String TALL = "w411dp-h891dp-xxhdpi";
    /**
     * Fourteen fields, read at launch as 7 wins, 3 losses, 12 games in mVs, then eleven counters
     * into m_aTotalCnt.
     */
    static final String RECORD = "7,3,12,1,2,3,4,5,6,7,8,9,10,11";

    private ActivityController<TheKingOfChess> controller;

    // Keeps the last message that the game hands to native code, from any thread.
    @Implements(TheKingOfChess.class)
    public static class NativeGame extends ShadowActivity {
        /**
         * Volatile because the game's worker thread writes it while the test thread polls it.
         */
        static volatile byte[] last;

        /**
         * Cloned so that later writes by the game to its own buffer do not change what the test
         * reads.
         */
        @Implementation
        protected static void doneGooPlayMessage(byte[] cmd) { last = cmd.clone(); }

        /**
         * Keeps only the byte array; win and lose are not recorded, so tests can check the array
         * alone.
         */
        @Implementation
        protected static void doneGooPlayOtherScore(byte[] w_move, int win, int lose) { last = w_move.clone(); }
    }

    @After
    public void signOutAndClose() throws InterruptedException {
        if (controller == null) { return; }
        // Logging out first stops the remembered account from signing the next test's launch in,
        // as a relaunch otherwise does.
        TheKingOfChess.doGooPlayLogout();
        idle();
        controller.pause().stop().destroy();
        idle();
        // lets a game's worker thread see mbThreadEnd and stop
        Thread.sleep(250);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences record() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("", 0);
    }

    TheKingOfChess launch() {
        // One zero byte, so a command left by an earlier test cannot satisfy awaitJni and reading
        // last[0] cannot fail.
        NativeGame.last = new byte[1];
        controller = Robolectric.buildActivity(TheKingOfChess.class).setup();
        idle();
        return controller.get();
    }

    // Answers the sign-in screen that doGooPlayLogIn starts, as the host does; null backs out.
    static void answerSignIn(TheKingOfChess activity, String accountName) {
        // The sign-in screen is the next intent started for result; a null name answers
        // RESULT_CANCELED with no data, otherwise RESULT_OK with the account name as an extra.
        TheKingOfChess.doGooPlayLogIn();
        idle();
        Intent signIn = startedForResult(activity);
        Intent answer = accountName == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        shadowOf(activity).receiveResult(signIn, accountName == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        idle();
    }

    TheKingOfChess signedIn(String accountName) {
        TheKingOfChess activity = launch();
        answerSignIn(activity, accountName);
        return activity;
    }

    static List<AdView> adViews(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<AdView> ads = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) { ads.add((AdView) content.getChildAt(i)); }
        }
        return ads;
    }

    static String cloudRecord(Activity activity, String accountName) {
        SnapshotsClient client = Games.getSnapshotsClient(activity, new GoogleSignInAccount(accountName));
        // Calls getResult at once, so the open task must already be complete, since Task.getResult
        // throws otherwise; the file is not closed afterwards.
        return new String(client.open("snapshotChess", false).getResult().getData().getSnapshotContents().readFully());
    }

    static Intent startedForResult(TheKingOfChess activity) {
        // Each call consumes one started intent and gives null when none is left, so two screens
        // opened in a row are read in order.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    @Test
    @Config(qualifiers = TALL)
    public void launchReadsTheStoredRecordAndPlacesTheAdsOnATallScreen() {
        // commit writes synchronously, so the record is in place before onCreate reads it.
        record().edit().putString("", RECORD).commit();
        TheKingOfChess activity = launch();

        assertEquals(7, activity.mWin);
        assertEquals(3, activity.mLose);
        assertEquals(12, activity.mVs);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, activity.m_aTotalCnt);
        // 140 on this tall screen, against 0 on the default one checked in the next test.
        assertEquals(140, activity.mDlgDH);
        List<AdView> ads = adViews(activity);
        assertEquals(2, ads.size());
        // Both ads begin hidden; only doBannerAdView and doMiddleAdView show them.
        assertEquals(View.GONE, ads.get(0).getVisibility());
        assertEquals(View.GONE, ads.get(1).getVisibility());
        assertSame(activity, activity.gdprManager.activity);
        assertSame(activity, activity.moreManager.activity);
    }

    @Test
    public void aSmallScreenGetsNoBannerAndNoMiddleAd() {
        TheKingOfChess activity = launch();

        assertEquals(0, activity.mDlgDH);
        // No banner is created on the default screen, and a request for the middle ad adds no
        // view.
        assertNull(TheKingOfChess.adView);
        TheKingOfChess.doMiddleAdView(true);
        idle();
        assertTrue(adViews(activity).isEmpty());
    }

    @Test
    public void signInSendsJGooAndMergesTheCloudRecord() {
        record().edit().putString("", RECORD).commit();
        TheKingOfChess activity = launch();
        // The cloud copy is written before sign-in, under the same account, so the merge on
        // sign-in finds it.
        SnapshotsClient cloud = Games.getSnapshotsClient(activity, new GoogleSignInAccount("ann@example.com"));
        Snapshot saved = cloud.open("snapshotChess", true).getResult().getData();
        saved.getSnapshotContents().writeBytes("9,1,10,0,0,0,0,0,0,0,0,0,0,20".getBytes());
        cloud.commitAndClose(saved, new SnapshotMetadataChange.Builder().build());

        answerSignIn(activity, "ann@example.com");

        // Byte 1 after J_GOO is 1 for a successful sign-in and 0 for a cancelled one, as the
        // cancel test checks.
        assertEquals(activity.J_GOO, activity.mJniMsg[0]);
        assertEquals(1, activity.mJniMsg[1]);
        // Each field keeps the larger of the two: local 7,3,12,…,11 and cloud 9,1,10,…,20 give 9
        // wins, 3 losses, 12 games and a last counter of 20.
        assertEquals("9,3,12,1,2,3,4,5,6,7,8,9,10,20", record().getString("", ""));
        assertEquals(9, activity.mWin);
    }

    @Test
    public void aConflictResolvedOnLoadIsReadAndItsFileClosed() {
        TheKingOfChess activity = signedIn("fay@example.com");
        SnapshotsClient cloud = Games.getSnapshotsClient(activity, new GoogleSignInAccount("fay@example.com"));
        // Opening through the coordinator marks the file open, so waitForClosed can only complete
        // once the game closes it.
        SnapshotCoordinator.getInstance().open(cloud, "snapshotChess", true);
        Snapshot chosen = new Snapshot(new SnapshotMetadata("snapshotChess", "", 1),
                new SnapshotContents("5,0,5,0,0,0,0,0,0,0,0,0,0,0".getBytes()));

        activity.processSnapshotOpenResult("conflict", chosen, true);
        idle();

        assertEquals(5, activity.mWin);
        assertTrue(SnapshotCoordinator.getInstance().waitForClosed("snapshotChess").isComplete());
    }

    @Test
    public void aCancelledSignInShowsAnErrorAndSendsJGooZero() {
        TheKingOfChess activity = launch();
        // Cleared so the latest toast is the one this sign-in raises.
        ShadowToast.reset();

        answerSignIn(activity, null);

        assertEquals(activity.J_GOO, activity.mJniMsg[0]);
        assertEquals(0, activity.mJniMsg[1]);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("12501"));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void aRememberedPlayerIsSignedInOnResumeUntilLogout() {
        signedIn("bob@example.com");
        // Destroyed without logging out, so the account stays remembered; launch then replaces
        // controller, and the after-test hook closes the second activity.
        controller.pause().stop().destroy();

        TheKingOfChess activity = launch();
        // No sign-in screen is answered here; the J_GOO with 1 comes from the remembered account
        // on resume.
        assertEquals(activity.J_GOO, activity.mJniMsg[0]);
        assertEquals(1, activity.mJniMsg[1]);

        TheKingOfChess.doGooPlayLogout();
        idle();
        assertEquals(0, activity.mJniMsg[1]);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void leaderboardsAndAchievementsOpenTheirScreensWhenSignedIn() {
        TheKingOfChess activity = signedIn("dan@example.com");

        TheKingOfChess.doLeaderboards();
        idle();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", startedForResult(activity).getAction());
        TheKingOfChess.doAchievement();
        idle();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", startedForResult(activity).getAction());
    }

    @Test
    public void withoutSignInThePlayGamesCallsStartNothing() {
        TheKingOfChess activity = launch();

        TheKingOfChess.doLeaderboards();
        TheKingOfChess.doAchievement();
        TheKingOfChess.doMultiPlayRoomEnter();
        idle();
        assertNull(startedForResult(activity));
        // mJniMsg still holds the J_GOO that launching left, so none of the three calls sent
        // anything to native code either.
        assertEquals(activity.J_GOO, activity.mJniMsg[0]);
    }

    @Test
    public void aGameResultIsStoredLocallyOnPlayGamesAndInTheCloud() {
        TheKingOfChess activity = signedIn("cara@example.com");

        TheKingOfChess.doMutiPlayResult(1, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, true, false, false);
        idle();

        // Starting from no stored record, one result gives 1 win, 0 losses, 1 game and counters 2
        // and 3, and the same string lands both locally and in the cloud.
        String expected = "1,0,1,2,3,0,0,0,0,0,0,0,0,0";
        assertEquals(1, activity.mVs);
        assertEquals(expected, record().getString("", ""));
        assertEquals(expected, cloudRecord(activity, "cara@example.com"));
        TheKingOfChess.doAchievement();
        idle();
        Intent achievements = startedForResult(activity);
        // The achievement and leaderboard values are read back as extras on the screen's intent,
        // keyed by their ids: increments as ints, states as strings.
        assertEquals(1, achievements.getIntExtra(activity.getString(R.string.achievement_vs_100_online_only), 0));
        assertEquals(2, achievements.getIntExtra(activity.getString(R.string.achievement_check_100_online_only), 0));
        assertEquals(3, achievements.getIntExtra(activity.getString(R.string.achievement_all_10000_online_only), 0));
        assertEquals("unlocked", achievements.getStringExtra(activity.getString(R.string.achievement_perfect_win_online_only)));
        TheKingOfChess.doLeaderboards();
        idle();
        assertEquals(1L, startedForResult(activity).getLongExtra(activity.getString(R.string.leaderboard_win), 0));
    }

    @Test
    public void gameResultRulesCapCountersAndStreaks() {
        TheKingOfChess activity = signedIn("eve@example.com");
        // With 100 games already counted, this game adds no step to the hundred-games achievement,
        // as checked below.
        activity.mVs = 100;
        // With four already counted, this result is expected to add one step to the five-count
        // achievement and reveal the ten-count one.
        activity.m_aTotalCnt[activity.CNT_ENPASS] = 4;

        TheKingOfChess.doMutiPlayResult(5, 0, 0, 0, 0, 0, 0, 0, 3, 2, 4, 5, 6, false, false, false);
        idle();
        // The call passed 3, 2, 4, 5 and 6 for these slots, yet each holds 1, so the rules cap
        // each per-game count at 1.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1}, activity.m_aCount);
        assertEquals(1, activity.mStraightWin);
        TheKingOfChess.doMutiPlayResult(5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false);
        idle();
        // A result with 1 as the second argument resets the streak to 0.
        assertEquals(0, activity.mStraightWin);

        TheKingOfChess.doAchievement();
        idle();
        Intent achievements = startedForResult(activity);
        assertFalse(achievements.hasExtra(activity.getString(R.string.achievement_vs_100_online_only)));
        assertEquals(1, achievements.getIntExtra(activity.getString(R.string.achievement_enpassant_5_online_only), 0));
        assertEquals("revealed", achievements.getStringExtra(activity.getString(R.string.achievement_enpassant_10_online_only)));
        assertEquals("unlocked", achievements.getStringExtra(activity.getString(R.string.achievement_win_5_online_only)));
    }

    @Test
    public void mergingKeepsTheLargerValuesAndIgnoresBadRecords() {
        TheKingOfChess activity = launch();
        activity.setUserWinLose(RECORD);

        // Each field keeps its larger value: wins stay 7 over 5, while losses, games and counter 1
        // rise to 4, 20 and 9.
        activity.setUserWinLose("5,4,20,0,9,0,0,0,0,0,0,0,0,0");
        assertEquals(7, activity.mWin);
        assertEquals(4, activity.mLose);
        assertEquals(20, activity.mVs);
        assertEquals(9, activity.m_aTotalCnt[1]);
        // A record with too few fields changes nothing, even where its values are larger.
        activity.setUserWinLose("50,40,30");
        // One non-number field makes the whole record ignored.
        activity.setUserWinLose("50,40,30,1,1,1,1,1,1,1,1,1,1,x");
        assertEquals(7, activity.mWin);
        // The merge is written back, so the stored string shows the merged values.
        assertEquals("7,4,20,1,9,3,4,5,6,7,8,9,10,11", record().getString("", ""));
    }

    @Test
    public void scoresSurviveTheByteConversion() {
        // Includes a set sign bit and all ones, so sign extension of a byte must not leak into the
        // rebuilt int.
        for (int value : new int[] {0, 300, 0x80FF7F01, -1, Integer.MAX_VALUE}) {
            byte[] bytes = TheKingOfChess.con_tobyte(value);
            assertEquals(value, TheKingOfChess.con_makeint(bytes[0], bytes[1], bytes[2], bytes[3]));
        }
        // Most significant byte first: 300 is 1 × 256 + 44.
        assertArrayEquals(new byte[] {0, 0, 1, 44}, TheKingOfChess.con_tobyte(300));
    }

    @Test
    @Config(qualifiers = TALL)
    public void adsShowAndHideOnRequest() {
        TheKingOfChess activity = launch();
        List<AdView> ads = adViews(activity);
        AdView banner = TheKingOfChess.adView;
        // The banner is the static adView; the other AdView in the content view is the middle ad.
        ads.remove(banner);
        AdView middle = ads.get(0);

        TheKingOfChess.doBannerAdView(true);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        TheKingOfChess.doMiddleAdView(true);
        idle();
        // Showing the middle ad hides the banner, and hiding it again brings back the banner that
        // had been shown.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, middle.getVisibility());
        TheKingOfChess.doMiddleAdView(false);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, middle.getVisibility());
        TheKingOfChess.doBannerAdView(false);
        idle();
        assertEquals(View.GONE, banner.getVisibility());

        assertTrue(activity.mbInterAdReady);
        TheKingOfChess.doFullAdView();
        // Runs only the first posted task, so the test sees the state after the full-screen ad is
        // shown and before it is ready again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(activity.mbInterAdReady);
        idle();
        assertTrue(activity.mbInterAdReady);
    }

    static void assertStarted(Activity activity, String page) {
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(page, started.getDataString());
    }

    @Test
    public void storeLinksOpenTheRightPages() {
        TheKingOfChess activity = launch();
        String own = "market://details?id=" + activity.getPackageName();

        // doRecommand and doHome both open this game's own store page.
        TheKingOfChess.doRecommand();
        assertStarted(activity, own);
        TheKingOfChess.doPremium();
        assertStarted(activity, "market://details?id=com.tatagames.chess");
        // Only the part after the comma becomes the package in the link.
        TheKingOfChess.doGameCall("icon.webp,com.example.other");
        assertStarted(activity, "market://details?id=com.example.other");
        TheKingOfChess.doHome();
        assertStarted(activity, own);

        TheKingOfChess.doToastMessage("Checkmate!");
        idle();
        assertEquals("Checkmate!", ShadowToast.getTextOfLatestToast());
    }

    // The opponent's phone: a second Play Games client in this process, matched by the relay.
    static class Opponent extends RoomUpdateCallback implements OnRealTimeMessageReceivedListener {
        final RealTimeMultiplayerClient client;
        final RoomConfig config;
        final String playerId;
        final List<byte[]> packets = new ArrayList<>();
        /**
         * Null until onRoomConnected runs; send needs it.
         */
        Room room;

        Opponent(TheKingOfChess activity, String accountName) {
            GoogleSignInAccount account = new GoogleSignInAccount(accountName);
            client = Games.getRealTimeMultiplayerClient(activity, account);
            // The player id finds this client's own participant id in the room, so send can skip
            // itself.
            playerId = Games.getPlayersClient(activity, account).getCurrentPlayer().getResult().getPlayerId();
            // Criteria of exactly one auto-matched opponent and no exclusive bitmask, with the
            // game's own variant so both clients end in one room.
            config = RoomConfig.builder(this).setOnMessageReceivedListener(this)
                    .setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0))
                    .setVariant(activity.mCurrentChannel).build();
            // Idling after create lets room callbacks run before the constructor returns.
            client.create(config);
            idle();
        }

        @Override
        public void onRoomConnected(int statusCode, Room room) {
            this.room = room;
        }

        @Override
        public void onRealTimeMessageReceived(RealTimeMessage message) {
            packets.add(message.getMessageData());
        }

        /**
         * Throws when no packet has arrived yet.
         */
        byte[] lastPacket() {
            return packets.get(packets.size() - 1);
        }

        void send(byte[] packet) {
            String myId = room.getParticipantId(playerId);
            for (Participant participant : room.getParticipants()) {
                if (!participant.getParticipantId().equals(myId)) {
                    client.sendReliableMessage(packet, room.getRoomId(), participant.getParticipantId(), null);
                }
            }
            // Idling here runs the game's receive handling before send returns, which lets tests
            // check mJniMsg straight after.
            idle();
        }
    }

    // Idles the main looper until the game's worker thread has told native code the command.
    static void awaitJni(byte command, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms up to the limit, idling each round so any work posted to the main
        // looper runs.
        while (NativeGame.last[0] != command && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        // A timeout fails here, showing the command that did arrive instead.
        assertEquals(command, NativeGame.last[0]);
    }

    // Enters a quick match as native code does and lets the opponent join the waiting room.
    Opponent enterRoom(String name) {
        TheKingOfChess activity = signedIn(name + "@example.com");
        TheKingOfChess.doMultiPlayRoomEnter();
        idle();
        // Entering the room leaves the game waiting on the waiting-room screen, answered in
        // startGame or in the cancel test.
        assertEquals(activity.J_WAIT, activity.mJniMsg[0]);
        return new Opponent(activity, name + "-rival@example.com");
    }

    // Plays the colour exchange and the start handshake; the opponent, with the higher random
    // bytes, is white.
    Opponent startGame(String name) throws InterruptedException {
        Opponent opponent = enterRoom(name);
        TheKingOfChess activity = controller.get();
        // RESULT_OK answers the waiting-room screen as if the match was ready.
        shadowOf(activity).receiveResult(startedForResult(activity), Activity.RESULT_OK, null);
        idle();
        byte[] confirm = opponent.lastPacket();
        assertEquals(activity.P_CONFIRM, confirm[0]);
        // Bytes 5–8 of the game's confirm packet carry mWin as a big-endian int, the same encoding
        // as con_tobyte.
        assertEquals(activity.mWin, TheKingOfChess.con_makeint(confirm[5], confirm[6], confirm[7], confirm[8]));

        // Thirteen bytes, the length the game accepts; bytes 5–8 and 9–12 are two big-endian ints,
        // 0,0,1,44 = 300 and 0,0,0,9 = 9.
        opponent.send(new byte[] {activity.P_CONFIRM, 127, 127, 127, 127, 0, 0, 1, 44, 0, 0, 0, 9});
        awaitJni(activity.J_CONFIRM, 3000);
        // After J_CONFIRM come this side's colour and the opponent's two ints, copied byte for
        // byte.
        assertArrayEquals(new byte[] {activity.J_CONFIRM, activity.B_PIECE, 0, 0, 1, 44, 0, 0, 0, 9},
                Arrays.copyOf(NativeGame.last, 10));

        TheKingOfChess.doBroadCastStart();
        idle();
        assertEquals(activity.P_START, opponent.lastPacket()[0]);
        // The start answer is padded with zeros to the 13 bytes the game accepts.
        opponent.send(Arrays.copyOf(new byte[] {activity.P_START}, 13));
        awaitJni(activity.J_START, 3000);
        return opponent;
    }

    @Test
    public void aQuickMatchExchangesColoursAndStarts() throws InterruptedException {
        startGame("fay");
        // A started game leaves the worker thread in its in-game state.
        assertEquals(controller.get().THREAD_GAME_ING, controller.get().mThreadType);
    }

    @Test
    public void movesAndPromotionsTravelBothWays() throws InterruptedException {
        Opponent opponent = startGame("gus");
        TheKingOfChess activity = controller.get();

        TheKingOfChess.doPieceMove(4, 1, 4, 3);
        idle();
        assertArrayEquals(new byte[] {activity.P_MOVE, 4, 1, 4, 3}, Arrays.copyOf(opponent.lastPacket(), 5));
        TheKingOfChess.doPromotion(5);
        idle();
        assertArrayEquals(new byte[] {activity.P_PROMOTION, 5}, Arrays.copyOf(opponent.lastPacket(), 2));

        // (byte) 200 is -56 as a signed byte and reaches mJniMsg unchanged.
        opponent.send(Arrays.copyOf(new byte[] {activity.P_MOVE, 6, 7, 5, (byte) 200}, 13));
        assertArrayEquals(new byte[] {activity.J_MOVE, 6, 7, 5, (byte) 200}, Arrays.copyOf(activity.mJniMsg, 5));
        opponent.send(Arrays.copyOf(new byte[] {activity.P_PROMOTION, 3}, 13));
        assertArrayEquals(new byte[] {activity.J_PROMOTION, 3}, Arrays.copyOf(activity.mJniMsg, 2));
        // a packet of another length is dropped
        opponent.send(new byte[] {activity.P_MOVE, 1, 1, 1, 1});
        assertEquals(activity.J_PROMOTION, activity.mJniMsg[0]);
    }

    @Test
    public void aSilentOpponentIsPinged() throws InterruptedException {
        Opponent opponent = startGame("hal");
        TheKingOfChess activity = controller.get();

        // The opponent sends nothing after the start, so within seven seconds the game must send a
        // ping on its own.
        long end = System.currentTimeMillis() + 7000;
        while (opponent.lastPacket()[0] != activity.P_PING && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(activity.P_PING, opponent.lastPacket()[0]);
    }

    @Test
    public void leavingTheGameIsReportedOnBothSides() throws InterruptedException {
        Opponent opponent = startGame("ida");
        TheKingOfChess activity = controller.get();
        // When the opponent leaves the room, the game reports J_OTHER_L to native code.
        opponent.client.leave(opponent.config, opponent.room.getRoomId());
        idle();
        assertEquals(activity.J_OTHER_L, activity.mJniMsg[0]);

        TheKingOfChess.doMutlPlayEnd();
        idle();
        assertEquals(activity.J_LEAVE, activity.mJniMsg[0]);
        // with no room left, a move cannot be sent
        TheKingOfChess.doPieceMove(1, 1, 1, 2);
        idle();
        // Once the game has left, sending a move gives J_ERROR instead.
        assertEquals(activity.J_ERROR, activity.mJniMsg[0]);
    }

    @Test
    public void cancellingTheWaitingRoomGoesBack() {
        Opponent opponent = enterRoom("jon");
        TheKingOfChess activity = controller.get();

        shadowOf(activity).receiveResult(startedForResult(activity), Activity.RESULT_CANCELED, null);
        // J_BACK is set at once; J_LEAVE follows only after the looper idles.
        assertEquals(activity.J_BACK, activity.mJniMsg[0]);
        idle();
        assertEquals(activity.J_LEAVE, activity.mJniMsg[0]);
        // The opponent leaves its room too before the test ends.
        opponent.client.leave(opponent.config, opponent.room.getRoomId());
    }

    @Test
    public void stoppingTheAppDisconnects() throws InterruptedException {
        Opponent opponent = startGame("kim");
        TheKingOfChess activity = controller.get();

        // Stopping alone, with no destroy, is enough to report J_DISCONNECT; the after-test hook
        // destroys the activity.
        controller.pause().stop();
        assertEquals(activity.J_DISCONNECT, activity.mJniMsg[0]);
        opponent.client.leave(opponent.config, opponent.room.getRoomId());
    }
}
