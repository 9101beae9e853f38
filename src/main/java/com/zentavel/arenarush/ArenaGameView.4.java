package com.zentavel.arenarush;

import android.graphics.Color;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The tunnel has 12 lanes around its wall, and lane positions wrap through wrapLane(…, 12). The
 * player sits at the fixed depth z = 390, and objects spawn at z = 2700.
 */
public class ArenaGameView extends View implements Choreographer.FrameCallback {

    private int currentScreen = 8;
    private final RetentionEngine retention;
    private boolean tunnelRivalMode = false;
    private int bestTunnelScore;
    private int walletCoins;
    private float totalTime = 0.0f;
    private final Random rng = new Random();
    private final SoundEngine sound;
    private int steerSensLevel = 1;
    private int selectedShip = 0;
    private final int[] shipColors = {
            Color.rgb(14, 165, 233), Color.rgb(217, 70, 239), Color.rgb(245, 158, 11),
            Color.rgb(239, 68, 68), Color.rgb(16, 185, 129), Color.rgb(139, 92, 246)
    };
    private int upgLaserPower = 0;
    private int upgEmpCap = 0;
    private int upgCoinMagnet = 0;
    private float tunnelScrollZ = 0.0f;
    private float tunnelSpeed = 920.0f;
    private float boostTimer = 0.0f;
    private float playerLanePos = 3.0f;
    private float targetOrbitLane = -1.0f;
    private float playerRoll = 0.0f;
    private float playerInvuln = 0.0f;
    private int weaponLevel = 1;
    private float fireTimer = 0.0f;
    private float empCharge = 0.0f;
    private int leftBtnPointerId = -1, rightBtnPointerId = -1;
    private int sectorNumber = 1;
    private float sectorProgress = 0.0f;
    private int runScore = 0, runCoins = 0, runKills = 0;
    private int ringStreak = 0;
    private int grazeCount = 0;
    private final List<TunnelLaser> tLasers = new ArrayList<>();
    private final List<TunnelGate> tGates = new ArrayList<>();
    private final List<TunnelEnemy> tEnemies = new ArrayList<>();
    private final List<RivalShip> rivals = new ArrayList<>();
    private final TunnelBoss boss = new TunnelBoss();
    private float gateSpawnTimer = 0.0f;
    private float enemySpawnTimer = 0.0f;

    private static class RivalShip {
        String name; int color;
        float lane;
        float zOffset;
        float speedFactor;
        int score;
        float stunTimer;
    }

    private static class TunnelLaser {
        float lane; float z; float speed; boolean fromEnemy; int color;
    }

    private static class TunnelGate {
        boolean[] blocked = new boolean[12];
        int ringLane = -1;
        float z;
        float rotOffset; float rotSpeed; boolean passed;
    }

    private static class TunnelEnemy {
        float lane; float z; int type; float hp; float maxHp; float shootTimer; float hitFlash; int color;
    }

    private static class TunnelBoss {
        boolean active;
        float z; float rotOffset;
        float hp; float maxHp;
        float[] shieldHp = new float[12];
        float attackTimer;
        int warningLane = -1;
        float warningTimer;
        float hitFlash;
    }

