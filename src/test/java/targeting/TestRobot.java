/*
 * Tests move this robot only by setting x, y, heading, velocity, gunHeat and time; its movement
 * commands do nothing.
 */
package targeting;

import java.awt.Color;

import robocode.TeamRobot;

/** The engine's state as fixed values, for running the robot's classes outside a battle. */
class TestRobot extends TeamRobot {
    /**
     * It starts at (400, 100) on an 800 by 600 field, and gunHeat 3 reads as a hot gun until a
     * test sets 0.
     */
    double x = 400, y = 100, heading, velocity, gunHeat = 3;
    long time;

    TestRobot() {
        // Gives the robot's out stream somewhere to print outside a battle.
        out = System.out;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getHeading() { return heading; }
    public double getHeadingRadians() { return Math.toRadians(heading); }
    public double getVelocity() { return velocity; }
    public long getTime() { return time; }
    public double getBattleFieldWidth() { return 800; }
    public double getBattleFieldHeight() { return 600; }
    public double getWidth() { return 36; }
    public double getGunHeat() { return gunHeat; }
    public double getGunCoolingRate() { return 0.1; }
    public double getTurnRemaining() { return 0; }
    public double getDistanceRemaining() { return 0; }
    public void setColors(Color body, Color gun, Color radar) { }
    public void setTurnRight(double degrees) { }
    public void setAhead(double distance) { }
    public void setMaxVelocity(double velocity) { }
}
