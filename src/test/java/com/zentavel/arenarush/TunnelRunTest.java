/*
 * Plays the tunnel modes by writing gates, enemies, boss hit points and rival offsets straight
 * into the game's fields, stepping time with idle, then reading back fields, preferences and the
 * screen. Mode 0 is the solo run and mode 1 the squadron race. Boss fights are reached by setting
 * sectorProgress just under 100 and are ended with a full EMP against a boss left at 10 hp.
 */
package com.zentavel.arenarush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;

/** Jobs 3, 4 and 7: the solo tunnel run, the squadron race and the in-run pause. */
public class TunnelRunTest extends GameTestBase {

    private void launchRun(int mode) {
        // The mode is written to preferences before launch, so the menu starts on it and the
        // primary launch goes straight into that run.
        prefs().edit().putInt("selected_mode", mode).commit();
        launchToMenu();
        tap("btnLaunchPrimary");
        assertEquals(TUNNEL, screen());
        draw();
    }

    /** A gate reaching the player next frame, with the ring in the player's lane. */
    private Object gateAtPlayer(boolean blockPlayerLane, boolean blockNeighbour) {
        Object gate = newEntity("TunnelGate");
        set(gate, "z", 395f);
        boolean[] blocked = (boolean[]) get(gate, "blocked");
        // There are 12 lanes and the position is rounded first, so a position of 11.6 rounds to 12
        // and counts as lane 0.
        int lane = Math.round((Float) get("playerLanePos")) % 12;
        blocked[lane] = blockPlayerLane;
        blocked[(lane + 1) % 12] = blockNeighbour;
        set(gate, "ringLane", blockPlayerLane || blockNeighbour ? -1 : lane);
        // Clearing the list leaves this gate as the only one the next frame can meet. The long
        // spawn timer keeps a new gate from joining it.
        this.<Object>list("tGates").clear();
        this.<Object>list("tGates").add(gate);
        set("gateSpawnTimer", 100f);
        return gate;
    }

    @Test
    public void soloRunPlaysUntilTheShipIsDestroyedThenShowsResults() {
        launchRun(0);
        idle(3f);
        assertTrue((Float) get("sectorProgress") > 5f);
        assertFalse("gates are coming", this.<Object>list("tGates").isEmpty());
        // Each frame drops invulnerability and puts a blocking gate on the player, so the shields
        // run out within the 200-frame limit. The loop stops as soon as the screen leaves TUNNEL.
        for (int i = 0; i < 200 && screen() == TUNNEL; i++) {
            set("playerInvuln", 0f);
            gateAtPlayer(true, false);
            idle(0.05f);
        }
        // An interstitial ad may come before the results.
        assertTrue(screen() == RESULTS || screen() == AD);
        assertEquals("STARFIGHTER DESTROYED", get("resultHeadline"));
        // Losing the ship adds one to quest 2.
        assertEquals(1, prefs().getInt("ret_quest_prog_2", 0));
    }

    @Test
    public void steerButtonsOrbitTouchAndControlSlabMoveTheShip() {
        launchRun(0);
        set("playerInvuln", 99f);
        RectF left = rect("btnSteerLeft");
        // Holding left for 0.25 s at 8 lanes/s moves 2 lanes. The expected 5 means the run starts
        // at lane 3 and left counts upward.
        touch(MotionEvent.ACTION_DOWN, left.centerX(), left.centerY());
        idle(0.25f);
        touch(MotionEvent.ACTION_UP, left.centerX(), left.centerY());
        assertEquals("left raises the lane at 8 lanes/s", 5f, (Float) get("playerLanePos"), 0.3f);

        // A touch straight below the tunnel centre, above the deck, targets lane 3
        float cx = view().getWidth() * 0.5f;
        float cy = view().getHeight() * 0.46f;
        // A touch 200 px below the tunnel centre (46% of the view height) maps to lane 3. Holding
        // it 0.3 s brings the ship back from 5 to 3, and release clears the target to -1.
        touch(MotionEvent.ACTION_DOWN, cx, cy + 200);
        assertEquals(3f, (Float) get("targetOrbitLane"), 0.01f);
        idle(0.3f);
        touch(MotionEvent.ACTION_UP, cx, cy + 200);
        assertEquals(3f, (Float) get("playerLanePos"), 0.01f);
        assertEquals(-1f, (Float) get("targetOrbitLane"), 0f);

        // A drag in the control slab moves the lane relative to the finger: a quarter width right is -4.5 lanes
        float deckY = (Float) get("controlDeckTopY") + 30;
        float w = view().getWidth();
        touch(MotionEvent.ACTION_DOWN, w * 0.5f, deckY);
        touch(MotionEvent.ACTION_MOVE, w * 0.75f, deckY);
        touch(MotionEvent.ACTION_UP, w * 0.75f, deckY);
        // From lane 3, the drag's -4.5 lanes gives -1.5, which wraps to 10.5.
        assertEquals(10.5f, (Float) get("playerLanePos"), 0.01f);
    }

