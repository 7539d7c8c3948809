package targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import robocode.ScannedRobotEvent;

public class GunTest {
    TestRobot robot = new TestRobot();
    WaveGun gun = new WaveGun(robot, "enemy");

    /** The next turn's scan of an enemy at (x, y) heading east or west at the velocity. */
    void scan(double x, double y, double velocity) {
        robot.time++;
        double bearing = Geometry.absoluteBearing(robot.x, robot.y, x, y) - robot.heading;
        gun.onScan(new ScannedRobotEvent("enemy", 100, Math.toRadians(bearing), Geometry.distance(robot.x, robot.y, x, y), Math.toRadians(90), velocity));
    }

    /** An enemy that goes back and forth between x 100 and 700, 75 ticks each way. */
    static double oscillatingX(long time) {
        long phase = time % 150;
        return phase < 75 ? 100 + 8 * phase : 700 - 8 * (phase - 75);
    }

    @Test
    public void aimsWhereTheRepeatedMovementLeads() {
        for (long t = 1; t <= 605; t++) scan(oscillatingX(t), 500, t % 150 < 75 ? 8 : -8);
        double aim = gun.computeAim(robot.x, robot.y);

        // Where a power 3 bullet fired now meets the enemy on its way east.
        long ticks = 1;
        while (11 * ticks < Geometry.distance(robot.x, robot.y, oscillatingX(robot.time + ticks), 500)) ticks++;
        double expected = Geometry.absoluteBearing(robot.x, robot.y, oscillatingX(robot.time + ticks), 500);
        // Within the enemy's half width, some 2.4 degrees at that distance.
        assertEquals(0, Geometry.normalRelativeAngle(aim - expected), 2);
    }

    @Test
    public void noAimWithoutNeighbours() {
        assertEquals(10000, gun.computeAim(robot.x, robot.y), 0);
        for (int i = 0; i < 20; i++) scan(200 + 8 * i, 500, 8);
        assertEquals(10000, gun.computeAim(robot.x, robot.y), 0);
    }

    @Test
    public void virtualWavesThatHitOnTheAlternativeLineSwitchTheAim() {
        gun.bulletPower = 0.1;
        robot.gunHeat = 0;
        for (int i = 0; i < 22; i++) scan(232 + 8 * i, 200, 8);
        // Too few neighbours for an alternative offset: its line is head-on, the main one leads.
        assertTrue(Geometry.normalRelativeAngle(gun.computeAim(robot.x, robot.y)) > 15);
        // The enemy stops there, so the head-on line hits when the wave reaches it.
        for (int i = 0; i < 7; i++) scan(400, 200, 0);
        assertEquals(0, Geometry.normalRelativeAngle(gun.computeAim(robot.x, robot.y)), 1e-6);
    }

    @Test
    public void trimLogWeighsEachFeatureByHowNarrowlyItsHitsFall() throws Exception {
        scan(200, 500, 8);
        int[][][] hits = (int[][][]) field("hitCounts");
        hits[0][3][10] = 8;
        hits[1][3][2] = 4;
        hits[1][3][18] = 4;
        gun.trimLog();
        double[] weights = ((KernelWeights) field("weights")).values;
        assertTrue(weights[0] > weights[1]);
        assertTrue(weights[1] > weights[2]);
        assertEquals(1, weights[2], 0);
    }

    @Test
    public void missedScansKeepTheTimedFeaturesInScale() throws Exception {
        for (int i = 0; i < 9; i++) scan(200 + 4 * i, 500, 4);
        // Two scans missed: 12 units in 3 ticks are 8 over the 2-tick span, so (8 + 3) / 19.
        robot.time += 2;
        scan(244, 500, 4);
        double[] features = (double[]) field("features");
        assertEquals(11 / 19.0, features[3], 1e-9);
        // Unseen for 30 ticks the clock restarts, and the velocity has not changed since.
        robot.time += 30;
        scan(400, 500, 4);
        assertEquals(0, features[8], 0);
    }

    Object field(String name) throws Exception {
        Field field = WaveGun.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(gun);
    }
}