    /**
     * Runs one tunnel frame in a fixed order: steering, speed, firing, spawning, rivals,
     * projectiles, gates, enemies, boss. Each damagePlayerInTunnel call is followed by a return
     * once currentScreen is no longer 1, so nothing else is updated that frame.
     */
    private void updateOperiusTunnel(float dt) {
        if (playerInvuln > 0) playerInvuln -= dt;
        if (boostTimer > 0) boostTimer -= dt;
        // Min keeps the decay factor between 0 and 1, so a long frame zeroes the roll instead of
        // flipping its sign. At dt = 1/60 the roll keeps about 87% per frame.
        playerRoll *= (1.0f - Math.min(1.0f, 8.0f * dt));

        float steerSpeed;
        if (steerSensLevel == 0) steerSpeed = 5.8f;
        else if (steerSensLevel == 1) steerSpeed = 8.0f;
        else steerSpeed = 10.5f;

        // Held buttons override and cancel any auto-orbit target. The left button increases the
        // lane position.
        if (leftBtnPointerId != -1) {
            playerLanePos = wrapLane(playerLanePos + steerSpeed * dt, 12.0f);
            playerRoll = -0.8f;
            targetOrbitLane = -1.0f;
        } else if (rightBtnPointerId != -1) {
            playerLanePos = wrapLane(playerLanePos - steerSpeed * dt, 12.0f);
            playerRoll = 0.8f;
            targetOrbitLane = -1.0f;
        } else if (targetOrbitLane >= 0) {
            float diff = targetOrbitLane - playerLanePos;
            // Wraps the difference into the range -6..6 so the ship takes the shorter way round.
            // For target 11 from 1, diff 10 becomes -2.
            if (diff > 6.0f) diff -= 12.0f;
            if (diff < -6.0f) diff += 12.0f;
            float autoSpeed = 22.0f * dt;
            // Snaps to the target when one step would overshoot it, which avoids oscillating
            // around the target lane.
            if (Math.abs(diff) <= autoSpeed) {
                playerLanePos = targetOrbitLane;
            } else {
                float moveStep = Math.signum(diff) * autoSpeed;
                playerLanePos = wrapLane(playerLanePos + moveStep, 12.0f);
                playerRoll = Math.max(-1.0f, Math.min(1.0f, -Math.signum(diff) * 0.85f));
            }
        }

        // Sector 1 gives 880, and sector 10 gives 1735 before ship bonuses. The 2350 cap applies
        // before boost, so a boosted speed can reach 3642.5.
        float baseSpeed = 880.0f + (sectorNumber - 1) * 95.0f;
        if (selectedShip == 1) baseSpeed += 140.0f;
        if (selectedShip == 5) baseSpeed += 180.0f;
        baseSpeed = Math.min(2350.0f, baseSpeed);
        if (boostTimer > 0) baseSpeed *= 1.55f;
        tunnelSpeed = baseSpeed;
        tunnelScrollZ += tunnelSpeed * dt;

        int playerDiscreteLane = getDiscreteLane(playerLanePos);

        fireTimer += dt;
        float fireRate;
        if (selectedShip == 1) {
            fireRate = 0.095f;
        } else {
            // Weapon level 1 gives 0.156 s, and level 5 gives 0.10 s. The 0.09 floor is not
            // reached below level 6. The timer resets to zero, so any leftover time is dropped.
            fireRate = Math.max(0.09f, 0.17f - weaponLevel * 0.014f);
        }

        if (fireTimer >= fireRate) {
            fireTimer = 0.0f;
            sound.playLaser(weaponLevel);
            spawnPlayerTunnelLaser(playerLanePos);
            if (weaponLevel >= 2 || selectedShip >= 2 || upgLaserPower >= 2) {
                spawnPlayerTunnelLaser(wrapLane(playerLanePos - 0.35f, 12.0f));
                spawnPlayerTunnelLaser(wrapLane(playerLanePos + 0.35f, 12.0f));
            }
            // Ship 5 gets an extra outer pair of lasers from weapon level 3
            if (selectedShip == 5 && weaponLevel >= 3) {
                spawnPlayerTunnelLaser(wrapLane(playerLanePos - 0.7f, 12.0f));
                spawnPlayerTunnelLaser(wrapLane(playerLanePos + 0.7f, 12.0f));
            }
        }

        // Sector progress and spawning
        if (!boss.active) {
            // At 2.6 per second a sector takes about 38 s without boost. Progress and gate
            // spawning stop while the boss is active.
            sectorProgress += (boostTimer > 0 ? 4.2f : 2.6f) * dt;
            if (sectorProgress >= 100.0f) {
                sectorProgress = 100.0f;
                spawnSectorBoss();
            }
            gateSpawnTimer -= dt;
            if (gateSpawnTimer <= 0) {
                // Sector 1 gives 1.45 s, and from sector 8 on the interval stays at 0.75 s.
                gateSpawnTimer = Math.max(0.75f, 1.55f - sectorNumber * 0.10f);
                spawnTunnelGate();
            }
        }

        enemySpawnTimer -= dt;
        // The timer keeps counting down while 12 enemies exist, so a new enemy spawns as soon as a
        // slot frees.
        if (enemySpawnTimer <= 0 && tEnemies.size() < 12) {
            enemySpawnTimer = boss.active ? 1.8f : Math.max(0.45f, 1.15f - sectorNumber * 0.08f);
            spawnTunnelEnemy();
        }

        if (tunnelRivalMode) {
            for (int i = 0; i < rivals.size(); i++) {
                RivalShip rv = rivals.get(i);
                // A stunned rival drifts back at 320 units per second and does no steering.
                if (rv.stunTimer > 0) {
                    rv.stunTimer -= dt;
                    rv.zOffset -= 320.0f * dt;
                    continue;
                }

                TunnelGate nearestGate = null;
                float nearD = 9999.0f;
                for (TunnelGate gate : tGates) {
                    // Only gates still ahead of the rival's depth (zOffset + 390) count.
                    float dz = gate.z - (rv.zOffset + 390.0f);
                    if (dz > 0 && dz < nearD) {
                        nearD = dz;
                        nearestGate = gate;
                    }
                }

                if (nearestGate != null && nearD < 900.0f) {
                    int rvLane = getDiscreteLane(rv.lane);
                    int rotOff = Math.round(nearestGate.rotOffset);
                    // Converts the rival's lane into the gate's unrotated frame. The +12 and
                    // second % fix Java's negative remainder: lane 1 with offset 3 gives 10.
                    int checkLane = ((rvLane - rotOff) % 12 + 12) % 12;
                    if (nearestGate.blocked[checkLane]) {
                        rv.lane = wrapLane(rv.lane + 6.5f * dt, 12.0f);
                    } else if (nearestGate.ringLane >= 0) {
                        // Converts the ring lane back to a world lane by adding the rotation.
                        int optL = (nearestGate.ringLane + rotOff + 12) % 12;
                        float diff = optL - rv.lane;
                        if (diff > 6.0f) diff -= 12.0f;
                        if (diff < -6.0f) diff += 12.0f;
                        rv.lane = wrapLane(rv.lane + Math.signum(diff) * dt * 4.5f, 12.0f);
                    }
                }

                // A rival with speedFactor 1 holds its distance. During the player's boost every
                // rival falls back at 190 units per second. The rival's offset is clamped to
                // -120..750.
                float zSpd = boostTimer > 0 ? -190.0f : (rv.speedFactor - 1.0f) * 260.0f;
                rv.zOffset = Math.max(-120.0f, Math.min(750.0f, rv.zOffset + zSpd * dt));
                // The score is rounded per frame, so the gain depends on frame time. At dt = 1/60
                // this is round(0.75) = 1 point per frame.
                rv.score += Math.round(45.0f * dt);
            }
        }

        // Update and evaluate projectile collisions
        Iterator<TunnelLaser> lIt = tLasers.iterator();
        while (lIt.hasNext()) {
            TunnelLaser tl = lIt.next();
            tl.z += tl.speed * dt;
            // Lasers live only between z 120 and 2700, behind the player plane and at the spawn
            // depth.
            if (tl.z > 2700 || tl.z < 120) {
                lIt.remove();
                continue;
            }

            if (tl.fromEnemy) {
                // An enemy shot hits within 65 depth units and 0.65 lanes of the player.
                if (Math.abs(tl.z - 390.0f) < 65.0f && laneDistance(tl.lane, playerLanePos) < 0.65f) {
                    damagePlayerInTunnel();
                    lIt.remove();
                    if (currentScreen != 1) return;
                }
                continue;
            }

            boolean removedProj = false;
            for (int ei = 0; ei < tEnemies.size(); ei++) {
                TunnelEnemy tEn = tEnemies.get(ei);
                // Each player laser damages at most the first enemy it overlaps. With
                // upgLaserPower 2 on ship 2 a hit deals 20 × 1.36 × 1.35 ≈ 36.7.
                if (Math.abs(tl.z - tEn.z) < 85.0f && laneDistance(tl.lane, tEn.lane) < 0.78f) {
                    float dmgMult = 1.0f + (upgLaserPower * 0.18f);
                    if (selectedShip == 2) dmgMult *= 1.35f;
                    // The overdrive multiplier needs both a streak of 5 or more and an active
                    // boost. It applies to enemies only, not to the boss.
                    if (ringStreak >= 5 && boostTimer > 0) dmgMult *= 1.45f; // Overdrive active bonus
                    tEn.hp -= (20.0f * dmgMult);
                    tEn.hitFlash = 0.1f;
                    removedProj = true;
                    break;
                }
            }
            if (removedProj) { lIt.remove(); continue; }

            // Any player laser within 120 depth units of the boss is consumed, whether it hits a
            // shield or the core.
            if (boss.active && Math.abs(tl.z - boss.z) < 120.0f) {
                // Shields are indexed in the boss's rotating frame. The core takes damage in a
                // lane only after that lane's shield reaches zero.
                int bossLane = getDiscreteLane(tl.lane - boss.rotOffset);
                float dmgMult = 1.0f + (upgLaserPower * 0.18f);
                if (selectedShip == 3) dmgMult *= 1.3f;
                if (boss.shieldHp[bossLane] > 0.0f) {
                    boss.shieldHp[bossLane] = Math.max(0.0f, boss.shieldHp[bossLane] - (20.0f * dmgMult));
                    boss.hitFlash = 0.06f;
                    if (boss.shieldHp[bossLane] == 0.0f) {
                        sound.playExplosion(false);
                        vibrate(20, 150);
                    }
                } else {
                    boss.hp -= (20.0f * dmgMult * 1.35f);
                    boss.hitFlash = 0.10f;
                    runScore += 25; // Core hit score
                    if (boss.hp <= 0.0f) {
                        onSectorBossDefeated();
                        if (currentScreen != 1) return;
                    }
                }
                removedProj = true;
            }
            if (removedProj) lIt.remove();
        }

        // Update gates
        Iterator<TunnelGate> gIt = tGates.iterator();
        while (gIt.hasNext()) {
            TunnelGate gate = gIt.next();
            gate.z -= tunnelSpeed * dt;
            gate.rotOffset = wrapLane(gate.rotOffset + gate.rotSpeed * dt, 12.0f);

            // The passed flag makes each gate resolve exactly once, on the first frame its z
            // reaches the player plane.
            if (!gate.passed && gate.z <= 390.0f) {
                gate.passed = true;
                int rotatedPlayerLane = ((playerDiscreteLane - Math.round(gate.rotOffset)) % 12 + 12) % 12;
                if (gate.blocked[rotatedPlayerLane]) {
                    damagePlayerInTunnel();
                    if (currentScreen != 1) return;
                } else {
                    // A distance of 1.05 or less accepts the ring lane and either neighbour.
                    if (gate.ringLane >= 0 && laneDistance(rotatedPlayerLane, gate.ringLane) <= 1.05f) {
                        boostTimer = 2.6f;
                        ringStreak++;
                        retention.addQuestProgress(0, 1);

                        // Odd streaks give a coin. Ship 4 or magnet level 3 and above give one on
                        // every ring. Magnet level 5 and above adds one more every 4th ring, so
                        // streak 4 gives 2.
                        int coinGain = (ringStreak % 2 == 1 || selectedShip == 4 || upgCoinMagnet >= 3) ? 1 : 0;
                        if (upgCoinMagnet >= 5 && ringStreak % 4 == 0) coinGain++;
                        runCoins += coinGain;
                        walletCoins += coinGain;
                        runScore += (ringStreak * 120);

                        float empFill = 22.0f;
                        if (selectedShip == 3) empFill = 32.0f;
                        empCharge = Math.min(100.0f, empCharge + empFill * (1.0f + upgEmpCap * 0.1f));

                        // Streaks of 5 and above take this branch first. The weapon branch can
                        // therefore only fire at streak 3.
                        if (ringStreak >= 5) {
                            boostTimer = Math.max(boostTimer, 3.2f);
                            showBanner("HYPER OVERDRIVE x" + ringStreak + "! (+45% DMG)", Color.rgb(250, 204, 21), 1.4f);
                            sound.playLevelUp();
                        } else if (ringStreak % 3 == 0 && weaponLevel < 5) {
                            weaponLevel++;
                            showBanner("WEAPON UPGRADE LV." + weaponLevel + "!", Color.rgb(250, 204, 21), 1.6f);
                            sound.playLevelUp();
                        } else {
                            String msg = "BOOST RING x" + ringStreak + (coinGain > 0 ? " (+" + coinGain + " AGS)" : " (OVERDRIVE)");
                            showBanner(msg, Color.rgb(16, 185, 129), 1.1f);
                            sound.playGemPickup(ringStreak);
                        }
                        vibrate(22, 165);
                    } else {
                        // These are the wrapped neighbours of the player's lane: +11 mod 12 is the
                        // lane before.
                        int left = (rotatedPlayerLane + 11) % 12;
                        int right = (rotatedPlayerLane + 1) % 12;
                        if (gate.blocked[left] || gate.blocked[right]) {
                            grazeCount++;
                            runScore += 250;
                            empCharge = Math.min(100.0f, empCharge + 12.0f);
                            // Every 4th graze pays 2 coins.
                            if (grazeCount % 4 == 0) {
                                runCoins += 2; walletCoins += 2;
                                showBanner("NEAR-MISS GRAZE x" + grazeCount + " (+2 AGS!)", Color.rgb(56, 189, 248), 1.2f);
                                sound.playGemPickup(4);
                            } else {
                                showBanner("GRAZE +250!", Color.rgb(56, 189, 248), 0.7f);
                            }
                        } else {
                            runScore += 30;
                        }
                    }
                }
            }
            if (gate.z < 120) gIt.remove();
        }

        // Update enemies
        Iterator<TunnelEnemy> eIt = tEnemies.iterator();
        while (eIt.hasNext()) {
            TunnelEnemy te = eIt.next();
            if (te.hitFlash > 0) te.hitFlash -= dt;

            // Type 1 closes at 92% of tunnel speed. The other types close at 62%.
            float speedMult = te.type == 1 ? 0.92f : 0.62f;
            te.z -= tunnelSpeed * speedMult * dt;

            if (te.type == 0) {
                te.lane = wrapLane(te.lane + (float) Math.sin(totalTime * 3.0f + te.z * 0.01f) * dt * 2.2f, 12.0f);
            }

            te.shootTimer -= dt;
            // Enemies fire only between depths 600 and 2000.
            if (te.shootTimer <= 0 && te.z > 600 && te.z < 2000) {
                te.shootTimer = te.type == 2 ? 1.15f : 1.75f;
                TunnelLaser l = new TunnelLaser();
                l.lane = te.lane; l.z = te.z - 30.0f; l.speed = -1050.0f;
                l.fromEnemy = true; l.color = Color.rgb(239, 68, 68);
                tLasers.add(l);
            }

            // An enemy reaching the player plane is resolved here, even at zero hp. It either
            // collides or is dropped, and it gives no kill credit.
            if (te.z <= 390.0f) {
                if (laneDistance(te.lane, playerLanePos) < 0.75f) {
                    damagePlayerInTunnel();
                    eIt.remove();
                    if (currentScreen != 1) return;
                } else {
                    eIt.remove();
                }
                continue;
            }

            if (te.hp <= 0.0f) {
                runKills++;
                retention.addQuestProgress(1, 1);
                int pts = te.type == 2 ? 150 : 75;
                runScore += pts;
                empCharge = Math.min(100.0f, empCharge + 9.0f + upgEmpCap * 1.2f);
                if (runKills % 8 == 0) {
                    // Every 8th kill pays a coin. On ship 4 every 16th kill pays 2.
                    int gift = (selectedShip == 4 && runKills % 16 == 0) ? 2 : 1;
                    runCoins += gift; walletCoins += gift;
                }
                sound.playExplosion(te.type == 2);
                vibrate(18, 140);
                eIt.remove();
            }
        }

        // Update sector boss
        if (boss.active) {
            if (boss.hitFlash > 0) boss.hitFlash -= dt;
            // The boss approaches at 480 per second until it reaches depth 1050.
            if (boss.z > 1050.0f) boss.z -= 480.0f * dt;

            float bossRotSpd = 1.2f + sectorNumber * 0.22f;
            // The cap of 4.2 is reached from sector 14. Sector 1 gives 1.42.
            if (bossRotSpd > 4.2f) bossRotSpd = 4.2f;
            boss.rotOffset = wrapLane(boss.rotOffset + bossRotSpd * dt, 12.0f);

            // attackTimer also grows during a warning. The next interval is therefore counted from
            // when the previous warning began.
            boss.attackTimer += dt;
            if (boss.warningLane >= 0) {
                boss.warningTimer -= dt;
                if (boss.warningTimer <= 0) {
                    // The volley covers the warned lane and both neighbours with 3 shots each. The
                    // shots are staggered 90 depth units apart.
                    for (int offset = -1; offset <= 1; offset++) {
                        int targetL = (boss.warningLane + offset + 12) % 12;
                        for (int shot = 0; shot < 3; shot++) {
                            TunnelLaser btl = new TunnelLaser();
                            btl.lane = targetL; btl.z = boss.z - shot * 90.0f;
                            btl.speed = -1350.0f; btl.fromEnemy = true; btl.color = Color.rgb(250, 204, 21);
                            tLasers.add(btl);
                        }
                    }
                    sound.playExplosion(false);
                    boss.warningLane = -1;
                }
            } else if (boss.attackTimer >= Math.max(1.2f, 2.2f - sectorNumber * 0.15f)) {
                boss.attackTimer = 0;
                // The volley targets the lane the player held when the warning began, so moving
                // away during the 0.85 s avoids it.
                boss.warningLane = playerDiscreteLane;
                boss.warningTimer = 0.85f;
            }
        }

        if (runScore > bestTunnelScore) bestTunnelScore = runScore;
    }

