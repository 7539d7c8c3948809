/*
 * Drives EnemyTracker and WaveSurfer by hand with a TestRobot and one EnemyInfo whose energy and
 * scan time the tests set. The tests check which energy drops make waves, when a wave's front
 * makes it expire or be dropped, which bullet a wave owns, and how hits and flattened passes fill
 * the guess factor bins.
 */
package targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;

public class MovementTest {
    TestRobot robot = new TestRobot();
    EnemyInfo enemy = new EnemyInfo();

    /** One turn as the robot class runs it: the scan, then the movement. */
    void turn(BaseMovement movement, double energy) {
        robot.time++;
        enemy.energy = energy;
        enemy.lastUpdate = robot.time;
        movement.updateEnemies();
        movement.move();
    }

    /** The enemy's bullet of the wave, gone out from its origin at the absolute angle. */
    Bullet bullet(Wave wave, double angle) {
        double travelled = wave.speed * (robot.time - wave.fireTime);
        return new Bullet(angle, wave.originX + travelled * Geometry.headingSin(angle), wave.originY + travelled * Geometry.headingCos(angle), wave.power, "enemy", "us", true, 1);
    }

    EnemyTracker tracker() {
        EnemyTracker tracker = new EnemyTracker(robot, enemy);
        // binCount 1 gives bins for guess factors -1, 0 and 1; it must be set before reset, which
        // sizes them.
        tracker.binCount = 1;
        tracker.reset();
        WaveHistory history = new WaveHistory(robot, 10);
        history.reset();
        // One recorded state lets update read the robot's place 0 ticks ago.
        history.recordRobotState();
        tracker.updateHistory(history);
        return tracker;
    }

    @Test
    public void surferSeesTheShotsAndShunsWhereTheyHit() {
        robot.heading = 90;
        robot.velocity = 8;
        robot.y = 200;
        enemy.enemyX = 400;
        enemy.enemyY = 500;
        WaveSurfer surfer = new WaveSurfer(robot, new Settings());
        surfer.reset();
        surfer.target.enemy = enemy;
        turn(surfer, 100);
        turn(surfer, 100);
        enemy.enemyX = 410;
        // The drop of 3 makes a wave fired at time 2 from the earlier position (400, 500), not
        // from 410.
        turn(surfer, 97);

        assertEquals(1, surfer.currentTarget.waves.size());
        Wave wave = (Wave) surfer.currentTarget.waves.get(0);
        assertEquals(400, wave.originX, 0);
        assertEquals(500, wave.originY, 0);
        assertEquals(3, wave.power, 1e-9);
        // Going east below an enemy to the north is orbiting it anticlockwise.
        assertEquals(-1, wave.direction, 0);

        // A hit east of where the robot stood, ahead of it: the danger rises there, and a new
        // shot makes driving on east the more dangerous plan.
        robot.time += 25;
        // By time 28 the wave has gone 11 * 26 = 286; the offset of -40 from bearing 180, times
        // direction -1, over an escape angle near 46.7 is guess factor 0.86, bin 2.
        surfer.onHitByBullet(new HitByBulletEvent(0, bullet(wave, 140)));
        EnemyTracker.Weights weights = surfer.currentTarget.weights;
        // Bins 2, 1 and 0 got 1, 0.5 and 0.2.
        assertTrue(weights.weight(wave, 1) > weights.weight(wave, 0));
        assertTrue(weights.weight(wave, 0) > weights.weight(wave, -1));
        turn(surfer, 97);
        turn(surfer, 94);
        // The hit wave was removed; 97 again is no drop, and 94 makes the one wave left.
        assertEquals(1, surfer.currentTarget.waves.size());
        assertTrue(surfer.estimateDanger(1, 8) > surfer.estimateDanger(-1, 8));
    }

    @Test
    public void onlyDropsOfAShotsPowerMakeWaves() {
        // Below 0.1, both bounds, above 3, and a gain.
        double[] drops = {0.05, 0.1, 3, 3.5, -2};
        int[] waves = {0, 1, 1, 0, 0};
        for (int i = 0; i < drops.length; i++) {
            EnemyTracker tracker = tracker();
            enemy.energy = 50;
            enemy.lastUpdate = ++robot.time;
            tracker.update();
            tracker.update();
            enemy.energy = 50 - drops[i];
            enemy.lastUpdate = ++robot.time;
            tracker.update();
            assertEquals("drop " + drops[i], waves[i], tracker.waves.size());
        }
    }

    @Test
    public void aWaveExpiresOncePastAndTeachesTheFlattener() {
        EnemyTracker tracker = tracker();
        tracker.enableFlattener = true;
        Wave wave = new Wave(400, 500, 400, 100, 3, 0, 1);
        Wave broken = new Wave(400, 500, 400, 100, 3, 0, 1);
        broken.broken = true;
        tracker.waves.add(wave);
        tracker.waves.add(broken);
        robot.time = 39;
        // At 39 the front is 29 past the robot, under 40.
        tracker.update();
        assertFalse(wave.expired);
        robot.time = 41;
        // At 41 it is 51 past; only the unbroken wave teaches, 0.1 to guess factor 0, since the
        // robot still stands where it was fired at.
        tracker.update();
        assertTrue(wave.expired && broken.expired);
        assertEquals(0.1, tracker.weights.weight(wave, 0), 1e-9);
        robot.time = 46;
        // At 46, 106 past, both are dropped.
        tracker.update();
        assertEquals(0, tracker.waves.size());
    }

    @Test
    public void aBulletBelongsToTheWaveOfItsPowerWhoseFrontItIsAt() {
        EnemyTracker tracker = tracker();
        Wave older = new Wave(400, 500, 400, 100, 3, 0, 1);
        Wave newer = new Wave(400, 500, 400, 100, 3, 16, 1);
        Wave other = new Wave(400, 500, 400, 100, 2, 16, 1);
        tracker.waves.add(older);
        tracker.waves.add(newer);
        tracker.waves.add(other);
        robot.time = 30;
        // The bullet is on newer's front; older's front is 176 off, and other's is 42 off but of
        // power 2.
        tracker.onBulletHitBullet(new BulletHitBulletEvent(null, bullet(newer, 180)));
        assertTrue(newer.broken);
        assertFalse(older.broken || other.broken);
        Bullet stray = new Bullet(180, 400, 300, 1, "enemy", "us", true, 2);
        tracker.onHitByBullet(new HitByBulletEvent(0, stray));
        // The stray is 46 from newer's front and 4 from other's, yet its power 1 matches none, so
        // nothing is removed.
        assertEquals(3, tracker.waves.size());
    }
}
