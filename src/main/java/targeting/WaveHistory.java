/*
 * Keeps a fixed-capacity sliding window of the robot's own recent states, oldest at index 0 and
 * newest at size-1. When it is full, each new record shifts everything left and drops the oldest.
 * Besides position, heading and velocity, it derives per-tick change in speed, the last nonzero
 * velocity as a direction, and ticks since the last reversal or stop. The *Ago getters count back
 * from the newest entry.
 */
package targeting;

import robocode.TeamRobot;

// Keep track of recent movement snapshots
public class WaveHistory
{
    TeamRobot robot;
    int capacity;
    private int size;
    private Snapshot[] entries;
    private long lastTime;
    public double lastVelocity;
    public long lastReverseTime = 0;

    public WaveHistory(TeamRobot robot, int capacity) {
        this.robot = robot;
        this.capacity = capacity;
        entries = new Snapshot[this.capacity];
        size = 0;
        // Starting 100 ticks back keeps the first record from computing acceleration against an
        // entry that does not exist.
        lastTime = -100;
    }

    public void reset() {
        size = 0;
        lastTime = -100;
        // Reset treats the previous motion as forward.
        lastVelocity = 1;
    }

    public void recordRobotState() {
        if (size == capacity) {
            for (int i = 1; i < capacity; i++) entries[i-1] = entries[i];
            size--;
        }
        long elapsed = robot.getTime() - lastTime;
        double acceleration = 0;
        // Acceleration is taken only across consecutive ticks, as the change in speed magnitude:
        // going from 6 to -8 gives 2.
        if (elapsed == 1) acceleration = (Math.abs(robot.getVelocity()) - Math.abs(entries[size-1].velocity)) / elapsed;
        // A sign flip against the last nonzero velocity, or a stop, stamps the reversal time.
        // Going from 8 to -1 counts as a flip.
        if (robot.getVelocity() * lastVelocity < 0 || robot.getVelocity() == 0) lastReverseTime = robot.getTime();
        if (robot.getVelocity() != 0) lastVelocity = robot.getVelocity();
        entries[size] = new Snapshot(robot, lastVelocity, acceleration);
        // timeSinceReverse is 0 on the tick a reversal is stamped.
        entries[size].timeSinceReverse = robot.getTime() - lastReverseTime;
        size++;
        lastTime = robot.getTime();
    }

    /**
     * Like recordRobotState but with supplied values. It neither updates lastReverseTime nor sets
     * timeSinceReverse, which therefore stays 0.
     */
    public void recordState(double x, double y, double heading, double velocity) {
        if (size == capacity) {
            for (int i = 1; i < capacity; i++) entries[i-1] = entries[i];
            size--;
        }
        double acceleration = 0;
        long elapsed = robot.getTime() - lastTime;
        if (elapsed == 1) acceleration = (Math.abs(velocity) - Math.abs(entries[size-1].velocity)) / elapsed;
        if (velocity != 0) lastVelocity = velocity;
        entries[size] = new Snapshot(x, y, heading, velocity, lastVelocity, acceleration);
        size++;
        lastTime = robot.getTime();
    }

    public double getXAgo(long ago) {
        // ago 0 is the newest entry. With size 10, ago 9 is the oldest, and anything beyond
        // returns 0.
        int index = (int)(size-1-ago);
        if (index < 0) return 0;
        return entries[index].posX;
    }

    public double getYAgo(long ago) {
        int index = (int)(size-1-ago);
        if (index < 0) return 0;
        return entries[index].posY;
    }

    public double getHeadingAgo(long ago) {
        int index = (int)(size-1-ago);
        if (index < 0) return 0;
        return entries[index].heading;
    }

    public double getVelocityAgo(long ago) {
        int index = (int)(size-1-ago);
        if (index < 0) return 0;
        return entries[index].velocity;
    }

    public double getDirectionAgo(long ago) {
        int index = (int)(size-1-ago);
        if (index < 0) return 0;
        return entries[index].direction;
    }

    public double getAccelerationAgo(long ago) {
        int index = (int)(size-1-ago);
        if (index < 0) return 0;
        return entries[index].acceleration;
    }

    public double getTimeSinceReverse(long ago) {
        int index = (int)(size-1-ago);
        if (index < 0) return 0;
        return entries[index].timeSinceReverse;
    }

    public void printHistory() {
        robot.out.println("--- " + size + " ---");
        for (int i = 0; i < size; i++) robot.out.println(entries[i].posX + ", " + entries[i].posY + ": " + entries[i].velocity + ", " + entries[i].acceleration);
    }

    class Snapshot
    {
        /**
         * direction holds the last nonzero velocity, with its sign and size, rather than a unit
         * value.
         */
        double posX, posY, heading, velocity, direction, acceleration, timeSinceReverse;

        public Snapshot(TeamRobot robot, double direction, double acceleration) {
            posX = robot.getX();
            posY = robot.getY();
            heading = robot.getHeading();
            velocity = robot.getVelocity();
            this.acceleration = acceleration;
            this.direction = direction;
        }

        public Snapshot(double posX, double posY, double heading, double velocity, double direction, double acceleration) {
            this.posX = posX;
            this.posY = posY;
            this.heading = heading;
            this.velocity = velocity;
            this.acceleration = acceleration;
            this.direction = direction;
        }
    }
}