    private void spawnPlayerTunnelLaser(float lane) {
        TunnelLaser l = new TunnelLaser();
        // Player lasers start at z 440, just ahead of the player plane. shipColors requires
        // selectedShip to be in 0..5.
        l.lane = lane; l.z = 440.0f; l.speed = 2400.0f;
        l.fromEnemy = false; l.color = shipColors[selectedShip];
        tLasers.add(l);
    }

    private void spawnTunnelGate() {
        TunnelGate g = new TunnelGate();
        g.z = 2700.0f; g.rotOffset = 0.0f;
        // Rotating gates appear from sector 2 on, half the time, turning at ±1.4 lanes per second.
        g.rotSpeed = (sectorNumber >= 2 && rng.nextBoolean()) ? (rng.nextBoolean() ? 1.4f : -1.4f) : 0.0f;

        int type = rng.nextInt(3);
        int startIdx = rng.nextInt(12);
        // The gap is 5 lanes in sector 1, 4 in sectors 2–3, and 3 from sector 4 on.
        int cleanWidth = Math.max(3, 5 - sectorNumber / 2);

        if (type == 0) {
            for (int i = 0; i < 12; i++) g.blocked[i] = true;
            for (int i = 0; i < cleanWidth; i++) {
                g.blocked[(startIdx + i) % 12] = false;
            }
            // Puts the ring mid-gap, at startIdx + 2 for a 5-lane gap.
            g.ringLane = (startIdx + cleanWidth / 2) % 12;
        } else if (type == 1) {
            for (int i = 0; i < 12; i++) g.blocked[i] = (i % 3 == 0);
            // Lanes 0, 3, 6 and 9 are blocked. The ring index is always 1 mod 3, so it never lands
            // on a blocked lane.
            g.ringLane = ((startIdx * 3) + 1) % 12;
        } else {
            for (int i = 0; i < 3; i++) {
                g.blocked[(startIdx + i) % 12] = true;
                g.blocked[(startIdx + 6 + i) % 12] = true;
            }
            // Two opposite 3-lane blocks leave gaps at start+3..start+5 and start+9..start+11. The
            // ring sits mid-gap at start+4.
            g.ringLane = (startIdx + 4) % 12;
        }
        tGates.add(g);
    }