    @Test
    public void ringsGrazesAndGatesScoreAndHurt() {
        launchRun(0);
        int coins = wallet();
        // A clear gate with the ring in the player's lane gives a ring streak of 1, a boost, one
        // coin and one step of quest 0.
        gateAtPlayer(false, false);
        idle(0.05f);
        assertEquals(1, get("ringStreak"));
        assertTrue((Float) get("boostTimer") > 0f);
        assertEquals(coins + 1, wallet());
        assertEquals(1, prefs().getInt("ret_quest_prog_0", 0));

        // Blocking only the next lane makes a graze, not a hit.
        gateAtPlayer(false, true);
        idle(0.05f);
        assertEquals(1, get("grazeCount"));

        set("playerInvuln", 0f);
        // With invulnerability reset, the blocking gate counts as a hit: one shield lost and the
        // streak cleared.
        int shields = (Integer) get("playerShields");
        gateAtPlayer(true, false);
        idle(0.05f);
        assertEquals(shields - 1, get("playerShields"));
        assertEquals("a hit ends the ring streak", 0, get("ringStreak"));
    }

    @Test
    public void empNeedsAFullChargeAndClearsTheTunnel() {
        launchRun(0);
        set("empCharge", 60f);
        tap("btnEmpBlast");
        // At 60 the EMP does not fire and the charge stays. Only a full 100 fires it.
        assertEquals(60f, (Float) get("empCharge"), 0.5f);
        Object enemy = newEntity("TunnelEnemy");
        set(enemy, "z", 2000f);
        set(enemy, "hp", 50f);
        this.<Object>list("tEnemies").add(enemy);
        set("empCharge", 100f);
        tap("btnEmpBlast");
        // A full blast empties the charge, drops the enemy at z 2000 below 0 hp and removes every
        // gate. The kill and quest 1 are counted on the next frame.
        assertEquals(0f, (Float) get("empCharge"), 0f);
        assertTrue((Float) get(enemy, "hp") < 0f);
        assertTrue(this.<Object>list("tGates").isEmpty());
        idle(0.05f);
        assertEquals(1, get("runKills"));
        assertEquals(1, prefs().getInt("ret_quest_prog_1", 0));
    }

    @Test
    public void beatingTheSectorBossOpensTheNextSector() {
        launchRun(0);
        set("sectorProgress", 99.99f);
        // One frame past 99.99 progress brings in the boss.
        idle(0.05f);
        Object boss = get("boss");
        assertTrue((Boolean) get(boss, "active"));
        set(boss, "hp", 10f);
        set("empCharge", 100f);
        tap("btnEmpBlast");
        assertFalse((Boolean) get(boss, "active"));
        // Beating the boss keeps the run in the tunnel at sector 2 and raises both best_sector and
        // the menu's selected sector to 2.
        assertEquals(2, get("sectorNumber"));
        assertEquals(2, prefs().getInt("best_sector", 0));
        assertEquals(2, get("selectedSector"));
        assertEquals(TUNNEL, screen());
    }

    @Test
    public void squadronRacePlacesThePlayerWhenTheBossFalls() {
        launchRun(1);
        List<Object> rivals = list("rivals");
        // The race has three rivals. Only the one at offset 300 counts as ahead, not the two level
        // at 0, so the player finishes second.
        assertEquals(3, rivals.size());
        set(rivals.get(0), "zOffset", 0f);
        set(rivals.get(1), "zOffset", 0f);
        set(rivals.get(2), "zOffset", 300f);
        set("boostTimer", 0f);
        set("sectorProgress", 99.99f);
        idle(0.02f);
        set(get("boss"), "hp", 10f);
        set("empCharge", 100f);
        tap("btnEmpBlast");
        assertTrue(screen() == RESULTS || screen() == AD);
        assertEquals("FINISHED #2 IN SQUADRON GP", get("resultHeadline"));
        assertTrue((Boolean) get("victoryAchieved"));
    }

    @Test
    public void rivalsAheadCostFirstPlaceAndAllBehindWinsIt() {
        launchRun(1);
        // With every rival at -50, the player finishes first.
        for (Object r : this.<Object>list("rivals")) set(r, "zOffset", -50f);
        set("sectorProgress", 99.99f);
        idle(0.02f);
        set(get("boss"), "hp", 10f);
        set("empCharge", 100f);
        tap("btnEmpBlast");
        assertEquals("1ST PLACE CHAMPION!", get("resultHeadline"));
    }

    @Test
    public void pauseOverlayResumesRestartsMutesAndExits() {
        launchRun(0);
        tap("btnPauseRun");
        assertTrue((Boolean) get("isPaused"));
        float progress = (Float) get("sectorProgress");
        // Progress is read before and after half a second of pause to show that nothing moves.
        idle(0.5f);
        assertEquals("the run is frozen", progress, (Float) get("sectorProgress"), 0f);
        tap("btnPauseAudio");
        assertTrue(((SoundEngine) get("sound")).isMuted());
        tap("btnPauseResume");
        assertFalse((Boolean) get("isPaused"));

        // In a run, back toggles the pause.
        controller.get().onBackPressed();
        assertTrue("back pauses", (Boolean) get("isPaused"));
        controller.get().onBackPressed();
        assertFalse("back resumes", (Boolean) get("isPaused"));

        // A second of play builds up progress, so the restart's reset to 0 can be seen.
        idle(1f);
        tap("btnPauseRun");
        tap("btnPauseRestart");
        assertEquals(TUNNEL, screen());
        assertEquals(0f, (Float) get("sectorProgress"), 0.1f);

        tap("btnPauseRun");
        tap("btnPauseExit");
        assertEquals(MENU, screen());

        // The in-run exit button also returns to the menu, without going through the pause
        // overlay.
        tap("btnLaunchPrimary");
        tap("btnExitRun");
        assertEquals(MENU, screen());
        assertNotEquals(TUNNEL, screen());
    }
}
