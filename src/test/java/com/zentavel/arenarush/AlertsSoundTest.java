/*
 * Checks, through the running activity under Robolectric, that a reminder is scheduled with
 * AlarmManager when a session ends and cancelled when one starts. A fired reminder should post one
 * notification that opens MainActivity, at one of three preferred hours taken from stored per-hour
 * counts. It also checks the sound engine: the looping music follows the activity lifecycle and
 * the music toggle, effects play from a SoundPool, and vibration follows the haptics toggle. The
 * assertions read alarms, notifications, played sounds and vibration time from Robolectric
 * shadows.
 */
package com.zentavel.arenarush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 20 and 21: Smart Alerts reminders, and sound effects, music and vibration. */
public class AlertsSoundTest extends GameTestBase {

    /**
     * Reads the application's AlarmManager through its Robolectric shadow, so each call sees the
     * alarms scheduled at that moment.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void remindersAreScheduledFiredAsANotificationAndCancelled() throws Exception {
        // A best sector of 4 is stored before launch so the reminder's title can later be checked
        // for "Sector 4".
        prefs().edit().putInt("best_sector", 4).commit();
        launchToMenu();
        assertNull("a session start cancels any pending reminder", alarms().peekNextScheduledAlarm());
        // Pausing and stopping the activity ends the session, which is when a reminder is expected
        // to be scheduled.
        controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull("a reminder is set when the session ends", alarm);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The trigger time is turned into a local hour and matched against the engine's three
        // preferred hours.
        int hour = at.get(Calendar.HOUR_OF_DAY);
        int[] preferred = ((RetentionEngine) get("retention")).getPreferredHours();
        assertTrue(hour == preferred[0] || hour == preferred[1] || hour == preferred[2]);

        // Sending the alarm's PendingIntent and then draining the main looper runs its receiver,
        // which should post exactly one notification.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).extras.getString(Notification.EXTRA_TITLE).contains("Sector 4"));
        // The notification's tap target is read from the intent saved in its content PendingIntent
        // and must name MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // Restarting and resuming starts a new session, which must cancel the pending reminder
        // again.
        controller.restart().resume();
        idle(0.1f);
        assertNull(alarms().peekNextScheduledAlarm());
        tap("btnDockSettings");
        // Each tap moves the setting on: this first tap gives SMART 3/DAY and schedules a
        // reminder, and the second gives OFF and cancels it.
        tap("btnSetNotif");
        assertEquals("Smart Alerts: SMART 3/DAY", toast());
        assertNotNull(alarms().peekNextScheduledAlarm());
        tap("btnSetNotif");
        assertEquals("Smart Alerts: OFF", toast());
        assertNull("off cancels the reminder", alarms().peekNextScheduledAlarm());
        controller.pause().stop();
        assertNull("and none is set while off", alarms().peekNextScheduledAlarm());
    }

    @Test
    public void preferredHoursAreTheThreeMostFrequentStartingHoursAscending() {
        // The string holds 24 counts, one per hour from 0. Hours 7, 22 and 23 hold 5, 4 and 3, the
        // only non-zero counts, so they are the top three, returned in ascending hour order rather
        // than by count.
        prefs().edit().putString("ret_hour_counts", "0,0,0,0,0,0,0,5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,4,3").commit();
        launchToMenu();
        int[] hours = ((RetentionEngine) get("retention")).getPreferredHours();
        assertEquals(7, hours[0]);
        assertEquals(22, hours[1]);
        assertEquals(23, hours[2]);
        // The same engine instance is asked again after the counts are removed, so the test
        // expects it to read the stored counts anew and fall back to 9, 13 and 20.
        prefs().edit().remove("ret_hour_counts").commit();
        hours = ((RetentionEngine) get("retention")).getPreferredHours();
        assertEquals("before any session", 9, hours[0]);
        assertEquals(13, hours[1]);
        assertEquals(20, hours[2]);
    }

    @Test
    public void effectsPlayMusicLoopsAndHapticsFollowTheSetting() {
        // The phone's decoder: every track plays for four seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Plain launch, without launchToMenu, so the onboarding shows; its Next button is tapped
        // after 2.1 seconds.
        launch();
        SoundEngine sound = (SoundEngine) get("sound");
        // The pool and the music player are private fields of the sound engine and are read by
        // reflection.
        SoundPool pool = (SoundPool) get(sound, "pool");
        MediaPlayer music = (MediaPlayer) get(sound, "bgmPlayer");
        assertNotNull("the music starts on resume", music);
        assertTrue(music.isLooping());
        assertTrue(music.isPlaying());

        idle(2.1f);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The onboarding Next tap is expected to play the gem effect and vibrate for 18 ms.
        tap("btnOnboardNext");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sfx_gem));
        assertEquals(18, shadowOf(vibrator).getMilliseconds());

        controller.pause();
        assertFalse("the music pauses with the game", music.isPlaying());
        controller.resume();
        assertTrue(music.isPlaying());

        // After skipping onboarding, settings turns haptics, music and sound off. The played-sound
        // record is cleared just before sound goes off, so a dash sound played earlier does not
        // count in the later check.
        tap("btnOnboardSkip");
        tap("btnDockSettings");
        tap("btnToggleHaptics");
        tap("btnToggleMusic");
        assertFalse(music.isPlaying());
        shadowOf(pool).clearPlayed();
        tap("btnToggleSound");
        tap("btnBackMenu");
        tap("btnShipNext");
        // The vibrator shadow still reports the 18 ms of the earlier vibration, so an unchanged
        // value shows the ship switch did not vibrate.
        assertEquals("haptics off: no vibration", 18, shadowOf(vibrator).getMilliseconds());
        tap("btnDockHangar");
        assertFalse("muted effects stay silent", shadowOf(pool).wasResourcePlayed(R.raw.sfx_dash));
        // Destroying the activity is expected to release the player and set the field to null.
        controller.pause().stop().destroy();
        assertNull("the music is released", get(sound, "bgmPlayer"));
    }
}
