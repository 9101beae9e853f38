package com.zentavel.arenarush;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import org.json.JSONObject;

/**
 * A view that routes touches by currentScreen. Every branch returns true, so all events are
 * consumed, including those on an unknown screen.
 */
public class ArenaGameView extends View implements Choreographer.FrameCallback {

    private int bestSector;
    private int walletCoins;

    // --- SCREEN STATES ---
    // 0: menu, 1: tunnel run, 2: arkanoid, 3: hangar, 4: results, 5: settings,
    // 6: shop, 7: ad, 8: splash & onboarding, 9: daily rewards, 10: leaderboard
    private int currentScreen = 8;
    private boolean isPaused = false; // In-run pause flag
    private float splashTimer = 0f;
    private boolean onboardingSplashMode = true; // Splash intro shown before the onboarding pages
    private boolean onboardingDone = false; // 3-page onboarding tutorial completed flag
    private int onboardingStep = 0; // Current onboarding page (0..2)

    // --- CORE GAME ENUMS & STATES ---
    private int selectedMode = 0; // 0..3 game mode index
    private boolean arkanoidTwoPlayer = false;
    private boolean hapticsEnabled = true;
    private int steerSensLevel = 1; // 0: Slow, 1: Normal, 2: Fast

    // --- AD STATE ---
    private float adCountdown = 3.5f;
    private boolean adRewardedMode = false;
    private boolean adRewardGranted = false;
    private int adRewardModeType = 0; // 0 = Shop coin reward, 1 = Results 2x Bounty, 2 = Daily 2x Bounty
    private boolean resultsDoubleClaimed = false;

    // --- LEADERBOARD STATE ---
    private int selectedSector = 1; // 1..bestSector selected sector
    private String lbPeriod = "DAILY"; // DAILY / MONTHLY / YEARLY
    private long lastManualLbRefreshMs = 0L; // Cooldown guard for manual leaderboard refresh

    // --- SHOP STATE ---
    private int selectedShip = 0; // 0..5 ship index
    /**
     * Indexed like shipCosts and selectedShip; ship 0 costs 0.
     */
    private final boolean[] unlockedShips = new boolean[6];
    private final int[] shipCosts = {0, 280, 550, 850, 1250, 2000};

    // --- RPG UPGRADES (coins purchased permanently) ---
    // 0: laserTech, 1: shieldCap, 2: empCap, 3: paddleTech, 4: coinMagnet, 5: shieldStock
    private int upgLaserPower = 0;
    private int upgShieldCap = 0;
    private int upgEmpCap = 0;
    private int upgPaddleTech = 0;
    private int upgCoinMagnet = 0;
    private int spareShieldStock = 0;

    // --- DEEP TUNNEL WARP LOGIC ---
    private float playerLanePos = 3.0f; // Fractional angular lane across 12 lanes
    private float targetOrbitLane = -1f; // < 0 = no polar target; otherwise touch-dragged polar target
    private float playerRoll = 0f; // Roll from steer drag, clamped to [-1, 1]
    private int steerPointerId = -1; // Dedicated touch pointer for polar tunnel steering
    private float steerLastX = 0f; // Tracks previous steer touch X to compute drag delta
    private int leftBtnPointerId = -1, rightBtnPointerId = -1; // Pointers holding the left/right step buttons
    private int runCoins = 0;
    private boolean victoryAchieved = false;

    // --- ARKANOID BREAKOUT LOGIC ---
    private float p1PaddleX = 0.5f, p2PaddleX = 0.5f; // Horizontal paddle centers, normalized to the view width
    private float p1PaddleW = 0.22f, p2PaddleW = 0.22f;
    private float p1StunTimer = 0f, p2StunTimer = 0f;
    private float p1SwipeVel = 0f, p2SwipeVel = 0f; // Paddle swipe velocity, clamped to [-5, 5]

    // ----------------------------------------------------
    // UI VIEW RECTS FOR TAPPABLE COORDINATE MAPPING
    // ----------------------------------------------------
    // 1. MENU SCREEN BUTTONS
    private final RectF btnProfilePill = new RectF();
    private final RectF btnHeaderShop = new RectF();
    private final RectF btnSettingsGear = new RectF();
    private final RectF shipCardRect = new RectF();
    private final RectF btnShipPrev = new RectF(), btnShipNext = new RectF();
    private final RectF btnModePrev = new RectF(), btnModeNext = new RectF();
    private final RectF btnLaunchPrimary = new RectF(), btnUnlockShip = new RectF();
    private final RectF btnAdBanner = new RectF(), btnAdNoAds = new RectF();
    private final RectF btnDockHangar = new RectF(), btnDockShop = new RectF(), btnDockSettings = new RectF(), btnDockAccount = new RectF();

