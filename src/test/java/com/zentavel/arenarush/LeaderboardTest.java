/*
 * Opens the leaderboard from the home screen's champion button, first with the server unreachable
 * and then against the in-process backend stub. Offline, the board should show a 10-row preview
 * with period tabs, a refresh cooldown and a sign-in dialog. Online, a signed-in pilot's duel
 * score should reach the server and make them champion. The champion's messages are checked for
 * length and links, and after sign-out the same message can only be reported.
 */
package com.zentavel.arenarush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;


import org.junit.Test;

/** Job 13: the leaderboard, offline and from the server, and the champion message. */
public class LeaderboardTest extends GameTestBase {

    /**
     * Opens the edit dialog, types into its first visible field, confirms and waits for the reply;
     * the outcome shows as a toast.
     */
    private void publish(String message) {
        tap("btnLbEditMsg");
        dialogFields().get(0).setText(message);
        press(DialogInterface.BUTTON_POSITIVE);
        awaitNetwork();
    }

    @Test
    public void offlineBoardTabsRefreshCooldownAndSignIn() {
        backendAway();
        launchToMenu();
        tap("btnHomeChampFlash");
        assertEquals(LEADERBOARD, screen());
        awaitNetwork();
        // The server does not answer, so the board is the local preview.
        assertFalse((Boolean) get("lbFromServer"));
        assertEquals(10, list("lbTop10").size());
        assertEquals(4850, get("lbChampScore"));

        // Tab index 1 switches to the monthly period, which has its own champion score.
        tap("btnLbTabs", 1);
        assertEquals("MONTHLY", get("lbPeriod"));
        assertEquals(14800, get("lbChampScore"));

        tap("btnLbRefresh");
        awaitNetwork();
        assertEquals("Offline preview shown (server unreachable)", toast());
        // A second refresh straight after the first is refused with a cooldown toast.
        tap("btnLbRefresh");
        assertEquals("Already up to date \u2014 try again in a few seconds", toast());

        tap("btnLbSignIn");
        // The sign-in dialog is expected to show two visible edit fields.
        assertEquals(3, dialogFields().size() + 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        tap("btnLbBack");
        assertEquals(MENU, screen());
    }

    @Test
    public void scoresOnTheServerMakeTheBoardAndItsChampionMayPublish() throws Exception {
        startBackend();
        launchToMenu();
        emailSignIn("ace@example.com", "AcePilot", true);
        set("selectedMode", 2);
        // Mode 2 was set directly in the view, so the launch button opens the AI duel; the run
        // score is set to 900 before the winning goal.
        tap("btnLaunchPrimary");
        set("runScore", 900);
        scoreWinningGoal();
        awaitNetwork();
        assertTrue(backend.telemetryEvents().stream().anyMatch(e -> "match_finished".equals(e.optString("event"))));

        tap("btnBackMenu");
        tap("btnHomeChampFlash");
        awaitNetwork();
        assertTrue((Boolean) get("lbFromServer"));
        assertEquals("AcePilot", get("lbChampName"));
        assertEquals(1200, get("lbChampScore"));
        assertEquals(1, get("lbMyRank"));
        assertTrue((Boolean) get("lbChampCanEdit"));

        // Each attempt's verdict shows as a toast: an empty message and one with a link are
        // refused, and plain text is published.
        publish("");
        assertEquals("Enter 1 to 60 characters.", toast());
        publish("join me at www.example.io");
        assertEquals("Links/URLs are not allowed in Champion slogans.", toast());
        publish("Catch me in Sector 2");
        assertEquals("Champion message published live!", toast());
        // Switching to the monthly tab and back to the first tab reloads the board, so the message
        // checked comes from the reload.
        tap("btnLbTabs", 1);
        tap("btnLbTabs", 0);
        awaitNetwork();
        assertEquals("Catch me in Sector 2", get("lbChampMsg"));

        // Another pilot sees a real champion: the message can be reported, not edited
        tap("btnLbBack");
        tap("btnDockSettings");
        // After sign-out the board shows the champion to a viewer who is not the champion, so the
        // edit button is not drawn and only reporting is offered.
        tap("btnAccountSignOut");
        tap("btnBackMenu");
        tap("btnHomeChampFlash");
        draw();
        assertTrue(rect("btnLbEditMsg").isEmpty());
        tap("btnLbReportMsg");
        assertEquals("Champion message reported for review. Thank you!", toast());
    }
}
