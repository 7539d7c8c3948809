/*
 * Watches one enemy's shots at this robot. Each turn update sees a shot in a drop of the enemy's
 * energy since the scan before and adds a Wave for it. The bullets that hit this robot or its
 * bullets teach weights the guess factors that this enemy hits; with enableFlattener the waves that
 * pass without a hit teach it too, with less weight. What weights has learned outlives reset.
 */
package targeting;

import java.util.ArrayList;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.TeamRobot;

public class EnemyTracker {
    /** What a wave that passes without a hit teaches; a hit teaches 1. */
    static final double FLATTENER_WEIGHT = 0.1;

    public int binCount;
    public boolean enableFlattener;
    ArrayList waves = new ArrayList();
    Weights weights;
    TeamRobot robot;
    EnemyInfo enemy;
    WaveHistory history;
    /** The enemy at the scan before; lastEnergy is NaN until there is one. */
    private double lastEnergy, lastX, lastY;
    private long lastScan;

    public EnemyTracker(TeamRobot robot, EnemyInfo enemy) {
        this.robot = robot;
        this.enemy = enemy;
    }

    public void reset() {
        waves.clear();
        lastEnergy = Double.NaN;
        lastScan = -1;
        if (weights == null) weights = new Weights();
    }

    public void updateHistory(WaveHistory history) {
        this.history = history;
    }

    public void update() {
        if (enemy.lastUpdate != lastScan) {
            double drop = lastEnergy - enemy.energy;
            if (drop >= 0.1 && drop <= 3) {
                // The shot left at the scan before. update runs before move records this turn, so
                // the history's newest state is from the turn before this one.
                long ago = robot.getTime() - 1 - lastScan;
                double fireX = history.getXAgo(ago), fireY = history.getYAgo(ago);
                double lateral = history.getDirectionAgo(ago) * Geometry.headingSin(history.getHeadingAgo(ago) - Geometry.absoluteBearing(lastX, lastY, fireX, fireY));
                waves.add(new Wave(lastX, lastY, fireX, fireY, drop, lastScan, lateral < 0 ? -1 : 1));
            }
            lastEnergy = enemy.energy;
            lastX = enemy.enemyX;
            lastY = enemy.enemyY;
            lastScan = enemy.lastUpdate;
        }
        // A wave 40 units past the robot can no longer hit it; at 100 it is dropped.
        for (int i = waves.size() - 1; i >= 0; i--) {
            Wave wave = (Wave)(waves.get(i));
            double distance = wave.distanceFrom(robot);
            if (!wave.expired && distance < -40) {
                wave.expired = true;
                if (enableFlattener && !wave.broken) learn(wave, Geometry.absoluteBearing(wave.originX, wave.originY, robot.getX(), robot.getY()), FLATTENER_WEIGHT);
            }
            if (distance < -100) waves.remove(i);
        }
    }

    public void onHitByBullet(HitByBulletEvent e) {
        Wave wave = waveOf(e.getBullet());
        if (wave != null) {
            waves.remove(wave);
            learn(wave, e.getBullet().getHeading(), 1);
        }
    }

    public void onBulletHitBullet(BulletHitBulletEvent e) {
        Wave wave = waveOf(e.getHitBullet());
        if (wave != null) {
            wave.broken = true;
            learn(wave, e.getHitBullet().getHeading(), 1);
        }
    }

    /** The wave of the bullet's power whose front is nearest the bullet, if within 50 units. */
    Wave waveOf(Bullet bullet) {
        Wave found = null;
        double nearest = 50;
        for (int i = 0; i < waves.size(); i++) {
            Wave wave = (Wave)(waves.get(i));
            double off = Math.abs(wave.distanceAt(bullet.getX(), bullet.getY(), robot.getTime()));
            if (Math.abs(wave.power - bullet.getPower()) < 0.001 && off < nearest) {
                nearest = off;
                found = wave;
            }
        }
        return found;
    }

    /** Learns the guess factor of a bullet that left the wave's origin at the absolute angle. */
    private void learn(Wave wave, double angle, double amount) {
        double escapeAngle = Math.toDegrees(Math.asin(8.0 / wave.speed));
        double offset = Geometry.normalRelativeAngle(angle - Geometry.absoluteBearing(wave.originX, wave.originY, wave.fireX, wave.fireY));
        int hit = bin(offset * wave.direction / escapeAngle);
        for (int i = 0; i < weights.bins.length; i++) weights.bins[i] += amount / (1 + (i - hit) * (i - hit));
    }

    /** Guess factors from -1 to 1 fall into binCount bins on each side of the middle bin, 0. */
    private int bin(double guessFactor) {
        return (int) Math.round(Math.max(-1, Math.min(1, guessFactor)) * binCount) + binCount;
    }

    /** Danger by guess factor: each learned hit adds to its bin and, less, to the bins near it. */
    class Weights {
        double[] bins = new double[2 * binCount + 1];

        public double weight(Wave wave, double guessFactor) {
            return bins[bin(guessFactor)];
        }
    }
}