    /**
     * The screen y that divides the polar steering area (above) from the relative-drag control
     * slab (at or below).
     */
    private float controlDeckTopY = 1800f;

    // 2. IN-RUN HUD BUTTONS
    private final RectF btnSteerLeft = new RectF(), btnSteerRight = new RectF(), btnEmpBlast = new RectF();
    private final RectF btnPauseRun = new RectF(), btnExitRun = new RectF();

    // 3. SETTINGS SCREEN BUTTONS
    private final RectF btnToggleSound = new RectF();
    private final RectF btnToggleMusic = new RectF();
    private final RectF btnToggleHaptics = new RectF();
    private final RectF btnCycleSens = new RectF(), btnAccountConnect = new RectF(), btnAccountSync = new RectF(), btnAccountInvite = new RectF(), btnAccountSignOut = new RectF(), btnRetry = new RectF(), btnBackMenu = new RectF();

    // 4. HANGAR SCREEN BUTTONS
    private final RectF btnOpenStoreFromHangar = new RectF();
    /**
     * Index order follows the upgrade list above: laser, shield, EMP, paddle, magnet, spare stock.
     */
    private final RectF[] upgRects = new RectF[]{
            new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()
    };

    // 5. SHOP SCREEN BUTTONS
    private final RectF btnShopNoAds = new RectF();
    private final RectF[] btnShopPacks = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF btnShopRewardedAd = new RectF();

    // 6. AD INTERSTITIAL SCREEN BUTTONS
    private final RectF btnAdContinue = new RectF(), btnAdRemoveAds = new RectF();

    // 7. ONBOARDING & ENGAGEMENT BUTTONS
    private final RectF btnOnboardSkip = new RectF(), btnOnboardNext = new RectF();
    private final RectF btnReplayIntro = new RectF(); // In Settings to replay onboarding
    private final RectF btnMenuDaily = new RectF(); // Daily Reward header button in menu
    private final RectF btnSetNotif = new RectF(); // Settings "Smart Alerts" frequency mode cycle button
    private final RectF btnShopStarter = new RectF(); // Starter bundle button in Store

    private final RectF btnResultsDouble = new RectF();

    private final RectF btnDailyClaim1x = new RectF(), btnDailyClaim2x = new RectF();
    private final RectF[] btnDailyQuests = new RectF[]{new RectF(), new RectF(), new RectF()};

    private final RectF btnHomeChampFlash = new RectF();

