/*
 * Hosts the Cocos2d-x game view and links its native code to AdMob ads, Google sign-in, Play Games
 * achievements, leaderboards, snapshots and two-player real-time matches. The static do* methods
 * post MSG_* codes to mHandler, so the work runs on the main thread, and replies go back through
 * the native done* methods, mostly doneGooPlayMessage with a byte buffer whose first byte is a J_*
 * code. A match runs from startQuickGame through the room callbacks and the waiting room into
 * workThread, which polls mThreadType and two confirm flags every 100 ms. Statistics are a
 * 14-integer comma string kept in SharedPreferences and in a snapshot, and the two are merged
 * field by field by taking the larger value.
 */
package com.evvolia.tkochess.wgmf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesCallbackStatusCodes;
import com.google.android.gms.games.GamesClientStatusCodes;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvolia.util.GdprManager;
import com.evvolia.util.MoreManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class TheKingOfChess extends Cocos2dxActivity {

    // Client used to sign in with Google APIs
    private GoogleSignInClient mGoogleSignInClient = null;
    // request codes we use when invoking an external activity
    private static final int RC_SIGN_IN = 10010;
    /**
     * Request code for the leaderboard and achievement screens; onActivityResult has no branch for
     * it, so those results only reach the superclass call.
     */
    static final int RC_UNUSED = 5001;
    /**
     * Request code of the waiting-room screen: onActivityResult turns its result into the colour
     * handshake or a return to native code, and dismissWaitingRoom closes the screen by this code.
     */
    static final int RC_WAITING_ROOM = 10002;
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

    // Client variables
    private AchievementsClient mAchievementsClient;
    /**
     * These clients, with mAchievementsClient above, are created in onConnected and set to null in
     * onDisconnected. While signed out, showLeaderboard and showAchievement dereference null and
     * the exception ends in mHandler's catch block.
     */
    private LeaderboardsClient mLeaderboardsClient;
    /**
     * Used for every snapshot open, resolve and close; loadFromSnapshot and saveSnapshot return
     * early unless a last signed-in account is present.
     */
    private SnapshotsClient mSnapshotsClient;
    static final String TAG = "TheKingOfChess";
    public static final String GAMEID = "1099";
    /**
     * The running instance, set near the end of onCreate and read by most static do* methods and
     * by workThread. While it is still null, entry points that only post a message fail inside
     * their try block and the request is dropped; doPieceMove, doPromotion and doMutiPlayResult
     * write fields before their try, so for them the exception reaches the caller.
     */
    public static TheKingOfChess mAct = null;
    /**
     * Stop flag for workThread, checked before each 100 ms cycle. The cancel, disconnect, error
     * and timeout paths set it, and only showWaitingRoom clears it, just before a new thread
     * starts; onConnectedToRoom also leaves the room when it finds the flag already set.
     */
    public static boolean mbThreadEnd;
    /**
     * Top banner, or null when neither the smart nor the standard banner fits the height budget
     * computed in onCreate; destroyed and set to null in onDestroy.
     */
    public static AdView adView;
    /**
     * Becomes true on the banner's first successful load and only onCreate resets it, so
     * MSG_BANNER_ON shows the banner only after one load has finished.
     */
    private boolean mbBannerAdReady = false;
    public InterstitialAd interstitial = null;
    /**
     * True from a finished interstitial load until that ad is closed; MSG_FULLAD shows the ad only
     * while it is true and otherwise starts a new load.
     */
    public boolean mbInterAdReady = false;
    /**
     * Medium-rectangle ad, created only when mDlgDH is above zero, so it stays null on screens 700
     * px high or less.
     */
    private AdView adHalfView = null;
    private String MY_AD_MIDDLE_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/MIDDLE_AD_UNIT_ID";
    /**
     * Set when the medium rectangle finishes loading; MSG_MIDDLEAD_ON shows the view only after
     * that and otherwise requests a load.
     */
    private boolean mbInterMiddleAdReady = false;
    /**
     * Vertical offset picked from screen height in onCreate and passed to doneMiddleAdLoc; while
     * it is zero, both middle-ad cases in mHandler do nothing.
     */
    public int mDlgDH = 0;
    /**
     * Filled from the comma string given to doGameCall; MSG_MOREGAMES opens the store page for
     * mstrPid.
     */
    public String mstrPid = null;
    public String mstrImgFile = null;
    public GdprManager gdprManager;
    public MoreManager moreManager;
    /**
     * Codes placed in Message.what by the static entry points and by workThread, then dispatched
     * by the switch in mHandler.
     */
    public final int MSG_RECOMMAND      = 101;
    public final int MSG_PREMIUM        = 102;
    public final int MSG_MOREGAMES      = 103;
    public final int MSG_FULLAD         = 104;
    public final int MSG_GOOLOGIN       = 105;
    public final int MSG_MULTI          = 106;
    public final int MSG_CHANNEL        = 107;
    public final int MSG_BROADCASTSTART = 108;
    public final int MSG_GAMESTART      = 109;
    public final int MSG_GAMEEND        = 110;
    public final int MSG_PIECEMOVE      = 111;
    public final int MSG_PROMOTION      = 112;
    public final int MSG_GAMERESULT     = 113;
    public final int MSG_PING           = 114;
    public final int MSG_LEADERBOARD    = 115;
    public final int MSG_ACHIEVEMENT    = 116;
    public final int MSG_GOOLOGOUT      = 117;
    public final int MSG_BANNER_ON      = 121;
    public final int MSG_BANNER_OFF     = 122;
    public final int MSG_MIDDLEAD_ON    = 124;
    public final int MSG_MIDDLEAD_OFF   = 125;
    public final int MSG_CROSSBANNER    = 126;
    public final int MSG_HOME           = 150;
    private static final int OUR_STATE_KEY = 0;
    boolean mAlreadyLoadedState = false;
    /**
     * Unique name of the snapshot opened when no metadata is passed, which is how each call to
     * loadFromSnapshot and saveSnapshot in this class passes it.
     */
    String mCurrentSaveName = "snapshotChess";
    /**
     * Win and loss totals as last reported through doMutiPlayResult, or as loaded and merged from
     * storage; sent to the peer in P_CONFIRM and stored as the first two fields of the stats
     * string.
     */
    public int mWin = 0;
    public int mLose = 0;
    /**
     * Consecutive results whose win total rose, counted only in the signed-in part of the result
     * handler; there, any result without a new win resets it to zero.
     */
    public int mStraightWin = 0;
    public int mDraw = 0;
    public int mStalemate = 0;
    /**
     * Number of finished online games; the result handler adds one per result before saving, and
     * it is stored as the third field.
     */
    public int mVs = 0;
    /**
     * Indices into m_aCount and m_aTotalCnt; index i is stored as field i + 3 of the stats string,
     * so CNT_DRAW lands in field 13 and the string has CNT_DRAW + 4 = 14 fields.
     */
    public final int CNT_CHECK = 0;
    public final int CNT_PAWN = 1;
    public final int CNT_KNIGHT = 2;
    public final int CNT_BISHOP = 3;
    public final int CNT_ROOK = 4;
    public final int CNT_QUEEN = 5;
    public final int CNT_ENPASS = 6;
    public final int CNT_CAST = 7;
    public final int CNT_PROM = 8;
    public final int CNT_STALEM = 9;
    public final int CNT_DRAW = 10;
    /**
     * Counts from the last finished game, as set by doMutiPlayResult; check and capture counts are
     * kept as given, the other five only as 0 or 1.
     */
    public int[] m_aCount = new int[CNT_DRAW + 1];
    /**
     * Running totals across games, which include the last game as soon as doMutiPlayResult adds
     * it; saved, loaded and merged together with the win and loss fields.
     */
    public int[] m_aTotalCnt = new int[CNT_DRAW + 1];
    /**
     * Per-game flags copied in doMutiPlayResult; each one that is set unlocks its achievement when
     * the result is processed while signed in.
     */
    public boolean m_bPerfectWin = false;
    public boolean m_bPerfectLose = false;
    public boolean m_bFastWin = false;
    /**
     * Filled asynchronously after sign-in; onConnectedToRoom maps it to this device's participant
     * id, which broadcastMessage skips when sending.
     */
    private String mPlayerId;
    /**
     * Used both as the SharedPreferences file name and as the key of the single stats string
     * inside that file.
     */
    String mPackageName = "";
	// multiplayer variables
	String mMyId = null;				// my client
	/**
	 * Id of the current room, set when the room is created or connected and cleared once a leave
	 * completes or the room disconnects. While it is null, broadcastMessage reports J_ERROR and
	 * leaveRoom does nothing.
	 */
	String mRoomId = null;
	/**
	 * Built by startQuickGame and needed again by leaveRoom; cleared together with mRoomId.
	 */
	RoomConfig mRoomConfig  = null;
	/**
	 * Replaced with the room's participant list by each callback that receives a room;
	 * broadcastMessage sends to every joined entry except this device.
	 */
	ArrayList<Participant> mParticipants = null;
	private RealTimeMultiplayerClient mRealTimeMultiplayerClient = null;
    /**
     * startQuickGame passes mCurrentChannel as the room variant, so auto-match only pairs players
     * that use the same value; only CHESS_CHANNEL_1 is assigned in this class.
     */
    public final int CHESS_CHANNEL_1 = 11;
    public final int CHESS_CHANNEL_2 = 12;
    public final int CHESS_CHANNEL_3 = 13;
    public final int CHESS_CHANNEL_4 = 14;
    public final int CHESS_CHANNEL_5 = 15;
    public int mCurrentChannel = CHESS_CHANNEL_1;
    /**
     * Fixed size of every packet and native message. Received data of any other length is dropped
     * whole, without even resetting mPingTimer.
     */
    final int MESSAGE_LEN = 13;
    /**
     * Outgoing packet, built on the main thread by the broadcast methods or copied in from
     * mTmpSendMsg. Only the bytes a command needs are rewritten, so the other bytes keep the
     * previous packet's values.
     */
    public byte mSendMsg[] = new byte[MESSAGE_LEN];
    /**
     * Staging buffer written by doPieceMove and doPromotion on the caller's thread; the handler
     * copies all MESSAGE_LEN bytes into mSendMsg just before sending.
     */
    public byte mTmpSendMsg[] = new byte[MESSAGE_LEN];
    /**
     * Copy of the last valid packet received. checkBlackWhite reads its random bytes 1 to 4 and
     * workThread reads the peer's win and loss from bytes 5 to 12, so any later packet overwrites
     * them.
     */
    public byte mRecvMsg[] = new byte[MESSAGE_LEN];
    /**
     * Shared buffer for messages to native code; callers set byte 0 and sometimes byte 1, and the
     * other bytes keep whatever an earlier message left there, such as move coordinates.
     */
    public byte mJniMsg[] = new byte[MESSAGE_LEN];
    boolean mWaitRoomDismissedFromCode = false;
    boolean mWaitChannelChange = false;
    // P_*: packets between peers, J_*: messages to native code
    // CMD, Random*4, WinCount*4, LoseCount*4
    final public byte P_CONFIRM    = (byte)'C';
    /**
     * Peer commands in byte 0: P_CONFIRM carries the random bytes and scores for the colour draw,
     * P_START confirms readiness, P_MOVE carries four coordinate bytes, P_PROMOTION one piece
     * byte, and P_PING only keeps the link alive.
     */
    final public byte P_START      = (byte)'S';
    final public byte P_MOVE       = (byte)'M';
    final public byte P_PROMOTION  = (byte)'P';
    final public byte P_PING       = (byte)'W';
    /**
     * J_GOO, with byte 1 set to 1 or 0, reports sign-in state; J_MOVE and J_PROMOTION forward the
     * peer's move; J_CONFIRM and J_START mark handshake steps; the other codes report waiting,
     * leaving, disconnection or failure.
     */
    final public byte J_GOO        = (byte)'g';
    final public byte J_BACK       = (byte)'b';
    final public byte J_WAIT       = (byte)'w';
    final public byte J_CONFIRM    = (byte)'c';
    final public byte J_START      = (byte)'s';
    final public byte J_MOVE       = (byte)'m';
    final public byte J_PROMOTION  = (byte)'p';
    final public byte J_LEAVE      = (byte)'l';
    final public byte J_OTHER_L    = (byte)'o';
    final public byte J_DISCONNECT = (byte)'d';
    final public byte J_ERROR      = (byte)'e';
    /**
     * Sent as byte 1 of the J_CONFIRM message to tell native code which colour this device plays.
     */
    final public byte W_PIECE      = 0;
    final public byte B_PIECE      = 6;
    public byte mMyPiece = W_PIECE;
    /**
     * Handshake flags: mbSendConfirm is set after this side broadcasts P_CONFIRM or P_START, and
     * mbRecvConfirm when the peer's packet arrives. workThread acts only when both are true and
     * clears both before moving on.
     */
    boolean mbSendConfirm = false;
    boolean mbRecvConfirm = false;
    /**
     * Set by doMutiPlayResult when the new win total exceeds the old one; only the signed-in part
     * of the result handler clears it, so while signed out it stays set until a later signed-in
     * result.
     */
    public boolean mbUpdateWin = false;
    /**
     * Count of roughly five-second periods without a packet from the peer. Every received command
     * resets it; workThread sends a ping each period and reports J_DISCONNECT once the count
     * passes 5, about 30 seconds of silence.
     */
    public int mPingTimer = 0;

    public TheKingOfChess(){
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When this instance is not the root of its task, setup stops after the superclass call,
        // so no ads, no sign-in client and no mAct assignment are made for it.
        if (!isTaskRoot()) { return; }
        
        mSignedInAccount = null;
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        mSnapshotsClient = null;
        mRealTimeMultiplayerClient = null;
        String country = "";

        // Clears both count arrays before the stored totals are parsed into m_aTotalCnt below.
        for(int i = 0; i < m_aCount.length; i++) {
            m_aCount[i] = 0;
            m_aTotalCnt[i] = 0;
        }

        try {
            // A network country of "kr" sends 1 to native code and any other value sends 0; if the
            // lookup throws, native code gets neither value and country keeps its initial value
            // for MoreManager.
            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            country = telManager.getNetworkCountryIso();
            if(country.equals("kr")){
                doneCountryCode(1);
            }else{
                doneCountryCode(0);
            }
        } catch (Exception e) {
            System.out.println("Exception : " + e.getMessage());
        }

        try {
            // Restores stats from the stored 14-field string: fields 0 to 2 are wins, losses and
            // games, fields 3 to 13 the totals. For "12,3,15,..." mWin becomes 12, mLose 3 and mVs
            // 15, and native code is told 12 and 3. A short or malformed string throws partway,
            // which leaves the earlier fields set and skips doneGooPlayWinLose.
            SharedPreferences settings = getSharedPreferences(mPackageName, 0);
            String strData = settings.getString(mPackageName, "");
            if(strData.length() > 0) {
                String[] arrayData = strData.split(",");
                mWin = Integer.parseInt(arrayData[0]);
                mLose = Integer.parseInt(arrayData[1]);
                mVs = Integer.parseInt(arrayData[2]);

                for(int i = 0; i < m_aTotalCnt.length; i++){
                    m_aTotalCnt[i] = Integer.parseInt(arrayData[i+3]);
                }
                
                doneGooPlayWinLose(mWin, mLose);
            }
        } catch (Exception ignored) { }

        // Create the client used to sign in to Google services.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestScopes(Drive.SCOPE_APPFOLDER) // Adding Snapshots scope.
                        .build());

        // keep screen on for playing game
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Picks the middle-ad offset from screen height: up to 700 px gives 0 (no middle ad), 701
        // to 999 gives 200, 1000 to 1280 gives 170, and anything taller gives 140, so a 1920 px
        // height yields 140.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dh = dm.heightPixels;
        if(dh <= 700){ 
            mDlgDH = 0; 
        }else if(dh < 1000) { 
            mDlgDH = 200;
        }else if(dh < 1281){
            mDlgDH = 170;
        }else{
            mDlgDH = 140; 
        }

        // Native code receives the offset before any ad view exists.
        doneMiddleAdLoc(mDlgDH);
        mThreadType = THREAD_NONE;
        mbSendConfirm = false;
        mbRecvConfirm = false;
        mbUpdateWin = false;
        mPingTimer = 0;
        adView = null;
        adHalfView = null;
        interstitial = null;
        mbBannerAdReady = false;
        mbInterMiddleAdReady = false;
        mbInterAdReady = false;
        
        try {
            // The banner budget allows 80 px per 800 px of screen height. At 1280 px the budget is
            // 128, so the smart banner is used if its height is at most 128, the standard banner
            // if only that one fits, and no banner otherwise.
            int smartHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
            int bannerHeight = AdSize.BANNER.getHeightInPixels(this);
            float fAdH = dh / 800.0f * 80.0f;
            if (smartHeight <= fAdH) {  // 80 : admob banner height for 800 : screen height
                adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
            }else if (bannerHeight <= fAdH) {
                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
            }else {
                adView = null;
            }

            if (adView != null) {
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");
                // Add AdMob banner
                FrameLayout.LayoutParams adParams =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER);
                // Added over the GL view at top centre; the listener below brings it to the front
                // on load, above the medium rectangle added later.
                addContentView(adView, adParams);
                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();

                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.bringToFront();
                        mbBannerAdReady = true;
                    }
                });

                // Ends hidden; only MSG_BANNER_ON or MSG_MIDDLEAD_OFF make it visible.
                adView.setVisibility(View.VISIBLE);
                adView.setVisibility(View.GONE);
            }


            // Only screens with a nonzero offset get the medium rectangle, which is also pinned
            // top centre and kept hidden until MSG_MIDDLEAD_ON.
            if(mDlgDH  > 0 ){
                adHalfView = new AdView(this);
                adHalfView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                adHalfView.setAdUnitId(MY_AD_MIDDLE_UNIT_ID);

                FrameLayout.LayoutParams halfAdParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER);
                addContentView(adHalfView, halfAdParams);

                if(adHalfView != null) {
                    adHalfView.refreshDrawableState();
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adHalfView.loadAd(adRequest);
                    adHalfView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            mbInterMiddleAdReady = true;
                        }
                    });
                    adHalfView.setVisibility(View.GONE);
                }
            }

            // Create the interstitial.
            interstitial = new InterstitialAd(this);
            // Each close clears mbInterAdReady and starts the next load; each finished load sets
            // the flag again.
            interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Begin loading your interstitial.
            interstitial.loadAd(adRequest);
            // Set the ad listener.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    mbInterAdReady = false;
                    AdRequest adRequest = new AdRequest.Builder().build();
                    if(interstitial != null) { interstitial.loadAd(adRequest); }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mbInterAdReady = true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Assigned only after ad setup, so static entry points called before this point are
        // dropped.
        mAct = this;

        FirebaseAnalytics.getInstance(this);
        this.moreManager = new MoreManager();
        this.moreManager.init(TheKingOfChess.mAct, "AOS_PACKAGE", "webp", 1, country);
        this.gdprManager = new GdprManager();
        this.gdprManager.init(this);
    }
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // request a stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    @Override
    protected void onStop() {
        // Any stop ends an online match: the room is left, workThread is told to stop, mRoomId is
        // cleared at once instead of when the leave completes, and native code receives
        // J_DISCONNECT.
        leaveRoom();
        mbThreadEnd = true;
        mRoomId = null;
        mJniMsg[0] = J_DISCONNECT;
        doneGooPlayMessage(mJniMsg);
        super.onStop();
    }
 
    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // Sign-in screen result: a valid account goes through onConnected, while an ApiException
        // resets the clients and shows its message, or a fallback text when the message is empty.
        if (request == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                onDisconnected();
                String message = apiException.getMessage();
                if (message == null || message.isEmpty()) {
                    message = "Error...";
                }
                doToastMessage(message);
            }
        } else if (request == RC_WAITING_ROOM) {
            // RESULT_OK means the room is ready. The state moves to THREAD_FIRST_WH before the
            // random bytes are sent, so workThread compares them as soon as both confirm flags are
            // set.
            if (response == Activity.RESULT_OK) {
                mThreadType = THREAD_FIRST_WH;
                broadcastBlackWhite();
            }else if (response == Activity.RESULT_CANCELED) {
                mbThreadEnd = true;
                leaveRoom();
                mJniMsg[0] = J_BACK;
                doneGooPlayMessage(mJniMsg);
            }else if (response == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                mbThreadEnd = true;
                leaveRoom();
                mJniMsg[0] = J_BACK;
                doneGooPlayMessage(mJniMsg);
            }
        }
        super.onActivityResult(request, response, data);
    }

    @Override
    protected void onDestroy() {
        // Releases both ad views and stops workThread before the superclass teardown.
        if (adView != null) { adView.destroy(); }
        adView = null;
        if(adHalfView != null) { adHalfView.destroy(); }
        adHalfView = null;
        mbThreadEnd = true;
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if( adView != null ) { adView.resume(); }

        if( adHalfView != null ) {
            adHalfView.resume();
        }

        // Signs in silently on every resume; onConnected repeats client setup and the snapshot
        // load only when the returned account object differs from the stored one.
        signInSilently();
    }

    @Override
    protected void onPause() {

        if( adView != null ) { adView.pause(); }

        if( adHalfView != null ) {
            adHalfView.pause();
        }

        super.onPause(); 
    }

    /** Private Google Player **/
    private boolean isSignedIn() {
        // Reads the last signed-in account kept by the sign-in library, not mSignedInAccount or
        // the client fields that onConnected sets.
        return (GoogleSignIn.getLastSignedInAccount(this) != null);
    }

    public void signIn() {
        if (mGoogleSignInClient != null) {
            // The result comes back through onActivityResult with RC_SIGN_IN.
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
        }
    }

    public void signOut() {
        if (mGoogleSignInClient != null) {
            // onDisconnected runs whether or not sign-out succeeded; a failure is also shown
            // through handleException.
            mGoogleSignInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "signOut(): success");
                            } else {
                                handleException(task.getException(), "signOut() failed!");
                            }
                            onDisconnected();
                        }
                    });
        }
    }

    public void signInSilently() {
        if (mGoogleSignInClient != null) {
            // A successful silent sign-in goes through onConnected; a failure clears the clients
            // and sends J_GOO with 0 to native code.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            onConnected(task.getResult());
                        } else {
                            onDisconnected();
                        }
                    }
                });
        }
    }

    /**
     * Last account passed to onConnected, compared there by reference to skip repeated setup; null
     * after onDisconnected.
     */
    private GoogleSignInAccount mSignedInAccount = null;

    public void showLeaderboard() {
        // Uses the client directly, so it needs a prior onConnected; the screen's result comes
        // back with RC_UNUSED.
        mLeaderboardsClient.getAllLeaderboardsIntent()
            .addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                startActivityForResult(intent, RC_UNUSED);
            }
        }).addOnFailureListener(createFailureListener("leaderboards error"));
    }

    public void showAchievement() {
        // Same pattern as showLeaderboard for the achievements screen; a failure to get the intent
        // is shown as a toast through handleException.
        mAchievementsClient.getAchievementsIntent()
            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    startActivityForResult(intent, RC_UNUSED);
                }
            }).addOnFailureListener(createFailureListener("achievements error"));
    }

    /** private **/
    private void handleException(Exception exception, String details) {
        // Shows a toast only for an ApiException with a nonzero status code, adding the Games
        // status name; any other exception, including null, produces nothing.
        int status = 0;
        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            status = apiException.getStatusCode();
        }

        if (status != 0) {
            doToastMessage(details + "(" + GamesClientStatusCodes.getStatusCodeString(status) + ")");
        }
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        // Setup runs only for a new account object. The player id arrives later through its own
        // task, native code is told J_GOO with 1, the calling thread then pauses 300 ms, and the
        // stored stats are merged from the snapshot.
        if (mSignedInAccount != googleSignInAccount) {
            mSignedInAccount = googleSignInAccount;
            // update the clients
            mRealTimeMultiplayerClient = Games.getRealTimeMultiplayerClient(this, googleSignInAccount);
            Games.getPlayersClient(this, googleSignInAccount).getCurrentPlayer()
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            mPlayerId = player.getPlayerId();
                        }
                    })
                    .addOnFailureListener(createFailureListener("There was a problem getting the player id!"));
            mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
            mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
            mSnapshotsClient = Games.getSnapshotsClient(this, googleSignInAccount);

            mJniMsg[0] = J_GOO;
            mJniMsg[1] = 1;
            doneGooPlayMessage(mJniMsg);
            try { Thread.sleep(300); } catch (Exception ignored) { }

            loadFromSnapshot(null);
        }
    }

    private void onDisconnected() {
        // Clears the account and all four clients, so multiplayer and Games calls fail until the
        // next onConnected, and tells native code J_GOO with 0.
        mSignedInAccount = null;
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        mSnapshotsClient = null;
        mRealTimeMultiplayerClient = null;
        
        mJniMsg[0] = J_GOO;
        mJniMsg[1] = 0;
        doneGooPlayMessage(mJniMsg);
    }

    private OnFailureListener createFailureListener(final String string) {
        // Wraps handleException so each Games task reports failures under its own label.
        return new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                handleException(e, string);
            }
        };
    }

    private void errorProc() {
        // Common failure path for room setup: stops workThread, sends J_ERROR to native code and
        // shows a toast.
        mbThreadEnd = true;
        mJniMsg[0] = J_ERROR;
        doneGooPlayMessage(mJniMsg);
        showGameError();
    }

    void showGameError() {
        Toast.makeText(mAct, "An error occurred while starting the game. Please try again.",
        Toast.LENGTH_LONG).show();
    }
    // RoomUpdateCallback
    private RoomUpdateCallback mRoomUpdateCallback = new RoomUpdateCallback() {
        // A non-OK status when creating, joining or connecting goes to errorProc. Creation records
        // the room id at once; for a joined room the id is taken later in onConnectedToRoom.
        @Override
        public void onRoomCreated(int statusCode, @Nullable Room room) {
            if (statusCode != GamesCallbackStatusCodes.OK) {
                errorProc();
                return;
            }else {
                mRoomId = room.getRoomId();
                // show the waiting room UI
                showWaitingRoom(room);
            }
        }
        @Override
        public void onJoinedRoom(int statusCode, @Nullable Room room) {
            if (statusCode != GamesCallbackStatusCodes.OK) {
                errorProc();
                return;
            }
            // show the waiting room UI
            showWaitingRoom(room);
        }
        @Override
        public void onLeftRoom(int statusCode, @NonNull String s) {
            // Reported to native code as J_LEAVE whatever the status code, and the participant
            // list is dropped.
            mbThreadEnd = true;
            mJniMsg[0] = J_LEAVE;
            mParticipants = null;
            doneGooPlayMessage(mJniMsg);
        }
        @Override
        public void onRoomConnected(int statusCode, @Nullable Room room) {
            if (statusCode != GamesCallbackStatusCodes.OK) {
                errorProc();
                return;
            }
            if(room != null) { mParticipants = room.getParticipants(); }
        }
    };
 
    // Keeps the participant list up to date and reports peer or connection loss to native code.
    private RoomStatusUpdateCallback mRoomStatusUpdateCallback = new RoomStatusUpdateCallback() {
        // Each callback here that receives a room refreshes mParticipants, so broadcastMessage
        // sees current participant statuses.
        @Override
        public void onRoomConnecting(@Nullable Room room) {
            if(room != null) { mParticipants = room.getParticipants(); }
        }

        @Override
        public void onRoomAutoMatching(@Nullable Room room) {
            if(room != null) { mParticipants = room.getParticipants(); }
        }

        @Override
        public void onPeerInvitedToRoom(@Nullable Room room, @NonNull List<String> list) {
            if(room != null) { mParticipants = room.getParticipants(); }
        }

        @Override
        public void onPeerDeclined(@Nullable Room room, @NonNull List<String> list) {
            if(room != null) { mParticipants = room.getParticipants(); }
        }

        @Override
        public void onPeerJoined(@Nullable Room room, @NonNull List<String> list) {
            if(room != null) { mParticipants = room.getParticipants(); }
        }

        @Override
        public void onPeerLeft(@Nullable Room room, @NonNull List<String> list) {
            // A departing peer ends the match for this side: workThread stops and native code
            // receives J_OTHER_L.
            mbThreadEnd = true;
            mJniMsg[0] = J_OTHER_L;
            doneGooPlayMessage(mJniMsg);
            if(room != null) { mParticipants = room.getParticipants(); }
        }

        @Override
        public void onConnectedToRoom(@Nullable Room room) {
            // Uses mPlayerId to find this device's participant id; the room argument is used here
            // without a null check. If mbThreadEnd is already set, for example after the waiting
            // room was cancelled, the newly connected room is left at once.
            mParticipants = room.getParticipants();
            mMyId = room.getParticipantId(mPlayerId);

            if(mRoomId == null) {
                mRoomId = room.getRoomId();
            }

            if(mRoomId != null && mbThreadEnd) {
                leaveRoom();
            }
        }

        @Override
        public void onDisconnectedFromRoom(@Nullable Room room) {
            // Losing the room clears the id and config, so a later leaveRoom does nothing and
            // broadcastMessage reports J_ERROR; workThread then stops and native code receives
            // J_DISCONNECT.
            mRoomId = null;
            mRoomConfig = null;
            mbThreadEnd = true;

            mJniMsg[0] = J_DISCONNECT;
            doneGooPlayMessage(mJniMsg);
        }

        @Override
        public void onPeersConnected(@Nullable Room room, @NonNull List<String> list) {
            if(room != null) { mParticipants = room.getParticipants(); }
        }

        @Override
        public void onPeersDisconnected(@Nullable Room room, @NonNull List<String> list) {
            if(room != null) { mParticipants = room.getParticipants(); }
        }

        @Override
        public void onP2PConnected(@NonNull String s) {
        }
        @Override
        public void onP2PDisconnected(@NonNull String s) {
        }
    };
 
    // Called when we receive a real-time message from the network.
    // Messages are MESSAGE_LEN bytes long; the first byte is the packet command.
    OnRealTimeMessageReceivedListener mOnRealTimeMessageReceivedListener = new OnRealTimeMessageReceivedListener() {
        @Override
        public void onRealTimeMessageReceived(@NonNull RealTimeMessage realTimeMessage) {
            // Copies the whole packet into mRecvMsg before dispatch, so any valid packet,
            // including a move, replaces the random and score bytes that workThread reads. Every
            // known command resets mPingTimer; unknown commands are kept in mRecvMsg but otherwise
            // ignored.
            byte[] buf = realTimeMessage.getMessageData();
            if (null != buf && buf.length == MESSAGE_LEN) {
                System.arraycopy(buf, 0, mRecvMsg, 0, MESSAGE_LEN);

                switch (buf[0]) {
                    case P_CONFIRM:
                        TheKingOfChess.mAct.mPingTimer = 0;
                        mbRecvConfirm = true;
                        break;
                    // P_START also forces THREAD_GAME_START, so when the peer starts first this
                    // side's handshake still completes once broadcastStart sets mbSendConfirm.
                    case P_START: {
                        TheKingOfChess.mAct.mPingTimer = 0;
                        mThreadType = THREAD_GAME_START;
                        mbRecvConfirm = true;
                        break;
                    }
                    case P_MOVE:
                        TheKingOfChess.mAct.mPingTimer = 0;
                        mJniMsg[0] = J_MOVE;
                        // Bytes 1 to 4 are the start and end coordinates written by the peer's
                        // doPieceMove, passed to native code unchanged.
                        System.arraycopy(buf, 1, mJniMsg, 1, 4);
                        doneGooPlayMessage(mJniMsg);
                        break;
                    case P_PROMOTION:
                        TheKingOfChess.mAct.mPingTimer = 0;
                        mJniMsg[0] = J_PROMOTION;
                        mJniMsg[1] = buf[1];
                        doneGooPlayMessage(mJniMsg);
                        break;
                    case P_PING:
                        TheKingOfChess.mAct.mPingTimer = 0;
                        break;
                }
            }
        }
    };
 
    // Handles requests posted by the static entry points.
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            try {
                switch (inputMessage.what) {
                    case MSG_RECOMMAND:
                        TheKingOfChess.mAct.startActivity(callShop.shopHomepageGoogle(mAct));
                        break;
                    case MSG_PREMIUM:
                        TheKingOfChess.mAct.startActivity(callShop.shopProductGoogle("com.tatagames.chess"));
                        break;
                    case MSG_MOREGAMES:
                        TheKingOfChess.mAct.startActivity(callShop.shopProductGoogle(mstrPid));
                        break;
                    case MSG_FULLAD:
                        // An interstitial that is not ready is only requested, not shown, so the
                        // caller has to ask again after it loads.
                        if(interstitial != null) {
                            if(mbInterAdReady) {
                                interstitial.show();
                            }else{
                                AdRequest adRequest = new AdRequest.Builder().build();
                                interstitial.loadAd(adRequest);
                            }
                        }
                        break;
                    case MSG_HOME:
                        TheKingOfChess.mAct.startActivity(callShop.shopHomepageGoogle(mAct));
                        break;
                    case MSG_CROSSBANNER:{
                        break;
                    }
                    case MSG_GOOLOGIN:{
                        signIn();
                        break;
                    }
                    case MSG_MULTI:
                        startQuickGame();
                        break;
                    case MSG_CHANNEL:
                        channelChange();
                        break;
                    case MSG_BROADCASTSTART:
                        broadcastStart();
                        break;
                    // MSG_GAMESTART and MSG_BROADCASTSTART do the same work: send P_START and then
                    // wait for the peer's.
                    case MSG_GAMESTART:
                        broadcastStart();
                        break;
                    case MSG_GAMEEND:
                        leaveRoom();
                        break;
                    case MSG_PIECEMOVE:
                    case MSG_PROMOTION:{
                        // Copies the staged packet over mSendMsg on the main thread before
                        // sending; moves and promotions share this path.
                        System.arraycopy(mTmpSendMsg, 0, mSendMsg, 0, MESSAGE_LEN);
                        broadcastMessage();
                        break;
                    }
                    case MSG_LEADERBOARD:
                        showLeaderboard();
                        break;
                    case MSG_ACHIEVEMENT:
                        showAchievement();
                        break;
                    case MSG_GOOLOGOUT: {
                        signOut();
                        // Native code hears J_GOO with 0 at once, and onDisconnected sends it
                        // again when sign-out completes.
                        mJniMsg[0] = J_GOO;
                        mJniMsg[1] = 0;
                        doneGooPlayMessage(mJniMsg);
                        break;
                    }
                    case MSG_GAMERESULT:{
                        // The game count rises and the stats string is rebuilt and committed
                        // synchronously whether or not the player is signed in; the snapshot and
                        // Games updates follow only when signed in.
                        mVs++;

                        String strData =
                                mWin + "," + // 0
                                mLose + "," + // 1
                                mVs + "," + // 2
                                m_aTotalCnt[CNT_CHECK] + "," + // 3
                                m_aTotalCnt[CNT_PAWN] + "," + // 4
                                m_aTotalCnt[CNT_KNIGHT] + "," + // 5
                                m_aTotalCnt[CNT_BISHOP] + "," + // 6
                                m_aTotalCnt[CNT_ROOK] + "," + // 7
                                m_aTotalCnt[CNT_QUEEN] + "," + // 8
                                m_aTotalCnt[CNT_ENPASS] + "," +  // 9
                                m_aTotalCnt[CNT_CAST] + "," +  // 10
                                m_aTotalCnt[CNT_PROM] + "," + // 11
                                m_aTotalCnt[CNT_STALEM] + "," + // 12
                                m_aTotalCnt[CNT_DRAW];  // 13

                        SharedPreferences.Editor editor = getSharedPreferences(mPackageName, 0).edit();
                        editor.putString(mPackageName, strData);
                        editor.commit();

                        if(isSignedIn()){
                            saveSnapshot(null);

                            // mVs has already been incremented, so the 100th game sends the last
                            // step and later games send none.
                            if(mVs <= 100) {
                                mAchievementsClient.increment(getString(R.string.achievement_vs_100_online_only), 1);
                            }

                            // Each check or capture counter adds this game's count while its
                            // total, which already includes that count, is at most 100. With 98
                            // pawn captures before and 5 in this game the total reads 103 and
                            // nothing is added; a game with a zero count sends no call.
                            if(m_aTotalCnt[CNT_CHECK] <= 100 && m_aCount[CNT_CHECK] > 0) { mAchievementsClient.increment(getString(R.string.achievement_check_100_online_only), m_aCount[CNT_CHECK]); }
                            if(m_aTotalCnt[CNT_PAWN] <= 100 && m_aCount[CNT_PAWN] > 0){ mAchievementsClient.increment(getString(R.string.achievement_pawn_100_online_only), m_aCount[CNT_PAWN]); }
                            if(m_aTotalCnt[CNT_KNIGHT] <= 100 && m_aCount[CNT_KNIGHT] > 0){ mAchievementsClient.increment(getString(R.string.achievement_knight_100_online_only), m_aCount[CNT_KNIGHT]); }
                            if(m_aTotalCnt[CNT_BISHOP] <= 100 && m_aCount[CNT_BISHOP] > 0){ mAchievementsClient.increment(getString(R.string.achievement_bishop_100_online_only), m_aCount[CNT_BISHOP]); }
                            if(m_aTotalCnt[CNT_ROOK] <= 100 && m_aCount[CNT_ROOK] > 0){ mAchievementsClient.increment(getString(R.string.achievement_rook_100_online_only), m_aCount[CNT_ROOK]); }
                            if(m_aTotalCnt[CNT_QUEEN] <= 100 && m_aCount[CNT_QUEEN] > 0){ mAchievementsClient.increment(getString(R.string.achievement_queen_100_online_only), m_aCount[CNT_QUEEN]); }

                            // Per-game en passant is only 0 or 1. Totals 1 to 5 step the five-game
                            // achievement, reaching exactly 5 reveals the ten-game one, and totals
                            // 6 to 15 step that one, which gives it ten steps; later games send
                            // nothing. Castling below follows the same rule.
                            if(m_aTotalCnt[CNT_ENPASS] <= 5 && m_aCount[CNT_ENPASS] > 0){
                                mAchievementsClient.increment(getString(R.string.achievement_enpassant_5_online_only), 1);
                                if(m_aTotalCnt[CNT_ENPASS] == 5) {
                                    mAchievementsClient.reveal(getString(R.string.achievement_enpassant_10_online_only));
                                }
                            }else if(m_aTotalCnt[CNT_ENPASS] <= 15 && m_aCount[CNT_ENPASS] > 0) {
                                mAchievementsClient.increment(getString(R.string.achievement_enpassant_10_online_only), 1);
                            }

                            if(m_aTotalCnt[CNT_CAST] <= 5 && m_aCount[CNT_CAST] > 0) {
                                mAchievementsClient.increment(getString(R.string.achievement_castling_5_online_only), 1);
                                if(m_aTotalCnt[CNT_CAST] == 5) {
                                    mAchievementsClient.reveal(getString(R.string.achievement_castling_10_online_only));
                                }
                            }else if(m_aTotalCnt[CNT_CAST] <= 15 && m_aCount[CNT_CAST] > 0) {
                                mAchievementsClient.increment(getString(R.string.achievement_castling_10_online_only), 1);
                            }

                            // Promotion, stalemate and draw counts are 0 or 1 here, so each result
                            // adds at most one step until the total passes 5.
                            if(m_aTotalCnt[CNT_PROM] <= 5 && m_aCount[CNT_PROM] > 0) {
                                mAchievementsClient.increment(getString(R.string.achievement_promotion_5_online_only), m_aCount[CNT_PROM]);
                            }

                            if(m_aTotalCnt[CNT_STALEM] <= 5 && m_aCount[CNT_STALEM] > 0) {
                                mAchievementsClient.increment(getString(R.string.achievement_stalemate_5_online_only), m_aCount[CNT_STALEM]);
                            }

                            if(m_aTotalCnt[CNT_DRAW] <= 5 && m_aCount[CNT_DRAW] > 0) {
                                mAchievementsClient.increment(getString(R.string.achievement_draw_5_online_only), m_aCount[CNT_DRAW]);
                            }

                            // Capture totals are summed across the five piece types; this game's
                            // capture sum is added while the overall total is at most 10000.
                            int nAllCount = m_aTotalCnt[CNT_PAWN] + m_aTotalCnt[CNT_KNIGHT] + m_aTotalCnt[CNT_BISHOP] + m_aTotalCnt[CNT_ROOK] + m_aTotalCnt[CNT_QUEEN];
                            int nAllAchiCnt = m_aCount[CNT_PAWN] + m_aCount[CNT_KNIGHT] + m_aCount[CNT_BISHOP] + m_aCount[CNT_ROOK] + m_aCount[CNT_QUEEN];
                            if(nAllCount <= 10000 && nAllAchiCnt > 0){
                                mAchievementsClient.increment(getString(R.string.achievement_all_10000_online_only), nAllAchiCnt);
                            }

                            // A flag set by the last result unlocks its achievement each time a
                            // signed-in result carries it.
                            if(m_bPerfectWin) { mAchievementsClient.unlock(getString(R.string.achievement_perfect_win_online_only)); }
                            if(m_bPerfectLose) { mAchievementsClient.unlock(getString(R.string.achievement_perfect_lose_online_only)); }
                            if(m_bFastWin) { mAchievementsClient.unlock(getString(R.string.achievement_40move_win_online_only)); }

                            // A new win submits the win total to the leaderboard and extends the
                            // streak. Win milestones unlock only on an exact match, so a total
                            // that jumps from 4 to 6 skips the five-win achievement; the streak
                            // unlocks at exactly 5 and at exactly 10.
                            if(mbUpdateWin) {
                                mbUpdateWin = false;
                                mStraightWin++;
                                mLeaderboardsClient.submitScore(getString(R.string.leaderboard_win), mWin);
                                if(mWin == 5) { mAchievementsClient.unlock(getString(R.string.achievement_win_5_online_only)); }
                                else if(mWin == 10) { mAchievementsClient.unlock(getString(R.string.achievement_win_10_online_only)); }
                                else if(mWin == 50) { mAchievementsClient.unlock(getString(R.string.achievement_win_50_online_only)); }
                                else if(mWin == 100) { mAchievementsClient.unlock(getString(R.string.achievement_win_100_online_only)); }
                                else if(mWin == 1000) { mAchievementsClient.unlock(getString(R.string.achievement_win_1000_online_only)); }
                                else if(mWin == 10000) { mAchievementsClient.unlock(getString(R.string.achievement_win_10000_online_only)); }

                                if(mStraightWin == 5) {
                                    mAchievementsClient.unlock(getString(R.string.achievement_5only_win_online_only));
                                } else if(mStraightWin == 10) {
                                    mAchievementsClient.unlock(getString(R.string.achievement_10only_win_online_only));
                                }
                            }else {
                                mStraightWin = 0;
                            }
                        }

                        break;
                    }
                    case MSG_PING:
                        broadcastPing();
                        break;
                    case MSG_BANNER_ON: {
                        // The banner appears only after its first load; a request before then
                        // leaves it hidden and does not retry.
                        if (adView != null && mbBannerAdReady) {
                            adView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case MSG_BANNER_OFF:{
                        // Hides both the banner and the medium rectangle.
                        if (adView != null) {
                            adView.setVisibility(View.GONE);
                        }

                        if(adHalfView != null) {
                            adHalfView.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case MSG_MIDDLEAD_ON:{
                        // The medium rectangle takes the banner's place while shown, and with a
                        // zero offset nothing changes. Before its first load this only requests an
                        // ad and leaves it hidden, so a later request is needed to show it.
                        if(mDlgDH > 0) {
                            if (adView != null) {
                                adView.setVisibility(View.GONE);
                            }

                            if (adHalfView != null) {
                                if(mbInterMiddleAdReady) {
                                    adHalfView.setVisibility(View.VISIBLE);
                                }else{
                                    AdRequest adRequest = new AdRequest.Builder().build();
                                    adHalfView.loadAd(adRequest);
                                }
                            }
                        }
                        break;
                    }
                    case MSG_MIDDLEAD_OFF:{
                        // Hides the medium rectangle and shows the banner again, even before the
                        // banner has loaded, in which case a new load is requested as well.
                        if(mDlgDH > 0 ){
                            if (adHalfView != null) {
                                adHalfView.setVisibility(View.GONE);
                            }

                            if (adView != null) {
                                if(mbBannerAdReady) {
                                    adView.setVisibility(View.VISIBLE);
                                }else{
                                    AdRequest adRequest = new AdRequest.Builder().build();
                                    adView.loadAd(adRequest);
                                    adView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception ignored) { }
            
            super.handleMessage(inputMessage);
        }
    };

    /**
     * Receives mDlgDH once, from onCreate.
     */
    public static native void doneMiddleAdLoc(int dlgHight);

    public static native void doneCountryCode(int market);
    
    /**
     * Polling loop for one match, started when the waiting room opens and driven by mThreadType.
     * Every 100 ms it checks the confirm flags to move from colour choice to game start to play,
     * and while waiting for a start or during play it pings the peer about every 5 seconds. It
     * exits when mbThreadEnd is set, on an unexpected state or on any exception, and then resets
     * mThreadType to THREAD_NONE.
     */
    class workThread extends Thread {
        final int MAX_WAIT = 200;
        /**
         * Number of 100 ms cycles per ping period, about 5 seconds; nCnt counts the cycles.
         */
        final int MAX_PING = 50;
        int nCnt = 0;
        public workThread(){ nCnt = 0; }
        public void run(){
            while(!mbThreadEnd){
                try {
                    Thread.sleep(100);
                    switch(mThreadType){
                        // The waiting room is still open; onActivityResult moves the state on.
                        case THREAD_CH_CHANGE:
                            break;
                        case THREAD_FIRST_WH:{
                            // Waits until both this side's and the peer's P_CONFIRM exist. A
                            // positive comparison makes this side white and a negative one black;
                            // because the two devices compare the same bytes from opposite ends,
                            // the peers get opposite results.
                            if(mAct.mbRecvConfirm && mAct.mbSendConfirm) {
                                int nCheck = mAct.checkBlackWhite();
                                if(nCheck > 0)
                                {
                                    mAct.mbRecvConfirm = false;
                                    mAct.mbSendConfirm = false;
                                    mAct.mThreadType = THREAD_GAME_START;
                                    byte jniMsg[] = new byte[MESSAGE_LEN];
                                    jniMsg[0] = J_CONFIRM;
                                    jniMsg[1] = mAct.W_PIECE;  // My white side and get other win and loss
                                    mAct.mPingTimer = 0;
                                    nCnt = 0;
                                    // The peer's win and loss are rebuilt from big-endian bytes 5
                                    // to 8 and 9 to 12.
                                    int nWin = mAct.con_makeint(mAct.mRecvMsg[5], mAct.mRecvMsg[6], mAct.mRecvMsg[7], mAct.mRecvMsg[8]);
                                    int nLose = mAct.con_makeint(mAct.mRecvMsg[9], mAct.mRecvMsg[10], mAct.mRecvMsg[11], mAct.mRecvMsg[12]);
                                    mAct.doneGooPlayOtherScore(jniMsg, nWin, nLose);
                                }else if(nCheck < 0){
                                    mAct.mbRecvConfirm = false;
                                    mAct.mbSendConfirm = false;
                                    mAct.mThreadType = THREAD_GAME_START;
                                    byte jniMsg[] = new byte[MESSAGE_LEN];
                                    jniMsg[0] = J_CONFIRM;
                                    jniMsg[1] = mAct.B_PIECE;  // My black side and get other win and loss
                                    mAct.mPingTimer = 0;
                                    nCnt = 0;
                                    // Only the black branch copies the peer's eight score bytes
                                    // into the native message at offset 2. The white branch leaves
                                    // those bytes zero.
                                    System.arraycopy(mAct.mRecvMsg, 5, jniMsg, 2, 8);
                                    int nWin = mAct.con_makeint(mAct.mRecvMsg[5], mAct.mRecvMsg[6], mAct.mRecvMsg[7], mAct.mRecvMsg[8]);
                                    int nLose = mAct.con_makeint(mAct.mRecvMsg[9], mAct.mRecvMsg[10], mAct.mRecvMsg[11], mAct.mRecvMsg[12]);
                                    mAct.doneGooPlayOtherScore(jniMsg, nWin, nLose);
                                }else{
                                    // A tie in all four random bytes clears both flags and sends
                                    // fresh values, so the draw repeats.
                                    mAct.mbRecvConfirm = false;
                                    mAct.mbSendConfirm = false;
                                    mAct.broadcastBlackWhite();
                                }
                            }
                            break;
                        }
                        case THREAD_GAME_START:{
                            // Both sides have sent and received P_START, so play begins and native
                            // code gets J_START.
                            if(mAct.mbRecvConfirm && mAct.mbSendConfirm){
                                mAct.mThreadType = THREAD_GAME_ING;
                                mAct.mPingTimer = 0;
                                nCnt = 0;
                                mAct.mbRecvConfirm = false;
                                mAct.mbSendConfirm = false;
                                byte jniMsg[] = new byte[MESSAGE_LEN];
                                jniMsg[0] = J_START;
                                mAct.doneGooPlayMessage(jniMsg);
                            }else{
                                // Until the start is confirmed the ping timeout still runs: every
                                // 50 cycles one period is counted, a ping is posted to mHandler so
                                // the send runs on the main thread, and after more than 5 silent
                                // periods the match is dropped with J_DISCONNECT.
                                nCnt++;
                                if(nCnt >= MAX_PING) {
                                    nCnt = 0;
                                    mAct.mPingTimer++;
                                    if(mAct.mPingTimer > 5) {
                                        mAct.mPingTimer = 0;
                                        byte buf[] = new byte[MESSAGE_LEN];
                                        mbThreadEnd = true;
                                        buf[0] = J_DISCONNECT;
                                        doneGooPlayMessage(buf);
                                    }else {
                                        Message message = Message.obtain(mAct.mHandler, MSG_PING);
                                        mAct.mHandler.sendMessage(message);
                                    }
                                }
                            }
                            break;
                        }
                        case THREAD_GAME_ING: {
                            // During play the same timeout applies: about 5 seconds per period, a
                            // ping for periods 1 to 5, and J_DISCONNECT after about 30 seconds
                            // with no packet.
                            nCnt++;
                            if(nCnt >= MAX_PING) {
                                nCnt = 0;
                                mAct.mPingTimer++;
                                if(mAct.mPingTimer > 5){
                                    mAct.mPingTimer = 0;
                                    byte buf[] = new byte[MESSAGE_LEN];
                                    mbThreadEnd = true;
                                    buf[0] = J_DISCONNECT;
                                    doneGooPlayMessage(buf);
                                }else {
                                    Message message = Message.obtain(mAct.mHandler, MSG_PING);
                                    mAct.mHandler.sendMessage(message);
                                }
                            }
                            break;
                        }
                        // THREAD_NONE or any unknown state stops the thread.
                        default:
                            mAct.mThreadType = THREAD_NONE;
                            mbThreadEnd = true;
                            break;
                    }
                }catch(Exception ignored){
                    // Any exception in a cycle also ends the loop.
                    mAct.mThreadType = THREAD_NONE;
                    mbThreadEnd = true;
                }
            }
            // Leaves the state at THREAD_NONE for the next match.
            mAct.mThreadType = THREAD_NONE;
        }
    }
 
    public void channelChange() {
    }

    public void startQuickGame() {
        // auto-match criteria to invite one random automatch opponent.
        int minAutoMatchPlayers = 1;
        int maxAutoMatchPlayers = 1;

        // A minimum and maximum of one auto-match opponent gives a two-player room; the last
        // argument is the exclusive role bitmask, 0 for none.
        Bundle am = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
        mRoomConfig =
        RoomConfig.builder(mRoomUpdateCallback)
                .setOnMessageReceivedListener(mOnRealTimeMessageReceivedListener)
                .setRoomStatusUpdateCallback(mRoomStatusUpdateCallback)
                .setAutoMatchCriteria(am)
                .setVariant(mCurrentChannel)
                .build();
        // The client is null while signed out; the exception then ends in mHandler's catch, and
        // native code never receives J_WAIT.
        mRealTimeMultiplayerClient.create(mRoomConfig);

        // Resets the confirm flags for the new match and tells native code J_WAIT; the room
        // callbacks take over from here.
        mbSendConfirm = false;
        mbRecvConfirm = false;
        mJniMsg[0] = J_WAIT;
        doneGooPlayMessage(mJniMsg);
    }
    

    public void leaveRoom() {
        // Leaves only when a room id, config and client all exist. Id and config are cleared when
        // the leave completes, not at once, and onLeftRoom then sends J_LEAVE to native code.
        if (mRoomId != null && mRoomConfig != null && mRealTimeMultiplayerClient != null) {
            mRealTimeMultiplayerClient.leave(mRoomConfig, mRoomId)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    mRoomId = null;
                    mRoomConfig = null;
                }
            });
        }
    }


    public void showWaitingRoom(Room room) {
        // Without a client the screen cannot be shown, and errorProc reports J_ERROR.
        if(mRealTimeMultiplayerClient == null) {
            errorProc();
            return;
        }
        mWaitRoomDismissedFromCode = false;
        mWaitChannelChange = false;
        // Integer.MAX_VALUE as the minimum player count makes the waiting room wait for the full
        // room. Once the screen is launched, a new workThread starts in THREAD_CH_CHANGE with
        // mbThreadEnd cleared.
        mRealTimeMultiplayerClient.getWaitingRoomIntent(room, Integer.MAX_VALUE)
        .addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // show waiting room UI
                startActivityForResult(intent, RC_WAITING_ROOM);
                mbThreadEnd = false;
                mThreadType = THREAD_CH_CHANGE;
                new workThread().start();
            }
        })
        .addOnFailureListener(createFailureListener("There was a problem getting the waiting room!"));
    }
    
    public void dismissWaitingRoom() {
        // Marks the dismissal as made by code, then closes the screen launched with
        // RC_WAITING_ROOM.
        mWaitRoomDismissedFromCode = true;
        finishActivity(RC_WAITING_ROOM);
    }



    // Merges saved stats, keeping the larger value of each.
    public void setUserWinLose(String strData){
        // An empty string, or one without exactly 14 fields, returns before anything is saved or
        // reported, though mAlreadyLoadedState is still set. For current 10,4,14 and stored 8,6,14
        // the result is 10,6,14; it is written back to SharedPreferences, and the merged win and
        // loss go to native code.
        int nWin, nLose, nVs;
        int[] arrayData = new int[m_aTotalCnt.length];
        mAlreadyLoadedState = true;

        try {
            if(strData.length() == 0) return;
            String[] arrayRecvData = strData.split(",");
            if(arrayRecvData.length != CNT_DRAW + 4) return;

            nWin = Integer.parseInt(arrayRecvData[0]);
            nLose = Integer.parseInt(arrayRecvData[1]);
            nVs = Integer.parseInt(arrayRecvData[2]);
            for(int i = 0; i < m_aTotalCnt.length; i++){
                arrayData[i] = Integer.parseInt(arrayRecvData[i+3]);
            }

            if(mWin < nWin) mWin = nWin;
            if(mLose < nLose) mLose = nLose;
            if(mVs < nVs) mVs = nVs;

            for(int i = 0; i < m_aTotalCnt.length; i++){
                if(m_aTotalCnt[i] < arrayData[i]) m_aTotalCnt[i] = arrayData[i];
            }

            String strTotalData =
                    mWin + "," + // 0
                    mLose + "," + // 1
                    mVs + "," + // 2
                    m_aTotalCnt[CNT_CHECK] + "," + // 3
                    m_aTotalCnt[CNT_PAWN] + "," + // 4
                    m_aTotalCnt[CNT_KNIGHT] + "," + // 5
                    m_aTotalCnt[CNT_BISHOP] + "," + // 6
                    m_aTotalCnt[CNT_ROOK] + "," + // 7
                    m_aTotalCnt[CNT_QUEEN] + "," + // 8
                    m_aTotalCnt[CNT_ENPASS] + "," +  // 9
                    m_aTotalCnt[CNT_CAST] + "," +  // 10
                    m_aTotalCnt[CNT_PROM] + "," + // 11
                    m_aTotalCnt[CNT_STALEM] + "," + // 12
                    m_aTotalCnt[CNT_DRAW];  // 13

            SharedPreferences.Editor editor = getSharedPreferences(mPackageName, 0).edit();
            editor.putString(mPackageName, strTotalData);
            editor.commit();
        }catch(Exception ignored){}


        // All parsing happens before any merging, so a number that fails to parse leaves the
        // fields unchanged and unsaved, and native code still receives the current win and loss.
        doneGooPlayWinLose(mWin, mLose);
    }


    // LOAD AND SAVE
    void loadFromSnapshot(SnapshotMetadata metadata) {
        // Opens the snapshot and reads it. Without a conflict the data is merged and the snapshot
        // discarded unchanged; with a conflict the copy with the later modification time is
        // resolved and read through processSnapshotOpenResult. Open failures are shown by
        // waitForClosedAndOpen's listeners, and errors here are dropped.
        if(!mAct.isSignedIn()) return;
        waitForClosedAndOpen(metadata)
            .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> openSnapshotResult) {
                try {
                    if (openSnapshotResult != null) {
                        Snapshot snapshot = processOpenDataOrConflict(openSnapshotResult, 0);
                        if (snapshot != null) {

                            readSavedData(snapshot);

                            SnapshotCoordinator.getInstance()
                            .discardAndClose(mSnapshotsClient, snapshot)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    handleException(e, "There was a problem discarding the snapshot!");
                                }
                            });
                        } else {
                            SnapshotsClient.SnapshotConflict conflict = openSnapshotResult.getConflict();
                            Snapshot snapshot1 = conflict.getSnapshot();
                            Snapshot snapshot2 = conflict.getConflictingSnapshot();
                            Snapshot resolvedSnapshot = snapshot1;
                            // Equal timestamps keep the first snapshot.
                            if (snapshot1.getMetadata().getLastModifiedTimestamp() < snapshot2.getMetadata().getLastModifiedTimestamp()) {
                                resolvedSnapshot = snapshot2;
                            }
                            processSnapshotOpenResult(conflict.getConflictId(), resolvedSnapshot, true);
                        }
                    }
                }catch(Exception ignored){}
            }
        });
    }

    void saveSnapshot(SnapshotMetadata metadata) {
        // Same open and conflict steps as loadFromSnapshot, but the current stats are written over
        // the snapshot and committed. getResult throws when the open failed, and the catch drops
        // that exception.
        if(!mAct.isSignedIn()) return;
        waitForClosedAndOpen(metadata)
            .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                try{
                    if(task != null) {
                    SnapshotsClient.DataOrConflict<Snapshot> openSnapshotResult = task.getResult();
                    if(openSnapshotResult != null) {
                        Snapshot snapshot = processOpenDataOrConflict(openSnapshotResult, 0);
                        if (snapshot != null) {
                            // Data was read from the cloud, or no conflicts
                            Log.d(TAG, "Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());
                            writeSnapshot(snapshot)
                            .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                @Override
                                public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                    if(task.isSuccessful()) { Log.i(TAG, "Snapshot saved!"); }
                                    else { handleException(task.getException(), "There was a problem writing the snapshot!"); }
                                }
                            });
                        } else {
                            // There was a conflict.  Resolve it.
                            SnapshotsClient.SnapshotConflict conflict = openSnapshotResult.getConflict();
                            Snapshot snapshot1 = conflict.getSnapshot();
                            Snapshot snapshot2 = conflict.getConflictingSnapshot();
                            Snapshot resolvedSnapshot = snapshot1;
                            if (snapshot1.getMetadata().getLastModifiedTimestamp() < snapshot2.getMetadata().getLastModifiedTimestamp()) {
                                resolvedSnapshot = snapshot2;
                            }
                            processSnapshotOpenResult(conflict.getConflictId(), resolvedSnapshot, false);
                        }
                    }
                    }
                }catch(Exception ignored){}
                }
            });
    }


    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(final SnapshotMetadata snapshotMetadata) {
        // Opens by the metadata's unique name when there is one, otherwise by mCurrentSaveName,
        // after the coordinator's waitForClosed task for that name. The continuation does not
        // inspect that task, so the open is still tried when waiting failed; that failure only
        // appears as a toast.
        final boolean useMetadata = (snapshotMetadata != null && snapshotMetadata.getUniqueName() != null);
        if(useMetadata) {
            Log.i(TAG, "Opening snapshot using metadata: " + snapshotMetadata);
        }else{
            Log.i(TAG, "Opening snapshot using currentSaveName: " + mCurrentSaveName);
        }

        final String filename = useMetadata ? snapshotMetadata.getUniqueName() : mCurrentSaveName;

        return SnapshotCoordinator.getInstance().waitForClosed(filename)
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                handleException(e, "There was a problem waiting for the file to close!");
            }
        })
        .continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
            @Override
            public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<Result> task) throws Exception {
                Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask
                        = useMetadata ? SnapshotCoordinator.getInstance()
                        .open(mSnapshotsClient, snapshotMetadata)
                        : SnapshotCoordinator.getInstance()
                        .open(mSnapshotsClient, filename, true);

                return openTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        handleException(e, useMetadata
                            ? "There was a problem opening the snapshot metadata!"
                            : "There was a problem opening the current save file!");
                        }
                    });
            }
        });
    }

    Snapshot processOpenDataOrConflict(SnapshotsClient.DataOrConflict<Snapshot> result, int retryCount) {
        // Returns the snapshot when the open has no conflict and null otherwise; callers treat
        // null as a conflict to resolve.
        if (!result.isConflict()) {
            return result.getData();
        }
        return null;
    }



    Task<Snapshot> processSnapshotOpenResult(final String conflictId, final Snapshot snapshot, final boolean read) {
        // Resolves the conflict in favour of the given snapshot, then reads and discards it or
        // writes it, as read selects. If resolving yields another conflict nothing more happens,
        // and the returned task's result is null.
        return mSnapshotsClient.resolveConflict(conflictId, snapshot)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        if (task != null) {
                            Snapshot snapshot = processOpenDataOrConflict(task.getResult(), 1);
                            if (snapshot != null) {
                                if(read) {
                                    readSavedData(snapshot);
                                    SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot);
                                }else {
                                    writeSnapshot(snapshot);
                                }
                            }
                        }
                        return null;
                    }
                });
    }

    private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot) {
        // Builds the same 14-field string stored in SharedPreferences, writes it with the platform
        // default charset and commits it with a description holding the current time. An exception
        // at any step returns null instead of a task; saveSnapshot's chained call on that null
        // then fails inside its own catch.
        String strData =
            mWin + "," + // 0
            mLose + "," + // 1
            mVs + "," + // 2
            m_aTotalCnt[CNT_CHECK] + "," + // 3
            m_aTotalCnt[CNT_PAWN] + "," + // 4
            m_aTotalCnt[CNT_KNIGHT] + "," + // 5
            m_aTotalCnt[CNT_BISHOP] + "," + // 6
            m_aTotalCnt[CNT_ROOK] + "," + // 7
            m_aTotalCnt[CNT_QUEEN] + "," + // 8
            m_aTotalCnt[CNT_ENPASS] + "," +  // 9
            m_aTotalCnt[CNT_CAST] + "," +  // 10
            m_aTotalCnt[CNT_PROM] + "," + // 11
            m_aTotalCnt[CNT_STALEM] + "," + // 12
            m_aTotalCnt[CNT_DRAW];  // 13

        try {
            snapshot.getSnapshotContents().writeBytes(strData.getBytes());
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                .build();
            return SnapshotCoordinator.getInstance()
                    .commitAndClose(mSnapshotsClient, snapshot, metadataChange);
        }catch (Exception ignored){}

        return null;
    }

    private void readSavedData(Snapshot resolvedSnapshot) {
        try {
            // Decodes with the platform default charset and merges through setUserWinLose; read
            // errors are dropped.
            byte[] data = resolvedSnapshot.getSnapshotContents().readFully();
            if(data != null) {
                String strData = new String(data);
                setUserWinLose(strData);
            }
        }catch(Exception ignored){}
    }

    void broadcastPing() {
        // Only byte 0 changes; the rest of mSendMsg still holds the previous packet, which the
        // receiver ignores for P_PING.
        mSendMsg[0] = P_PING;
        broadcastMessage();
    }


    void broadcastBlackWhite() {
        // Draws four random values from 0 to 126, so each byte stays non-negative and the signed
        // comparison in checkBlackWhite orders them numerically. Win and loss follow as big-endian
        // ints, and mbSendConfirm is set only after sending.
        Random rn = new Random();
        mSendMsg[0] = P_CONFIRM;
        mSendMsg[1] = (byte)rn.nextInt( 127 );
        mSendMsg[2] = (byte)rn.nextInt( 127 );
        mSendMsg[3] = (byte)rn.nextInt( 127 );
        mSendMsg[4] = (byte)rn.nextInt( 127 );
        byte[] win = con_tobyte(mWin);
        byte[] lose = con_tobyte(mLose);
        System.arraycopy(win, 0, mSendMsg, 5, 4);
        System.arraycopy(lose, 0, mSendMsg, 9, 4);
        broadcastMessage();
        mbSendConfirm = true;
    }

    void broadcastStart() {
        // Moves to THREAD_GAME_START before sending, so once mbSendConfirm is set workThread waits
        // for the peer's P_START.
        mThreadType = THREAD_GAME_START;
        mSendMsg[0] = P_START;
        broadcastMessage();
        mbSendConfirm = true;
    }

    // Compares the random bytes of both sides to decide who plays which colour.
    int checkBlackWhite() {
        // The first differing byte decides: with this side's bytes 40,9,... and the peer's 12,...
        // the result is 1 and this side plays white. Only four equal bytes return 0, which makes
        // workThread draw again.
        if (mSendMsg[1] > mRecvMsg[1]) return 1;
        if (mSendMsg[1] < mRecvMsg[1]) return -1;
        if (mSendMsg[2] > mRecvMsg[2]) return 1;
        if (mSendMsg[2] < mRecvMsg[2]) return -1;
        if (mSendMsg[3] > mRecvMsg[3]) return 1;
        if (mSendMsg[3] < mRecvMsg[3]) return -1;
        if (mSendMsg[4] > mRecvMsg[4]) return 1;
        if (mSendMsg[4] < mRecvMsg[4]) return -1;
        return 0;
    }

    void broadcastMessage() {
        // Without a room the send is reported to native code as J_ERROR and workThread stops.
        if(mRoomId == null) {
            mbThreadEnd = true;
            mJniMsg[0] = J_ERROR;
            doneGooPlayMessage(mJniMsg);
            return;
        }
        // Sends reliably to every joined participant other than this device, which in a two-player
        // room is the opponent.
        for (Participant p : mParticipants) {
            if (p.getParticipantId().equals(mMyId)) {
                continue;
            }
            if (p.getStatus() != Participant.STATUS_JOINED) {
                continue;
            }
            mRealTimeMultiplayerClient.sendReliableMessage(
                mSendMsg,
                mRoomId,
                p.getParticipantId(),
                new RealTimeMultiplayerClient.ReliableMessageSentCallback() {
                    @Override
                    public void onRealTimeMessageSent(int statusCode, int tokenId, String s) {}
                })
            .addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer tokenId) {}
            });
        }
    }

    // java call method
    public static void doRecommand() {
        // Each static entry point below posts one MSG_* code to mHandler, so the work happens on
        // the main thread whatever thread calls it; exceptions, such as mAct still being null, are
        // dropped.
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_RECOMMAND);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doPremium() {
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_PREMIUM);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doGameCall(String strPNameandKey) {
        try{
            // Accepts "image,pid" or just "pid"; with two parts, as in "a,b", mstrImgFile becomes
            // a and mstrPid becomes b. Any other number of parts posts nothing.
            String[] refStrings = strPNameandKey.split(",");
            if (refStrings.length == 2){
                TheKingOfChess.mAct.mstrImgFile = refStrings[0];
                TheKingOfChess.mAct.mstrPid = refStrings[1];
            } else if( refStrings.length == 1) {
                TheKingOfChess.mAct.mstrPid = refStrings[0];
            } else {
                return;
            }

            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_MOREGAMES);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doViewBanner(){
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_CROSSBANNER);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doHome() {
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_HOME);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doFullAdView() {
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_FULLAD);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doMiddleAdView(boolean bShow) {
        try {
            // True shows the medium rectangle in place of the banner, and false switches back to
            // the banner.
            if(bShow) {
                Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_MIDDLEAD_ON);
                TheKingOfChess.mAct.mHandler.sendMessage(message);
            }else{
                Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_MIDDLEAD_OFF);
                TheKingOfChess.mAct.mHandler.sendMessage(message);
            }
        } catch (Exception ignored) { }
    }

    public static void doBannerAdView(boolean bShow) {
        try {
            // True shows the banner if it has loaded; false hides both the banner and the medium
            // rectangle.
            if(bShow) {
                Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_BANNER_ON);
                TheKingOfChess.mAct.mHandler.sendMessage(message);
            }else{
                Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_BANNER_OFF);
                TheKingOfChess.mAct.mHandler.sendMessage(message);
            }
        } catch (Exception ignored) { }
    }

    public static void doGooPlayLogIn() {
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_GOOLOGIN);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doMultiPlayRoomEnter() {
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_MULTI);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }
    public static void doBroadCastStart() {
        // Same effect as doReMutlPlayStart: both send P_START.
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_BROADCASTSTART);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }
    
    public static void doReMutlPlayStart() {
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_GAMESTART);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doMutlPlayEnd() {
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_GAMEEND);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doMultiPlayDelayEnd() {
        try {
            // Posts the same leave as doMutlPlayEnd, delayed by 1000 ms.
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_GAMEEND);
            TheKingOfChess.mAct.mHandler.sendMessageDelayed(message, 1000);
        } catch (Exception ignored) { }
    }

    public static void doPieceMove(int nStartX, int nStartY, int nEndX, int nEndY){
        // Stages the move in mTmpSendMsg on the caller's thread; each coordinate is cast to one
        // byte, so values outside -128 to 127 wrap. The handler then copies the packet and sends
        // it.
        TheKingOfChess.mAct.mTmpSendMsg[0] = TheKingOfChess.mAct.P_MOVE;
        TheKingOfChess.mAct.mTmpSendMsg[1] = (byte)nStartX;
        TheKingOfChess.mAct.mTmpSendMsg[2] = (byte)nStartY;
        TheKingOfChess.mAct.mTmpSendMsg[3] = (byte)nEndX;
        TheKingOfChess.mAct.mTmpSendMsg[4] = (byte)nEndY;

        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_PIECEMOVE);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doPromotion(int nPiece){
        // Stages a P_PROMOTION packet with the piece code in byte 1; the receiver forwards that
        // byte to native code as J_PROMOTION.
        TheKingOfChess.mAct.mTmpSendMsg[0] = TheKingOfChess.mAct.P_PROMOTION;
        TheKingOfChess.mAct.mTmpSendMsg[1] = (byte)nPiece;
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_PROMOTION);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }


    public static void doMutiPlayResult(int nWin,
                                        int nLose,
                                        int nCheckCnt,
                                        int nPawnCnt,
                                        int nKnightCnt,
                                        int nBishopCnt,
                                        int nRookCnt,
                                        int nQueenCnt,
                                        int nEnPassnatCnt,
                                        int nCastlingCnt,
                                        int nPromotionCnt,
                                        int nStalemateCnt,
                                        int nDrawCnt,
                                        boolean bPerfectWin,
                                        boolean bPerfectLose,
                                        boolean bFastWin  ) {
        // Records the finished game on the calling thread before the handler runs. Check and
        // capture counts are kept as given, while en passant, castling, promotion, stalemate and
        // draw become 1 when positive, so 3 en passant captures count once. The counts are added
        // to the totals, mbUpdateWin is set when nWin exceeds the stored win total, and
        // MSG_GAMERESULT then saves and reports.
        for(int i = 0; i < TheKingOfChess.mAct.m_aCount.length; i++) {
            TheKingOfChess.mAct.m_aCount[i] = 0;
        }

        if(TheKingOfChess.mAct.mWin < nWin) {
            TheKingOfChess.mAct.mbUpdateWin = true;
        }
        TheKingOfChess.mAct.mWin = nWin;
        TheKingOfChess.mAct.mLose = nLose;

        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_CHECK] = nCheckCnt;
        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_PAWN] = nPawnCnt;
        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_KNIGHT] = nKnightCnt;
        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_BISHOP] = nBishopCnt;
        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_ROOK] = nRookCnt;
        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_QUEEN] = nQueenCnt;
        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_ENPASS] = (nEnPassnatCnt > 0) ? 1 : 0;
        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_CAST] = (nCastlingCnt > 0) ? 1 : 0;
        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_STALEM] = (nStalemateCnt > 0) ? 1 : 0;
        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_PROM] = (nPromotionCnt > 0) ? 1 : 0;
        TheKingOfChess.mAct.m_aCount[TheKingOfChess.mAct.CNT_DRAW] = (nDrawCnt > 0) ? 1 : 0;

        for(int i = 0; i < TheKingOfChess.mAct.m_aTotalCnt.length; i++) {
            TheKingOfChess.mAct.m_aTotalCnt[i] += TheKingOfChess.mAct.m_aCount[i];
        }

        TheKingOfChess.mAct.m_bPerfectWin = bPerfectWin;
        TheKingOfChess.mAct.m_bPerfectLose = bPerfectLose;
        TheKingOfChess.mAct.m_bFastWin = bFastWin;

        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_GAMERESULT);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doLeaderboards(){
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_LEADERBOARD);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doAchievement(){
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_ACHIEVEMENT);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doGooPlayLogout() {
        try {
            Message message = Message.obtain(TheKingOfChess.mAct.mHandler, TheKingOfChess.mAct.MSG_GOOLOGOUT);
            TheKingOfChess.mAct.mHandler.sendMessage(message);
        } catch (Exception ignored) { }
    }

    public static void doToastMessage(final String strMsg){

        // Runs the toast on the main thread, so task callbacks and other threads can call it;
        // needs mAct to be set.
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mAct, strMsg, Toast.LENGTH_LONG).show();
            }});
    }
    /**
     * doneGooPlayWinLose receives the loaded or merged win and loss, doneGooPlayOtherScore the
     * J_CONFIRM buffer with the opponent's win and loss, and doneGooPlayMessage every other J_*
     * message.
     */
    public static native void doneGooPlayWinLose(int nWin, int nLose);
    public static native void doneGooPlayOtherScore(byte[] w_move, int win, int lose);
    public static native void doneGooPlayOthername(byte[] name);
    public static native void doneGooPlayMessage(byte[] cmd);
    public static void doGooanalytics(final String a_strPageName) { }

    static final byte[] con_tobyte(int x) {
        // Splits an int into four big-endian bytes: 300 becomes 0, 0, 1, 44.
        byte[] result = new byte[4];
        result[0] = (byte)((x & 0xFF000000)  >>> 24);
        result[1] = (byte)((x & 0xFF0000)  >>> 16);
        result[2] = (byte)((x & 0xFF00)   >>> 8);
        result[3] = (byte)((x & 0xFF));
        return result;
    }
    static final int con_makeint(byte b3, byte b2, byte b1, byte b0)
    {
        // Rebuilds a big-endian int; masking with 0xFF stops sign extension, so byte -56
        // contributes 200, and con_makeint(0, 0, 1, 44) gives 300.
        return  ((b3 & 0xFF) << 24) |
                ((b2 & 0xFF) << 16) |
                ((b1 & 0xFF) << 8)  |
                ((b0 & 0xFF) << 0);
    }
    
    /**
     * Match state shared by the main thread and workThread: THREAD_CH_CHANGE while the waiting
     * room is open, THREAD_FIRST_WH during the colour draw, THREAD_GAME_START until both starts
     * are confirmed, THREAD_GAME_ING during play, and THREAD_NONE when no match thread runs.
     */
    public int mThreadType = 0;
    public final int THREAD_NONE = 0;
    public final int THREAD_CH_CHANGE = 1;
    public final int THREAD_FIRST_WH = 2;
    public final int THREAD_GAME_START = 3;
    public final int THREAD_GAME_ING = 4;
    
    static {
        // Loads the native game library when the class is initialised, before any native method
        // here can be called.
        System.loadLibrary("MyGame");
    }
}
