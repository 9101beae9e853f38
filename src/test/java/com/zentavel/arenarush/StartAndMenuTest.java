/*
 * Walks through first launch, onboarding, the menu pickers, settings and saved progress. Where
 * state must survive, the test destroys the activity and launches it again. Preferences are seeded
 * before launch to start from a given wallet, sector or upgrade, and are read back afterwards to
 * check what was written.
 */
package com.zentavel.arenarush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1, 2, 14 and 19: start, menu, settings and progress kept across launches. */
public class StartAndMenuTest extends GameTestBase {

    @Test
    public void newPlayerSeesSplashThenThreePagesThenMenu() {
        launch();
        assertEquals(ONBOARDING, screen());
        assertTrue((Boolean) get("onboardingSplashMode"));
        // The splash is over by 2.1 s and leaves the first of three pages, steps 0 to 2. Next on
        // the last page finishes onboarding and records onboarding_done.
        idle(2.1f);
        assertFalse("the splash gives way to the pages", (Boolean) get("onboardingSplashMode"));
        assertEquals(ONBOARDING, screen());
        tap("btnOnboardNext");
        tap("btnOnboardNext");
        assertEquals(2, get("onboardingStep"));
        tap("btnOnboardNext");
        assertEquals(MENU, screen());
        assertTrue(prefs().getBoolean("onboarding_done", false));
    }

    @Test
    public void skipEndsOnboardingAndReturningPlayerGoesStraightToMenu() {
        launch();
        idle(2.1f);
        tap("btnOnboardSkip");
        assertEquals(MENU, screen());

        // After a relaunch with onboarding done, the onboarding screen stays until a tap. Taps
        // count only after 0.45 s: the first lands at 0.3 s and is ignored, the second lands at
        // 0.6 s and reaches the menu.
        controller.pause().stop().destroy();
        launch();
        assertEquals(ONBOARDING, screen());
        idle(0.3f);
        tapAt(100, 100);
        assertEquals("taps before 0.45 s are ignored", ONBOARDING, screen());
        idle(0.3f);
        tapAt(100, 100);
        assertEquals(MENU, screen());
    }

    @Test
    public void menuPickersWrapAndLaunchTheChosenMode() {
        launchToMenu();
        // Pickers wrap both ways. Prev from mode 0 gives 3 and prev from ship 0 gives 5, so there
        // are four modes and six ships.
        tap("btnModePrev");
        assertEquals(3, get("selectedMode"));
        tap("btnModeNext");
        assertEquals(0, get("selectedMode"));
        tap("btnShipPrev");
        assertEquals(5, get("selectedShip"));
        tap("btnShipNext");
        assertEquals(0, get("selectedShip"));
        // Until the sector 1 boss is beaten, the sector picker only shows a toast.
        tap("btnSectorNext");
        assertEquals("Defeat Sector 1 Boss to unlock Sector 2+!", toast());

        // Two nexts from mode 0 select mode 2, the duel, with arkanoidTwoPlayer off.
        tap("btnModeNext");
        tap("btnModeNext");
        tap("btnLaunchPrimary");
        assertEquals(DUEL, screen());
        assertFalse((Boolean) get("arkanoidTwoPlayer"));
    }

    @Test
    public void sectorPickerWrapsWithinTheBestSectorReached() {
        // With best_sector 3 the picker cycles from 1 to 3. Prev from 1 wraps to 3, next from 3
        // wraps to 1, and one more next launches sector 2.
        prefs().edit().putInt("best_sector", 3).putInt("selected_sector", 1).commit();
        launchToMenu();
        tap("btnSectorPrev");
        assertEquals(3, get("selectedSector"));
        tap("btnSectorNext");
        assertEquals(1, get("selectedSector"));
        tap("btnSectorNext");
        tap("btnLaunchPrimary");
        assertEquals(TUNNEL, screen());
        assertEquals(2, get("sectorNumber"));
    }

    @Test
    public void unlockingAShipSpendsCoinsOrOpensTheStore() {
        prefs().edit().putInt("wallet_coins", 300).commit();
        launchToMenu();
        tap("btnShipNext");
        // Ship 1 costs 280, taking the wallet from 300 to 20. Ship 2 costs 550, since 550 - 20 is
        // the 530 in the toast, so that tap opens the store and unlocks nothing.
        tap("btnUnlockShip");
        assertEquals(20, wallet());
        assertTrue(((boolean[]) get("unlockedShips"))[1]);

        tap("btnShipNext");
        tap("btnUnlockShip");
        assertEquals(SHOP, screen());
        assertEquals("Need 530 more AGS! Opening Store...", toast());
        assertFalse(((boolean[]) get("unlockedShips"))[2]);
    }

    @Test
    public void settingsAreKeptAcrossLaunches() {
        launchToMenu();
        tap("btnDockSettings");
        assertEquals(SETTINGS, screen());
        tap("btnToggleSound");
        tap("btnToggleMusic");
        tap("btnToggleHaptics");
        // Sensitivity is cycled once, and after the relaunch steerSensLevel reads 2.
        tap("btnCycleSens");
        controller.pause().stop().destroy();

        launchToMenu();
        assertTrue(((SoundEngine) get("sound")).isMuted());
        assertTrue(((SoundEngine) get("sound")).isMusicMuted());
        assertFalse((Boolean) get("hapticsEnabled"));
        assertEquals(2, get("steerSensLevel"));

        tap("btnSettingsGear");
        // Replaying the intro restarts onboarding at step 0 and skips the splash.
        tap("btnReplayIntro");
        assertEquals(ONBOARDING, screen());
        assertEquals(0, get("onboardingStep"));
        assertFalse((Boolean) get("onboardingSplashMode"));
    }

    @Test
    public void progressIsKeptAcrossLaunches() {
        prefs().edit().putInt("wallet_coins", 1000).commit();
        launchToMenu();
        tap("btnDockHangar");
        tap("upgRects", 0);
        tap("btnBackMenu");
        tap("btnShipNext");
        tap("btnUnlockShip");
        controller.pause().stop().destroy();

        launchToMenu();
        // The first laser level at 60 and ship 1 at 280 leave 660 of the 1000 coins, and the
        // unlocked ship stays selected.
        assertEquals(1000 - 60 - 280, wallet());
        assertEquals(1, get("upgLaserPower"));
        assertTrue(((boolean[]) get("unlockedShips"))[1]);
        assertEquals(1, get("selectedShip"));
    }
}
