/*
 * Stand-in for the outside library class apv.MovSim, which no registry serves, written from its
 * caller WaveGun.fireWave. a(ticks, robot) predicts the robot's own position for each of the next
 * ticks from its state and the movement it has set, by Robocode's movement rules: the body turns at
 * most 10 - 0.75 * |velocity| degrees a tick, speed grows by 1 and brakes by 2 a tick, up to 8 and
 * no faster than lets it stop at the end of the distance remaining. Robocode's API gives no getter
 * for the max velocity that the robot has set, so 8 is the only cap.
 */
package apv;

import robocode.TeamRobot;

public class MovSim {
    public MovSimStat[] a(int ticks, TeamRobot robot) {
        MovSimStat[] stats = new MovSimStat[ticks];
        double x = robot.getX(), y = robot.getY(), heading = robot.getHeading(), velocity = robot.getVelocity();
        double distance = robot.getDistanceRemaining(), turn = robot.getTurnRemaining();
        for (int i = 0; i < ticks; i++) {
            double maxTurn = 10 - 0.75 * Math.abs(velocity);
            double step = Math.max(-maxTurn, Math.min(maxTurn, turn));
            heading += step;
            turn -= step;
            // The speed from which braking by 2 a tick stops within the distance left.
            double stopSpeed = Math.sqrt(1 + 4 * Math.abs(distance)) - 1;
            double goal = Math.signum(distance) * Math.min(8, stopSpeed);
            if (velocity * goal < 0 || Math.abs(goal) < Math.abs(velocity)) {
                velocity = velocity > goal ? Math.max(goal, velocity - 2) : Math.min(goal, velocity + 2);
            } else {
                velocity = velocity > goal ? Math.max(goal, velocity - 1) : Math.min(goal, velocity + 1);
            }
            distance -= velocity;
            x += velocity * Math.sin(Math.toRadians(heading));
            y += velocity * Math.cos(Math.toRadians(heading));
            stats[i] = new MovSimStat(x, y);
        }
        return stats;
    }
}
