/*
 * Static helpers in degrees with Robocode's angles: 0 is north and angles grow clockwise, so x
 * grows with the sine and y with the cosine.
 */
package targeting;

import robocode.TeamRobot;
import robocode.util.Utils;

public class Geometry {
    /** Turns the body toward the absolute heading angle, the short way round. */
    public static void steerTo(TeamRobot robot, double angle) {
        robot.setTurnRight(normalRelativeAngle(angle - robot.getHeading()));
    }

    /** Absolute bearing from (x1, y1) to (x2, y2), in [0, 360). */
    public static double absoluteBearing(double x1, double y1, double x2, double y2) {
        return Utils.normalAbsoluteAngleDegrees(Math.toDegrees(Math.atan2(x2 - x1, y2 - y1)));
    }

    public static double distanceSquared(double x1, double y1, double x2, double y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(distanceSquared(x1, y1, x2, y2));
    }

    /** The robot's distance to (x, y) now. */
    public static double safeDistance(TeamRobot robot, double x, double y) {
        return distance(robot.getX(), robot.getY(), x, y);
    }

    /** The angle turned into [-180, 180). */
    public static double normalRelativeAngle(double angle) {
        return Utils.normalRelativeAngleDegrees(angle);
    }

    public static double headingSin(double angle) {
        return Math.sin(Math.toRadians(angle));
    }

    public static double headingCos(double angle) {
        return Math.cos(Math.toRadians(angle));
    }
}
