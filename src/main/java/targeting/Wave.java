/*
 * One bullet that an enemy fired at this robot: it spreads from where the enemy stood, at the
 * bullet's speed, from the time it was fired.
 */
package targeting;

import robocode.TeamRobot;

public class Wave {
    double originX, originY, fireX, fireY, power, speed, direction;
    long fireTime;
    boolean broken, expired;

    /**
     * fireX, fireY are where this robot stood when the enemy fired; direction (1 or -1) is the way
     * it was then orbiting the origin, which turns a bearing offset into a guess factor.
     */
    public Wave(double originX, double originY, double fireX, double fireY, double power, long fireTime, double direction) {
        this.originX = originX;
        this.originY = originY;
        this.fireX = fireX;
        this.fireY = fireY;
        this.power = power;
        this.speed = 20 - 3 * power;
        this.fireTime = fireTime;
        this.direction = direction;
    }

    /** How far (x, y) still lies beyond the wave front at time; negative once the wave has passed it. */
    public double distanceAt(double x, double y, long time) {
        return Geometry.distance(originX, originY, x, y) - speed * (time - fireTime);
    }

    public double distanceFrom(TeamRobot robot) {
        return distanceAt(robot.getX(), robot.getY(), robot.getTime());
    }
}
