/*
 * Plays short game sound effects through a SoundPool and one looping background track through a
 * MediaPlayer. Effects go through the private play helper, which stays silent when master-muted,
 * when the pool is missing or released, or when a sound id is 0, and it clamps the playback rate.
 * Music depends on three flags: master mute, music mute and pause. Each setter for these flags
 * calls updateMusicState, which starts or pauses the player. Several effect methods drop calls
 * that arrive too soon after the previous one.
 */
package com.zentavel.arenarush;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * Lightweight SFX + music engine for the game.
 */
public class SoundEngine {
    private final Context appCtx;
    private SoundPool pool;

    // Sound IDs
    private int idLaser = 0;
    private int idLaserHeavy = 0;
    private int idGem = 0;
    private int idExplosion = 0;
    private int idExplosionHeavy = 0;
    private int idDash = 0;
    private int idLevelUp = 0;
    private int idCoin = 0;

    // Music (looping background)
    private MediaPlayer bgmPlayer;

    // States
    private volatile boolean muted = false; // master mute (affects SFX and music)
    private volatile boolean musicMuted = false; // separate user preference for music only
    private volatile boolean musicPaused = false; // pause control for music
    /**
     * Also read by startMusic when it creates the player, so a player made later still starts at
     * the boss volume.
     */
    private volatile boolean bossIntensity = false; // slightly raise music volume during boss

    // Simple anti-spam throttles (ms)
    private volatile long lastLaserTime = 0L;
    private volatile long lastGemTime = 0L;
    private volatile long lastBoomTime = 0L;

    public SoundEngine(Context ctx) {
        // The application context outlives any single screen, so the engine can keep it for
        // loading resources.
        this.appCtx = ctx.getApplicationContext();
        initPool();
    }

