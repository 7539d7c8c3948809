/*
 * A movement as the robot class drives it: it is told the enemy to move against through target
 * and is called on bullet events and once a turn.
 */
package targeting;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.TeamRobot;

public abstract class BaseMovement {
    TeamRobot robot;
    /** Shared with the robot class, which sets the enemy it currently aims at. */
    Target target = new Target();

    public BaseMovement(TeamRobot robot, Settings settings) {
        this.robot = robot;
    }

    public abstract void reset();

    public abstract void onHitByBullet(HitByBulletEvent e);

    public abstract void onBulletHitBullet(BulletHitBulletEvent e);

    public abstract void move();

    public abstract void updateEnemies();

    static class Target {
        EnemyInfo enemy;
    }
}
