/*
 * Plays the duel screen in AI mode (selected mode 2) and two-player mode (mode 3), and lets game
 * time run with idle. Balls, capsules and lasers are placed directly into the view's entity lists
 * by reflection. Touches in the lower half steer player 1's paddle; in two-player mode the upper
 * half steers player 2, while in AI mode player 2 follows the ball. Results are read from the
 * view's fields: paddle positions, cores, timers, score and the result headline.
 */
package com.zentavel.arenarush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;

/** Jobs 5 and 6: the duel against the AI and the two-player duel. */
public class DuelTest extends GameTestBase {

    /**
     * The mode is stored before launch so the primary launch button opens a duel in that mode.
     */
    private void launchDuel(int mode) {
        prefs().edit().putInt("selected_mode", mode).commit();
        launchToMenu();
        tap("btnLaunchPrimary");
        assertEquals(DUEL, screen());
    }

    /**
     * Replaces every ball in play with one ball at the given position and velocity, credited to
     * the given player, so the test controls the only ball.
     */
    private Object ball(float x, float y, float vx, float vy, int hitter) {
        Object b = newEntity("DuelBall");
        set(b, "x", x);
        set(b, "y", y);
        set(b, "vx", vx);
        set(b, "vy", vy);
        set(b, "lastHitter", hitter);
        List<Object> balls = list("dBalls");
        balls.clear();
        balls.add(b);
        return b;
    }

    @Test
    public void duelAgainstTheAiIsWonByShatteringItsCores() {
        launchDuel(2);
        // The AI duel is expected to start with 28 bricks.
        assertEquals(28, list("dBricks").size());
        float w = view().getWidth();
        float h = view().getHeight();
        // Paddle X is a fraction of the view width: a touch at 30% of the width in the lower half
        // puts player 1's paddle at 0.3.
        touch(MotionEvent.ACTION_DOWN, w * 0.3f, h * 0.8f);
        assertEquals(0.3f, (Float) get("p1PaddleX"), 0.001f);
        touch(MotionEvent.ACTION_DOWN, w * 0.7f, h * 0.2f);
        // In AI mode a touch in the top half is not applied, so player 2 stays at the centre, 0.5.
        assertEquals("the top half is the AI's", 0.5f, (Float) get("p2PaddleX"), 0.001f);

        // A ball on the right, at x 0.9 and heading up, should pull the AI paddle right of 0.55
        // within 0.3 seconds.
        ball(0.9f, 0.3f, 0f, -0.6f, 1);
        idle(0.3f);
        assertTrue("the AI paddle follows the ball", (Float) get("p2PaddleX") > 0.55f);

        int coins = wallet();
        scoreWinningGoal();
        // An ad may come before the results, so either screen passes.
        assertTrue(screen() == RESULTS || screen() == AD);
        assertEquals("CYBER DUEL VICTORY!", get("resultHeadline"));
        // The win is expected to pay 2 + 8 coins and record one duel win.
        assertEquals(coins + 2 + 8, wallet());
        assertEquals(1, prefs().getInt("duel_wins", 0));
    }

    @Test
    public void twoPlayerDuelMovesBothPaddlesAndPlayerTwoCanWin() {
        launchDuel(3);
        float w = view().getWidth();
        float h = view().getHeight();
        touch(MotionEvent.ACTION_DOWN, w * 0.7f, h * 0.2f);
        assertEquals(0.7f, (Float) get("p2PaddleX"), 0.001f);
        set("p1Cores", 1);
        // Player 1 has one core left and no bricks block the ball. A ball last hit by player 2
        // heads down near the left edge while player 1's paddle sits at 0.8, away from it, so the
        // goal ends the match for player 2.
        list("dBricks").clear();
        ball(0.05f, 0.95f, 0f, 1f, 2);
        set("p1PaddleX", 0.8f);
        idle(0.05f);
        assertEquals("PLAYER 2 WINS THE DUEL!", get("resultHeadline"));
    }

    @Test
    public void capsulesPowerUpThePaddleThatCatchesThem() {
        launchDuel(2);
        // Kinds 0 to 3 drop one at a time onto player 1's paddle at the centre. Together they must
        // give multi-ball, lasers, a wider paddle and an extra core capped at 6.
        int[] kinds = {0, 1, 2, 3};
        for (int kind : kinds) {
            Object c = newEntity("DuelCapsule");
            set(c, "x", 0.5f);
            set(c, "y", 0.87f);
            set(c, "vy", 0.01f);
            set(c, "kind", kind);
            set(c, "targetPlayer", 1);
            set(c, "letter", "M");
            list("dCapsules").add(c);
            set("p1PaddleX", 0.5f);
            idle(0.02f);
        }
        assertTrue("multi-ball", list("dBalls").size() >= 3);
        assertTrue("lasers", (Float) get("p1LaserTimer") > 6f);
        assertEquals("wider paddle", 0.25f, (Float) get("p1PaddleW"), 0.001f);
        assertEquals("a core back, capped at 6", 6, get("p1Cores"));
        // After another 0.3 seconds the laser timer should have fired at least one laser.
        idle(0.3f);
        assertTrue("the lasers fire", !list("dLasers").isEmpty());
    }

    @Test
    public void lasersStunTheRivalPaddleAndBricksBreak() {
        launchDuel(2);
        // A laser from player 1 moving up meets the rival paddle at 0.5 and should stun it. The
        // single ball moves slowly in the lower half so it stays out of the way.
        Object laser = newEntity("DuelLaser");
        set(laser, "x", 0.5f);
        set(laser, "y", 0.13f);
        set(laser, "vy", -1.1f);
        set(laser, "owner", 1);
        list("dLasers").add(laser);
        set("p2PaddleX", 0.5f);
        ball(0.5f, 0.7f, 0f, 0.01f, 1);
        idle(0.02f);
        assertTrue((Float) get("p2StunTimer") > 0.8f);

        // The first brick gets 1 hp, and a ball is placed at its x and y offset by 0.055 and
        // 0.016. One short idle must remove the brick and add 50 to the score.
        List<Object> bricks = list("dBricks");
        Object brick = bricks.get(0);
        int before = bricks.size();
        int score = (Integer) get("runScore");
        set(brick, "hp", 1);
        ball((Float) get(brick, "x") + 0.055f, (Float) get(brick, "y") + 0.016f, 0f, -0.01f, 1);
        idle(0.02f);
        assertEquals(before - 1, bricks.size());
        assertEquals(score + 50, get("runScore"));
    }
}