    private void initPool() {
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // At most 10 effects sound at once. Loads are asynchronous, so an effect played before
            // its load finishes may be silent.
            pool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(attrs)
                    .build();
            // Load SFX
            idLaser = pool.load(appCtx, R.raw.sfx_laser, 1);
            idLaserHeavy = pool.load(appCtx, R.raw.sfx_laser_heavy, 1);
            idGem = pool.load(appCtx, R.raw.sfx_gem, 1);
            idExplosion = pool.load(appCtx, R.raw.sfx_explosion, 1);
            idExplosionHeavy = pool.load(appCtx, R.raw.sfx_explosion_heavy, 1);
            idDash = pool.load(appCtx, R.raw.sfx_dash, 1);
            idLevelUp = pool.load(appCtx, R.raw.sfx_levelup, 1);
            idCoin = pool.load(appCtx, R.raw.sfx_coin, 1);
        } catch (Throwable ignored) {
            // Any failure leaves the pool null, so every effect becomes a no-op instead of
            // throwing.
            pool = null;
        }
    }

    private void play(int id, float vol, float rate) {
        if (muted || pool == null || id == 0) return;
        try {
            // SoundPool accepts rates from 0.5 to 2.0, so a computed 2.3 becomes 2.0.
            float pr = Math.max(0.5f, Math.min(2.0f, rate));
            // Priority 1 and loop 0 mean the effect plays once, with equal left and right volume.
            pool.play(id, vol, vol, 1, 0, pr);
        } catch (Throwable ignored) {
        }
    }

    public void setMuted(boolean m) {
        muted = m;
        // Apply to music immediately
        updateMusicState();
    }

    public boolean isMuted() {
        return muted;
    }

    // Music preference: mute/unmute music without affecting SFX
    public void setMusicMuted(boolean m) {
        musicMuted = m;
        updateMusicState();
    }

    public boolean isMusicMuted() {
        return musicMuted;
    }

    // Pause/resume music
    public void setMusicPaused(boolean paused) {
        musicPaused = paused;
        updateMusicState();
    }

    // Raise music volume slightly during boss
    public void setBossIntensity(boolean boss) {
        bossIntensity = boss;
        try {
            if (bgmPlayer != null) {
                // This only changes a player that already exists; otherwise startMusic picks up
                // the flag.
                float vol = boss ? 0.50f : 0.34f;
                bgmPlayer.setVolume(vol, vol);
            }
        } catch (Throwable ignored) {}
    }

    private void updateMusicState() {
        try {
            // Music plays only when all three flags are false.
            boolean shouldPlay = !muted && !musicMuted && !musicPaused;
            if (shouldPlay) startMusic(); else {
                // Pausing keeps the position, and startMusic's restart branch resumes from there.
                if (bgmPlayer != null && bgmPlayer.isPlaying()) bgmPlayer.pause();
            }
        } catch (Throwable ignored) {}
    }

    // Start looping background music (ignores errors)
    public synchronized void startMusic() {
        // The same check is repeated here because callers can reach startMusic directly.
        if (muted || musicMuted || musicPaused) return;
        try {
            if (bgmPlayer == null) {
                // Create from resource
                bgmPlayer = MediaPlayer.create(appCtx, R.raw.bgm_operius);
                if (bgmPlayer != null) {
                    bgmPlayer.setLooping(true);
                    float vol = bossIntensity ? 0.50f : 0.34f;
                    bgmPlayer.setVolume(vol, vol);
                    bgmPlayer.start();
                }
            } else if (!bgmPlayer.isPlaying()) {
                bgmPlayer.start();
            }
        } catch (Throwable ignored) {}
    }

    // Stop and release music
    public synchronized void stopMusic() {
        try {
            if (bgmPlayer != null) {
                if (bgmPlayer.isPlaying()) bgmPlayer.stop();
                // After release the field is cleared, so the next startMusic builds a fresh player
                // from the resource.
                bgmPlayer.release();
                bgmPlayer = null;
            }
        } catch (Throwable ignored) {
            bgmPlayer = null;
        }
    }

    // Release the effects pool; every effect is silent afterwards
    public synchronized void release() {
        // Nothing recreates the pool, so effects stay silent for the rest of this engine's life.
        if (pool != null) pool.release();
        pool = null;
    }

    public void playLaser(int level) {
        long now = System.currentTimeMillis();
        // Dropped calls don't move the timestamp. For example, a call at 1000 ms plays, one at
        // 1040 is dropped, and one at 1056 plays.
        if (now - lastLaserTime < 55) return; // avoid spamming every frame
        lastLaserTime = now;
        if (level >= 3) {
            // Levels 3 and up use the heavy sound at a random rate between 0.96 and 1.06.
            play(idLaserHeavy, 0.65f, 0.96f + (float)(Math.random()*0.10));
        } else {
            // Pitch rises with level, so level 2 gives 0.94 + 0.12 = 1.06.
            play(idLaser, 0.56f, 0.94f + Math.min(0.24f, level * 0.06f));
        }
    }

    public void playGemPickup(int streak) {
        long now = System.currentTimeMillis();
        if (now - lastGemTime < 42) return;
        lastGemTime = now;
        // Longer streaks raise the pitch. Streak 10 gives 1.20, and the 0.55 cap is reached at
        // streak 22, giving 1.50.
        float pr = 0.95f + Math.min(0.55f, streak * 0.025f);
        play(idGem, 0.62f, pr);
    }

    public void playExplosion(boolean boss) {
        long now = System.currentTimeMillis();
        // Boss explosions skip the throttle but still set the timestamp, so a normal explosion
        // within 45 ms after one is dropped.
        if (!boss && now - lastBoomTime < 45) return;
        lastBoomTime = now;
        if (boss) {
            play(idExplosionHeavy, 0.88f, 0.94f + (float)(Math.random()*0.10));
        } else {
            play(idExplosion, 0.68f, 0.95f + (float)(Math.random()*0.12));
        }
    }

    public void playDash() {
        // Dash, level-up and coin sounds have no throttle.
        play(idDash, 0.72f, 1.0f);
    }

    public void playLevelUp() { play(idLevelUp, 0.85f, 1.0f); }
    public void playCoinJingle() { play(idCoin, 0.78f, 1.0f); }
}