    // 8. LEADERBOARD SCREEN BUTTONS & RECTS
    private final RectF btnSectorPrev = new RectF(), btnSectorNext = new RectF();
    private final RectF btnLbBack = new RectF();
    private final RectF btnLbRefresh = new RectF();
    private final RectF btnLbEditMsg = new RectF();
    private final RectF btnLbReportMsg = new RectF();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index and id belong to the pointer that caused this event. Move events are handled per
        // pointer further down.
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        float tx = event.getX(index);
        float ty = event.getY(index);
        // Width and height are at least 1, so the normalizations below (dx / w, getX / w) never
        // divide by zero.
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());

        // Splash & onboarding
        if (currentScreen == 8) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (onboardingSplashMode) {
                    // Taps on the splash are ignored until splashTimer passes 0.45. Afterwards a
                    // returning player goes straight to the menu, while a new player stays on
                    // screen 8 for the pages.
                    if (splashTimer > 0.45f) {
                        onboardingSplashMode = false; // leave the splash intro for the onboarding pages
                        if (onboardingDone) currentScreen = 0;
                    }
                } else if (btnOnboardSkip.contains(tx, ty)) {
                    onboardingDone = true;
                    onboardingStep = 0; // reset onboarding page to step 0
                    saveData();
                    sound.playDash();
                    currentScreen = 0;
                } else if (btnOnboardNext.contains(tx, ty)) {
                    // The pages are 0..2. A Next tap on page 2 finishes onboarding, saves and
                    // opens the menu.
                    if (onboardingStep < 2) {
                        onboardingStep++;
                        sound.playGemPickup(3);
                        vibrate(18, 120);
                    } else {
                        onboardingDone = true;
                        onboardingStep = 0; // reset onboarding page to step 0
                        saveData();
                        sound.playLevelUp();
                        vibrate(35, 180);
                        currentScreen = 0;
                    }
                }
            }
            return true;
        }

        // Menu
        if (currentScreen == 0) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnHeaderShop.contains(tx, ty) || btnDockShop.contains(tx, ty)) {
                    sound.playDash();
                    currentScreen = 6;
                } else if (btnHomeChampFlash.contains(tx, ty)) {
                    openLeaderboard();
                } else if (btnMenuDaily.contains(tx, ty)) {
                    sound.playDash();
                    currentScreen = 9;
                } else if (!monetization.areAdsRemoved() && btnAdNoAds.contains(tx, ty)) {
                    sound.playDash();
                    openNoAdsPurchase();
                } else if (!monetization.areAdsRemoved() && btnAdBanner.contains(tx, ty)) {
                    sound.playDash();
                    currentScreen = 6;
                } else if (btnSectorPrev.contains(tx, ty)) {
                    // Step the selected sector back (wraps to the best sector reached)
                    int maxUnlocked = Math.max(1, bestSector);
                    if (selectedSector > 1) {
                        selectedSector--;
                        saveData();
                        sound.playGemPickup(2);
                        vibrate(15, 110);
                    } else if (maxUnlocked > 1) {
                        selectedSector = maxUnlocked; // loop to current max unlocked sector
                        saveData();
                        sound.playGemPickup(2);
                        vibrate(15, 110);
                    }
                } else if (btnSectorNext.contains(tx, ty)) {
                    // Advance the selected sector (capped to bestSector reached)
                    int maxUnlocked = Math.max(1, bestSector);
                    if (selectedSector < maxUnlocked) {
                        selectedSector++;
                        saveData();
                        sound.playGemPickup(4);
                        vibrate(15, 110);
                    } else if (maxUnlocked > 1) {
                        selectedSector = 1; // loop back to beginning
                        saveData();
                        sound.playGemPickup(4);
                        vibrate(15, 110);
                    } else {
                        Toast.makeText(getContext(), "Defeat Sector 1 Boss to unlock Sector 2+!", Toast.LENGTH_SHORT).show();
                    }
                } else if (btnShipPrev.contains(tx, ty)) {
                    // Adding 5 modulo 6 steps back one ship without going negative, because %
                    // keeps the sign of a negative operand. For example, 0 becomes 5.
                    selectedShip = (selectedShip + 5) % 6;
                    saveData();
                    sound.playGemPickup(2);
                    vibrate(15, 110);
                } else if (btnShipNext.contains(tx, ty)) {
                    selectedShip = (selectedShip + 1) % 6;
                    saveData();
                    sound.playGemPickup(4);
                    vibrate(15, 110);
                } else if (btnModePrev.contains(tx, ty)) {
                    // Adding 3 modulo 4 steps back one mode. For example, 0 becomes 3.
                    selectedMode = (selectedMode + 3) % 4;
                    saveData();
                    sound.playGemPickup(3);
                    vibrate(15, 110);
                } else if (btnModeNext.contains(tx, ty)) {
                    selectedMode = (selectedMode + 1) % 4;
                    saveData();
                    sound.playGemPickup(5);
                    vibrate(15, 110);
                } else if (!unlockedShips[selectedShip] && btnUnlockShip.contains(tx, ty)) {
                    if (walletCoins >= shipCosts[selectedShip]) {
                        walletCoins -= shipCosts[selectedShip];
                        unlockedShips[selectedShip] = true;
                        saveData();
                        sound.playLevelUp();
                        vibrate(45, 220);
                    } else {
                        Toast.makeText(getContext(), "Need " + (shipCosts[selectedShip] - walletCoins) + " more AGS! Opening Store...", Toast.LENGTH_SHORT).show();
                        currentScreen = 6;
                    }
                } else if (unlockedShips[selectedShip] && btnLaunchPrimary.contains(tx, ty)) {
                    launchSelectedMode();
                } else if (btnDockHangar.contains(tx, ty)) {
                    sound.playDash();
                    currentScreen = 3;
                } else if (btnDockSettings.contains(tx, ty) || btnSettingsGear.contains(tx, ty)) {
                    sound.playDash();
                    currentScreen = 5;
                } else if (btnDockAccount.contains(tx, ty) || btnProfilePill.contains(tx, ty)) {
                    sound.playDash();
                    // A signed-in player goes to Settings; otherwise the email connect dialog
                    // opens.
                    if (api.isLoggedIn()) {
                        currentScreen = 5;
                    } else {
                        openEmailConnectDialog();
                    }
                } else if (shipCardRect.contains(tx, ty)) {
                    if (tx < shipCardRect.centerX()) {
                        selectedShip = (selectedShip + 5) % 6;
                        sound.playGemPickup(2);
                    } else {
                        selectedShip = (selectedShip + 1) % 6;
                        sound.playGemPickup(4);
                    }
                    saveData();
                    vibrate(15, 110);
                }
            }
            return true;
        }

        // Leaderboard
        if (currentScreen == 10) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnLbBack.contains(tx, ty)) {
                    sound.playDash();
                    currentScreen = 0;
                } else if (!monetization.areAdsRemoved() && !btnLbAdNoAds.isEmpty() && btnLbAdNoAds.contains(tx, ty)) {
                    sound.playDash();
                    openNoAdsPurchase();
                } else if (!monetization.areAdsRemoved() && !btnLbAdBanner.isEmpty() && btnLbAdBanner.contains(tx, ty)) {
                    sound.playDash();
                    currentScreen = 6;
                } else if (btnLbRefresh.contains(tx, ty)) {
                    sound.playDash();
                    long nowMs = System.currentTimeMillis();
                    // lastManualLbRefreshMs starts at 0, so the first refresh passes. The stamp is
                    // updated only on an accepted refresh, so taps during the cooldown do not
                    // extend it.
                    if (nowMs - lastManualLbRefreshMs < 15000L) {       // 15-second cooldown guard
                        Toast.makeText(getContext(), "Already up to date \u2014 try again in a few seconds", Toast.LENGTH_SHORT).show();
                    } else {
                        lastManualLbRefreshMs = nowMs;
                        loadSpotlight(lbPeriod, true, true);
                    }
                } else if (!btnLbSignIn.isEmpty() && btnLbSignIn.contains(tx, ty)) {
                    sound.playDash();
                    openEmailConnectDialog();
                } else if (!btnLbEditMsg.isEmpty() && btnLbEditMsg.contains(tx, ty)) {
                    sound.playDash();
                    openEditChampionMessageDialog();
                } else if (!btnLbReportMsg.isEmpty() && btnLbReportMsg.contains(tx, ty)) {
                    sound.playDash();
                    // Report the displayed champion message for review.
                    api.reportChampionMessage(lbPeriod, "player_report", null);
                    Toast.makeText(getContext(), "Champion message reported for review. Thank you!", Toast.LENGTH_LONG).show();
                } else {
                    // Check daily/monthly/yearly toggles
                    String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
                    for (int i = 0; i < 3; i++) {
                        if (btnLbTabs[i].contains(tx, ty)) {
                            sound.playGemPickup(3 + i);
                            loadSpotlight(periods[i], false, false);
                            break;
                        }
                    }
                }
            }
            return true;
        }

        // Settings
        if (currentScreen == 5) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnToggleSound.contains(tx, ty)) {
                    sound.setMuted(!sound.isMuted());
                    saveData();
                    // The confirmation sound plays only when sound effects have just been unmuted.
                    if (!sound.isMuted()) sound.playGemPickup(4);
                } else if (btnToggleMusic.contains(tx, ty)) {
                    sound.setMusicMuted(!sound.isMusicMuted());
                    saveData();
                    // This confirmation is gated on the effects mute, not on the music mute.
                    if (!sound.isMuted()) sound.playGemPickup(3);
                } else if (btnToggleHaptics.contains(tx, ty)) {
                    hapticsEnabled = !hapticsEnabled;
                    saveData();
                    vibrate(30, 180);
                } else if (btnCycleSens.contains(tx, ty)) {
                    // Sensitivity cycles 0, 1, 2, then back to 0.
                    steerSensLevel = (steerSensLevel + 1) % 3;
                    saveData();
                    sound.playGemPickup(3);
                } else if (btnSetNotif.contains(tx, ty)) {
                    retention.cycleNotifFrequency(bestSector);
                    sound.playGemPickup(3);
                    Toast.makeText(getContext(), "Smart Alerts: " + retention.notifFrequencyLabel(), Toast.LENGTH_SHORT).show();
                } else if (btnAccountConnect.contains(tx, ty)) {
                    openEmailConnectDialog();
                } else if (btnAccountInvite.contains(tx, ty)) {
                    // Show the invite & profile dialog; awarded coins go to the wallet.
                    api.showInviteAndProfileDialog(getContext(), "arena-rush", "Operius DX", new AgsApiClient.ApiCallback() {
                        // A missing coinsAwarded adds 0. Errors leave the wallet unchanged.
                        @Override public void onSuccess(JSONObject response) { walletCoins += response.optInt("coinsAwarded", 0); saveData(); }
                        @Override public void onError(String message) { }
                    });
                } else if (btnAccountSync.contains(tx, ty)) {
                    syncCloudProgress(true, true);
                } else if (btnAccountSignOut.contains(tx, ty)) {
                    api.signOut();
                    // The leaderboard for the current period is reloaded after sign-out.
                    loadSpotlight(lbPeriod, false, false);
                    sound.playDash();
                } else if (btnReplayIntro.contains(tx, ty)) {
                    // A replay skips the splash and starts at page 0. onboardingDone stays true.
                    onboardingSplashMode = false;
                    onboardingStep = 0; // restart from page 1 on rewatch
                    sound.playDash();
                    currentScreen = 8;
                } else if (btnBackMenu.contains(tx, ty)) {
                    currentScreen = 0;
                }
            }
            return true;
        }

        // Hangar
        if (currentScreen == 3) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Costs are computed from the level before this tap. Each upgrade costs its base
                // times (current level + 1); for example, laser at level 2 costs 60 × 3 = 180.
                // Spare shield stock is a flat 30. The caps are laser 8, shield 5, EMP 6, paddle
                // 5, magnet 6 and spare stock 2. A tap at the cap does nothing, and a tap below
                // the cap without enough coins opens the store prompt.
                int[] upgCosts = {60 * (upgLaserPower + 1), 120 * (upgShieldCap + 1), 85 * (upgEmpCap + 1), 95 * (upgPaddleTech + 1), 150 * (upgCoinMagnet + 1), 30};
                if (btnOpenStoreFromHangar.contains(tx, ty)) {
                    sound.playDash();
                    currentScreen = 6;
                } else if (upgRects[0].contains(tx, ty)) {
                    if (upgLaserPower < 8 && walletCoins >= upgCosts[0]) {
                        walletCoins -= upgCosts[0];
                        upgLaserPower++;
                        saveData();
                        sound.playLevelUp();
                    } else if (upgLaserPower < 8) promptStoreForCoins(upgCosts[0]);
                } else if (upgRects[1].contains(tx, ty)) {
                    if (upgShieldCap < 5 && walletCoins >= upgCosts[1]) {
                        walletCoins -= upgCosts[1];
                        upgShieldCap++;
                        saveData();
                        sound.playLevelUp();
                    } else if (upgShieldCap < 5) promptStoreForCoins(upgCosts[1]);
                } else if (upgRects[2].contains(tx, ty)) {
                    if (upgEmpCap < 6 && walletCoins >= upgCosts[2]) {
                        walletCoins -= upgCosts[2];
                        upgEmpCap++;
                        saveData();
                        sound.playLevelUp();
                    } else if (upgEmpCap < 6) promptStoreForCoins(upgCosts[2]);
                } else if (upgRects[3].contains(tx, ty)) {
                    if (upgPaddleTech < 5 && walletCoins >= upgCosts[3]) {
                        walletCoins -= upgCosts[3];
                        upgPaddleTech++;
                        saveData();
                        sound.playLevelUp();
                    } else if (upgPaddleTech < 5) promptStoreForCoins(upgCosts[3]);
                } else if (upgRects[4].contains(tx, ty)) {
                    if (upgCoinMagnet < 6 && walletCoins >= upgCosts[4]) {
                        walletCoins -= upgCosts[4];
                        upgCoinMagnet++;
                        saveData();
                        sound.playLevelUp();
                    } else if (upgCoinMagnet < 6) promptStoreForCoins(upgCosts[4]);
                } else if (upgRects[5].contains(tx, ty)) {
                    if (spareShieldStock < 2 && walletCoins >= upgCosts[5]) {
                        walletCoins -= upgCosts[5];
                        spareShieldStock++;
                        saveData();
                        sound.playLevelUp();
                    } else if (spareShieldStock < 2) promptStoreForCoins(upgCosts[5]);
                } else if (btnBackMenu.contains(tx, ty)) {
                    currentScreen = 0;
                }
            }
            return true;
        }

        // Shop
        if (currentScreen == 6) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnShopStarter.contains(tx, ty)) {
                    // Show the starter bundle purchase dialog
                    final MonetizationManager.CoinPack starterPack = MonetizationManager.STARTER_BUNDLE;
                    monetization.showCoinPackPurchaseDialog(getContext(), starterPack, new MonetizationManager.PurchaseCallback() {
                        @Override
                        public void onCoinsGranted(int coins, boolean adsRemoved) {
                            walletCoins += coins;
                            // The coins are credited before the purchase is recorded, and both
                            // happen before the save.
                            retention.onIapPurchase(starterPack.priceCents, starterPack.sku);
                            saveData();
                            sound.playLevelUp();
                        }
                    });
                } else if (btnShopNoAds.contains(tx, ty)) {
                    openNoAdsPurchase();
                } else if (btnShopRewardedAd.contains(tx, ty)) {
                    // Rewarded video, subject to the daily cap
                    if (monetization.canWatchRewardedAd()) {
                        adRewardedMode = true;
                        adRewardGranted = false;
                        adRewardModeType = 0; // normal coin grant
                        adCountdown = gameConfig.interstitialDurationSeconds;
                        currentScreen = 7;
                    } else {
                        Toast.makeText(getContext(), "Daily video reward limit reached (" + gameConfig.rewardedAdDailyCap + "/day)", Toast.LENGTH_SHORT).show();
                    }
                } else if (btnBackMenu.contains(tx, ty)) {
                    currentScreen = 0;
                } else {
                    for (int i = 0; i < 4; i++) {
                        if (btnShopPacks[i].contains(tx, ty)) {
                            // Pack button i buys COIN_PACKS[i]. The loop stops at the first hit.
                            final MonetizationManager.CoinPack selectedPack = MonetizationManager.COIN_PACKS[i];
                            monetization.showCoinPackPurchaseDialog(getContext(), selectedPack, new MonetizationManager.PurchaseCallback() {
                                @Override
                                public void onCoinsGranted(int coins, boolean adsRemoved) {
                                    walletCoins += coins;
                                    // Feed real-money purchases into the retention / player-value engine.
                                    retention.onIapPurchase(selectedPack.priceCents, selectedPack.sku);
                                    saveData();
                                    sound.playLevelUp();
                                }
                            });
                            break;
                        }
                    }
                }
            }
            return true;
        }

        // Ad
        if (currentScreen == 7) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (!monetization.areAdsRemoved() && btnAdRemoveAds.contains(tx, ty)) {
                    openNoAdsPurchase();
                } else if (btnAdContinue.contains(tx, ty)) {
                    // Continue is ignored until adCountdown has reached zero. Each entry point
                    // sets it to the configured interstitial duration.
                    if (adCountdown <= 0f) {
                        if (adRewardedMode) {
                            // adRewardGranted is cleared when each rewarded ad starts, so only one
                            // reward is paid per ad screen even if Continue is tapped again.
                            if (!adRewardGranted) {
                                adRewardGranted = true;
                                monetization.markRewardedAdWatched();
                                // Feed the watched rewarded video into the retention / player-value engine.
                                retention.onRewardedAdWatched();

                                // --- SERVER SYNC COINS CLAIM ---
                                // Keep the higher of the cloud and local balances after the server claim
                                if (api.isOnlineSession()) {
                                    api.claimRewardedAd(new AgsApiClient.ApiCallback() {
                                        @Override
                                        public void onSuccess(JSONObject resp) {
                                            int serverBalance = api.getCloudCoins();
                                            if (serverBalance > walletCoins) {
                                                walletCoins = serverBalance;
                                            }
                                            saveData();
                                        }

                                        @Override
                                        public void onError(String message) {
                                            // The local reward below is granted either way
                                        }
                                    });
                                }

                                // Results double bounty, daily streak double, or the default shop reward
                                if (adRewardModeType == 1) {
                                    // The bonus equals the current run coins, and runCoins is
                                    // doubled so the results screen shows the doubled total. For
                                    // example, 120 run coins add 120 to the wallet and runCoins
                                    // becomes 240. resultsDoubleClaimed stops the offer from being
                                    // shown a second time.
                                    int bonus = runCoins;
                                    walletCoins += bonus;
                                    runCoins *= 2;
                                    resultsDoubleClaimed = true;
                                    saveData();
                                    sound.playCoinJingle();
                                    Toast.makeText(getContext(), "2X VICTORY BONUS! +" + bonus + " AGS!", Toast.LENGTH_SHORT).show();
                                } else if (adRewardModeType == 2) {
                                    // Passing true claims the doubled daily reward, and the
                                    // returned amount is credited.
                                    int bonus = retention.claimDailyReward(true); // claim full 2X daily reward
                                    walletCoins += bonus;
                                    saveData();
                                    sound.playCoinJingle();
                                    Toast.makeText(getContext(), "2X DAILY STREAK! +" + bonus + " AGS!", Toast.LENGTH_SHORT).show();
                                } else {
                                    walletCoins += MonetizationManager.REWARDED_AD_COINS;
                                    saveData();
                                    sound.playCoinJingle();
                                    Toast.makeText(getContext(), "+" + MonetizationManager.REWARDED_AD_COINS + " AGS claimed!", Toast.LENGTH_SHORT).show();
                                }
                            }
                            // The return screen follows the reward type. The type is then reset to
                            // 0, so a rewarded ad started elsewhere defaults to the shop coin
                            // reward.
                            if (adRewardModeType == 1) currentScreen = 4; // back to results
                            else if (adRewardModeType == 2) currentScreen = 9;
                            else currentScreen = 6; // back to coin shop
                            adRewardModeType = 0; // reset mode
                        } else {
                            retention.onInterstitialShown(); // record the shown interstitial
                            currentScreen = 4; // back to run summary
                        }
                    }
                }
            }
            return true;
        }

        // Results
        if (currentScreen == 4) {
            if (action == MotionEvent.ACTION_DOWN) {
                // All five conditions must hold to start the doubling ad. Otherwise the tap falls
                // through to the Retry and Back checks.
                if (victoryAchieved && runCoins > 0 && !resultsDoubleClaimed && btnResultsDouble.contains(tx, ty) && monetization.canWatchRewardedAd()) {
                    adRewardedMode = true;
                    adRewardGranted = false;
                    adRewardModeType = 1;
                    adCountdown = gameConfig.interstitialDurationSeconds;
                    currentScreen = 7;
                } else if (btnRetry.contains(tx, ty)) {
                    launchSelectedMode();
                } else if (btnBackMenu.contains(tx, ty)) {
                    currentScreen = 0;
                }
            }
            return true;
        }

        // Daily rewards
        if (currentScreen == 9) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBackMenu.contains(tx, ty)) {
                    currentScreen = 0;
                } else if (retention.isDailyRewardAvailable() && btnDailyClaim1x.contains(tx, ty)) {
                    int coins = retention.claimDailyReward(false);
                    // The claim can return 0, and only a positive amount is credited.
                    if (coins > 0) {
                        walletCoins += coins;
                        saveData();
                        sound.playCoinJingle();
                        vibrate(40, 210);
                        Toast.makeText(getContext(), "Daily Streak +" + coins + " AGS!", Toast.LENGTH_SHORT).show();
                    }
                } else if (retention.isDailyRewardAvailable() && btnDailyClaim2x.contains(tx, ty)) {
                    // Watch rewarded ad to claim double streak bounty!
                    if (monetization.canWatchRewardedAd()) {
                        adRewardedMode = true;
                        adRewardGranted = false;
                        adRewardModeType = 2; // daily streak doubling
                        adCountdown = gameConfig.interstitialDurationSeconds;
                        currentScreen = 7;
                    } else {
                        Toast.makeText(getContext(), "Daily video reward limit reached (" + gameConfig.rewardedAdDailyCap + "/day)", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
                        // A quest is claimed only when ready. The loop stops at the first hit even
                        // if 0 coins come back.
                        if (btnDailyQuests[i].contains(tx, ty) && retention.isQuestReadyToClaim(i)) {
                            int coins = retention.claimQuest(i);
                            if (coins > 0) {
                                walletCoins += coins;
                                saveData();
                                sound.playCoinJingle();
                                vibrate(30, 180);
                                Toast.makeText(getContext(), "Mission Complete! +" + coins + " AGS", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                }
            }
            return true;
        }

        // Tunnel run
        if (currentScreen == 1) {
            // While paused, only a first-finger down reaches the pause modal; every other event is
            // consumed.
            if (isPaused) {
                if (action == MotionEvent.ACTION_DOWN) handlePauseModalTouch(tx, ty);
                return true;
            }

            // Polar steering angles are measured around this point: 50% of the width and 46% of
            // the height.
            float cx = w * 0.5f;
            float cy = h * 0.46f;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Every held button, steer pointer and polar target is dropped on pause, so
                    // nothing keeps steering after the pause modal closes.
                    if (btnPauseRun.contains(tx, ty)) {
                        isPaused = true;
                        leftBtnPointerId = -1;
                        rightBtnPointerId = -1;
                        steerPointerId = -1;
                        targetOrbitLane = -1f; // release polar lock on pause
                        saveData();
                        return true;
                    }
                    if (btnExitRun.contains(tx, ty)) {
                        isPaused = false;
                        saveData();
                        currentScreen = 0;
                        return true;
                    }
                    if (btnEmpBlast.contains(tx, ty)) {
                        triggerTunnelEmp();
                        return true;
                    }

                    // Left / Right step button holds
                    if (btnSteerLeft.contains(tx, ty)) {
                        leftBtnPointerId = pointerId;
                        return true;
                    }
                    if (btnSteerRight.contains(tx, ty)) {
                        rightBtnPointerId = pointerId;
                        return true;
                    }

                    // Polar orbital steering lock
                    if (steerPointerId == -1) {
                        steerPointerId = pointerId;
                        steerLastX = tx;
                        if (ty < controlDeckTopY) {
                            double angle = Math.atan2(ty - cy, tx - cx);
                            // atan2 gives -π..π, measured from the positive x axis. Screen y grows
                            // downward, so the angle turns clockwise. Dividing by 2π and
                            // multiplying by 12 maps it to -6..6 lanes. A touch straight below the
                            // centre gives π/2, which is 3 lanes; straight left gives π, which is
                            // 6; straight above gives -π/2, which is -3 before wrapping by 12.
                            targetOrbitLane = wrapLane((float) (angle / (2.0 * Math.PI) * 12.0), 12f);
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // A move event carries every active pointer, so each one is checked against
                    // the button holds and the steer pointer.
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        int p = event.getPointerId(i);
                        float px = event.getX(i);
                        float py = event.getY(i);

                        // Release buttons as soon as the pointer slides outside their bounds
                        // (clean drag-off cancel while keeping the held pointer alive for steering).
                        if (p == leftBtnPointerId && !btnSteerLeft.contains(px, py)) leftBtnPointerId = -1;
                        if (p == rightBtnPointerId && !btnSteerRight.contains(px, py)) rightBtnPointerId = -1;

                        if (p == steerPointerId) {
                            if (py < controlDeckTopY) {
                                double ang = Math.atan2(py - cy, px - cx);
                                targetOrbitLane = wrapLane((float) (ang / (2.0 * Math.PI) * 12.0), 12f);
                            } else {
                                // Below the deck line the polar target is dropped and steering
                                // becomes relative drag on the lane position.
                                targetOrbitLane = -1f;
                                // Relative dragging inside the touch control slab
                                float dx = px - steerLastX;
                                // The factor is lanes moved per full view-width drag: 14, 18 or 23
                                // for sensitivity 0, 1 or 2. The minus sign makes a rightward drag
                                // lower the lane. At Normal, dragging a quarter of the width right
                                // moves -4.5 lanes. Roll saturates once a single move step reaches
                                // 18 px.
                                float phoneFactor = (steerSensLevel == 0 ? 14.0f : (steerSensLevel == 1 ? 18.0f : 23.0f));
                                playerLanePos = wrapLane(playerLanePos + (-(dx / w) * phoneFactor), 12f);
                                playerRoll = Math.max(-1f, Math.min(1f, dx / 18.0f));
                            }
                            // Updated in both branches, so sliding from the polar area into the
                            // slab starts the relative drag from the current finger position, with
                            // no jump.
                            steerLastX = px;
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (pointerId == leftBtnPointerId) leftBtnPointerId = -1;
                    if (pointerId == rightBtnPointerId) rightBtnPointerId = -1;
                    if (pointerId == steerPointerId) {
                        steerPointerId = -1;
                        targetOrbitLane = -1f; // Exit polar lock when touch lifts
                    }
                    // ACTION_UP means the last pointer has lifted, so all holds are cleared even
                    // if their ids were never matched above.
                    if (action == MotionEvent.ACTION_UP) {
                        // Last pointer lifted: release everything
                        leftBtnPointerId = -1;
                        rightBtnPointerId = -1;
                        steerPointerId = -1;
                        targetOrbitLane = -1f;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // Full teardown: never leak held buttons/pointers or polar lock across cancelled gestures.
                    leftBtnPointerId = -1;
                    rightBtnPointerId = -1;
                    steerPointerId = -1;
                    targetOrbitLane = -1f;
                    break;
            }
            return true;
        }

        // Arkanoid
        if (currentScreen == 2) {
            if (isPaused) {
                if (action == MotionEvent.ACTION_DOWN) handlePauseModalTouch(tx, ty);
                return true;
            }

            // In-run pause & exit buttons
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                int idx = event.getActionIndex();
                float px = event.getX(idx), py = event.getY(idx);
                if (btnPauseRun.contains(px, py)) {
                    isPaused = true;
                    saveData();
                    return true;
                }
                if (btnExitRun.contains(px, py)) {
                    isPaused = false;
                    saveData();
                    currentScreen = 0;
                    return true;
                }
            }

            // The margin is in view-width units and is kept between the paddle edge and the screen
            // edge.
            float minX = 0.03f;
            // Skip the pointer that is being lifted
            int exceptIdx = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) ? event.getActionIndex() : -1;
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i == exceptIdx) continue;
                float xNorm = event.getX(i) / w;
                float yNorm = event.getY(i) / h;

                // Touches at or below 48% of the height drive Player 1; touches above drive Player
                // 2 only in two-player mode. If several fingers are in the same half, the last one
                // in pointer order decides the position.
                if (yNorm >= 0.48f) {
                    // Bottom Player 1 moves
                    if (p1StunTimer <= 0) {
                        float prevX = p1PaddleX;
                        // The paddle centre is clamped so the whole paddle stays minX inside both
                        // edges. With width 0.22 the centre stays within [0.14, 0.86].
                        p1PaddleX = Math.max(p1PaddleW * 0.5f + minX, Math.min(1f - p1PaddleW * 0.5f - minX, xNorm));
                        float deltaX = p1PaddleX - prevX;
                        // The swipe velocity is 18 × the normalized move, clamped to ±5. A move of
                        // 0.1 width gives 1.8, and the clamp is reached at about 0.28 width. While
                        // stunned, touches neither move the paddle nor update this velocity.
                        p1SwipeVel = Math.max(-5f, Math.min(5f, deltaX * 18f)); // Clamped paddle swipe velocity
                    }
                } else {
                    // Top Player 2 moves (only if 2P is toggled)
                    if (arkanoidTwoPlayer && p2StunTimer <= 0) {
                        float prevX = p2PaddleX;
                        p2PaddleX = Math.max(p2PaddleW * 0.5f + minX, Math.min(1f - p2PaddleW * 0.5f - minX, xNorm));
                        float deltaX = p2PaddleX - prevX;
                        p2SwipeVel = Math.max(-5f, Math.min(5f, deltaX * 18f)); // Clamped paddle swipe velocity
                    }
                }
            }
            return true;
        }

        return true;
    }

}