    private void spawnTunnelEnemy() {
        TunnelEnemy te = new TunnelEnemy();
        // The split is 55% type 0, 27% type 1 and 18% type 2. In sector 1 their hp is 63, 82 and
        // 185.
        int typeRand = rng.nextInt(100);
        if (typeRand < 55) {
            te.type = 0; te.maxHp = 45.0f + sectorNumber * 18.0f;
            te.color = Color.rgb(14, 165, 233);
        } else if (typeRand < 82) {
            te.type = 1; te.maxHp = 60.0f + sectorNumber * 22.0f;
            te.color = Color.rgb(217, 70, 239);
        } else {
            te.type = 2; te.maxHp = 140.0f + sectorNumber * 45.0f;
            te.color = Color.rgb(245, 158, 11);
        }
        te.hp = te.maxHp;
        te.lane = rng.nextInt(12);
        te.z = 2700.0f;
        te.shootTimer = 0.8f + rng.nextFloat() * 0.8f;
        tEnemies.add(te);
    }

    private void spawnSectorBoss() {
        boss.active = true; boss.z = 1950.0f;
        // In sector 1 the boss has 1100 hp and 120 shield in each lane. Clearing gates leaves only
        // enemies and the boss during the fight.
        boss.maxHp = 680.0f + sectorNumber * 420.0f; boss.hp = boss.maxHp;
        for (int i = 0; i < 12; i++) boss.shieldHp[i] = 85.0f + sectorNumber * 35.0f;
        boss.rotOffset = 0.0f; boss.attackTimer = 0.0f; boss.warningLane = -1;
        tGates.clear();
        showBanner("WARNING: MOTHER INVADER BOSS!", Color.rgb(239, 68, 68), 3.0f);
        sound.playExplosion(true);
        vibrate(120, 255);
    }

}
