/*
 * Drives the robot by wave surfing against the currently targeted enemy. Each turn, move records
 * the robot's own state and feeds it to that enemy's tracker. It then scores three candidate plans
 * (keep direction at cruise speed, reverse, or stop) with estimateDanger, which simulates future
 * ticks against the tracker's waves. Finally surfWave orbits the origin of the nearest unreached
 * wave. estimateDanger calls surfWave, which writes goAngle, so it saves and restores goAngle,
 * direction and maxVelocity; move must run the estimates before its own surfWave call.
 */
package targeting;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.TeamRobot;

public class WaveSurfer extends BaseMovement {
    private double direction = 1, goAngle = 0;
    private double maxVelocity = 8, cruiseVelocity = 8, preferredDistance = 450;
    double minSafeDistance = 200, minAngle = 20;
    private double edgeFactor = 10;
    /**
     * Static, so every instance shares the values set by the most recently constructed one;
     * wallClearance is the width of the band along each wall where surfWave bends headings away.
     */
    private static double halfRobotWidth, wallClearance;
    public int binCount = 1;
    public boolean enableFlattener = true;

    EnemyInfo currentEnemy;
    WaveHistory history;
    /**
     * Maps each enemy info object to its EnemyTracker, so switching back to an enemy reuses its
     * tracker.
     */
    HashMap enemies;
    EnemyTracker currentTarget;
    String enemyName = "";

    public WaveSurfer(TeamRobot robot, Settings settings) {
        super(robot, settings);
        this.robot.setColors(Color.darkGray, Color.red.darker(), Color.orange.darker().darker().darker());
        history = new WaveHistory(this.robot, 10);
        enemies = new HashMap();
        halfRobotWidth = this.robot.getWidth()/2;
        wallClearance = 125 + halfRobotWidth;
    }

    @Override
    public void reset() {
        history.reset();
        enemyName = "";
        currentEnemy = null;
        for (EnemyTracker enemy : (Collection<EnemyTracker>) enemies.values()) {
            enemy.reset();
        }
    }

    @Override
    public void onHitByBullet(HitByBulletEvent e) {
        // Bullet events go only to the current tracker and are dropped before any enemy has been
        // targeted.
        if (currentTarget != null) {
            currentTarget.onHitByBullet(e);
        }
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent e) {
        if (currentTarget != null) {
            currentTarget.onBulletHitBullet(e);
        }
    }

    @Override
    public void move() {
        // A tracker is created lazily on first sight of an enemy and is reset on every switch,
        // including a switch back to an enemy already in the map.
        if (target.enemy != null && currentEnemy != target.enemy) {
            currentEnemy = target.enemy;
            currentTarget = (EnemyTracker)(enemies.get(currentEnemy));
            if (currentTarget == null) {
                enemies.put(currentEnemy, currentTarget = new EnemyTracker(robot, currentEnemy));
            }
            currentTarget.binCount = this.binCount;
            currentTarget.enableFlattener = this.enableFlattener;
            currentTarget.reset();
            this.enemyName = currentEnemy.name;
        }

        if (currentEnemy != null) {
            history.recordRobotState();
            currentTarget.updateHistory(history);

            // Find the safest move by predicting
            double stopDirection = Math.random() > 0.5 ? direction : -direction;
            double[][] choices = new double[][] {
                {direction, cruiseVelocity, estimateDanger(direction, cruiseVelocity)},
                {-direction, cruiseVelocity, estimateDanger(-direction, cruiseVelocity)},
                {stopDirection, 0, estimateDanger(stopDirection, 0)},
            };
            // Strict less-than keeps the earliest option on ties, so if every plan scores infinite
            // danger the robot keeps its current direction at cruise speed.
            int best = 0;
            for (int i = 1; i < choices.length; i++) if (choices[i][2] < choices[best][2]) best = i;
            double gunHeat = currentEnemy.energy - (robot.getTime() - currentEnemy.lastUpdate) * robot.getGunCoolingRate();

            this.direction = choices[best][0];
            this.maxVelocity = choices[best][1];

            // surf the nearest wave that has not reached us yet
            double targetX = currentEnemy.enemyX, targetY = currentEnemy.enemyY;
            double minDistance = Double.POSITIVE_INFINITY;
            // Picks the wave with the smallest positive distance, meaning it has not yet passed;
            // with no such wave the enemy's own position stays the orbit centre.
            for (int i = 0; i < currentTarget.waves.size(); i++) {
                Wave w = (Wave)(currentTarget.waves.get(i));
                double distance = w.distanceFrom(robot);
                if (distance > 0 && distance < minDistance && !w.broken && !w.expired) {
                    minDistance = distance;
                    targetX = w.originX;
                    targetY = w.originY;
                }
            }

            surfWave(robot.getX(), robot.getY(), robot.getHeading(), robot.getVelocity(), targetX, targetY);
        }

        Geometry.steerTo(robot, goAngle);
        // Capping speed at 3 during sharp turns matches the rule estimateDanger simulates, keeping
        // predictions and real motion aligned.
        if (Math.abs(robot.getTurnRemaining()) > 22.5) robot.setMaxVelocity(3);
        else robot.setMaxVelocity(maxVelocity);
        // The distance is renewed every turn, so the robot never reaches the end of it; only
        // direction and max velocity matter.
        robot.setAhead(100 * direction);
    }

    private void surfWave(double x, double y, double heading, double velocity, double targetX, double targetY) {
        // The orbit centre is clamped 150 units inside the field so a wave origin near a wall does
        // not drag the orbit into it.
        targetX = Math.max(150, Math.min(robot.getBattleFieldWidth() - 150, targetX));
        targetY = Math.max(150, Math.min(robot.getBattleFieldHeight() - 150, targetY));
        double angle = Geometry.absoluteBearing(x, y, targetX, targetY);
        double dist = Geometry.distance(x, y, targetX, targetY);
        double side = Geometry.normalRelativeAngle(angle - heading);

        // Of the two perpendiculars, this takes the one nearer the current heading. Example:
        // target bearing 0 and heading 45 give side -45, so goAngle becomes 90 rather than 270.
        if (side > 0) goAngle = angle - 90;
        else goAngle = angle + 90;

        // The distance correction is one degree per 10 units off preferredDistance, capped at 20.
        // A distance of 250 gives 20; 400 is within 50, so it gives 0.
        double max = Math.min(Math.abs(dist - preferredDistance) / 10, 20);
        if (velocity == 0 || Math.abs(dist - preferredDistance) < 50) max = 0;

        // Signs are chosen so the travel direction bends toward the centre when too far and away
        // from it when too close, for either driving direction.
        if (side > 0) {
            if (dist > preferredDistance) goAngle += max * direction;
            else goAngle -= max * direction;
        } else {
            if (dist > preferredDistance) goAngle -= max * direction;
            else goAngle += max * direction;
        }

        goAngle %= 360;
        if (goAngle < 0) goAngle += 360;

        // adjusted is the real direction of travel, which is flipped by 180 when driving
        // backwards; the wall rules work on this and then convert back.
        double adjusted = goAngle;
        if (direction < 0) adjusted = (goAngle + 180) % 360;
        double sideAfter = Geometry.normalRelativeAngle(angle - adjusted);

        edgeFactor = 10;
        if (y < wallClearance + halfRobotWidth) {
            edgeFactor = 4;
            // edge grows from 0 at the band's inner edge to 90 at the wall. With halfRobotWidth 18
            // (clearance 143) and y 90, edge is (143-90+18)/143*90 ≈ 45. Any heading aimed at the
            // wall is then held at least edge degrees off straight-at-the-wall, turned to the side
            // given by sideAfter.
            double edge = (wallClearance - y + halfRobotWidth) / wallClearance * 90;
            if (sideAfter > 0 && adjusted < 270 && adjusted > 90) adjusted = Math.max(180 + edge, adjusted);
            if (sideAfter < 0 && adjusted < 270 && adjusted > 90) adjusted = Math.min(180 - edge, adjusted);
        }
        if (y > robot.getBattleFieldHeight() - wallClearance - halfRobotWidth) {
            edgeFactor = 4;
            double edge = (y + halfRobotWidth - (robot.getBattleFieldHeight() - wallClearance)) / wallClearance * 90;
            if (sideAfter > 0) {
                // North wraps at 0/360, so a heading on the wrong side of north is snapped across
                // it before the edge limit is applied.
                if (adjusted > 270) adjusted = 0;
                if (adjusted < 90 || adjusted > 270) adjusted = Math.max(edge, adjusted);
            }
            if (sideAfter < 0) {
                if (adjusted < 90) adjusted = 360;
                if (adjusted < 90 || adjusted > 270) adjusted = Math.min(360 - edge, adjusted);
            }
        }
        if (x < wallClearance + halfRobotWidth) {
            edgeFactor = 4;
            double edge = (wallClearance - x + halfRobotWidth) / wallClearance * 90;
            // Left wall: only westward headings (above 180) are moved, to at least edge degrees
            // off due west (270).
            if (sideAfter > 0 && adjusted > 180) adjusted = Math.max(270 + edge, adjusted);
            if (sideAfter < 0 && adjusted > 180) adjusted = Math.min(270 - edge, adjusted);
        }
        if (x > robot.getBattleFieldWidth() - wallClearance - halfRobotWidth) {
            edgeFactor = 4;
            double edge = (x + halfRobotWidth - (robot.getBattleFieldWidth() - wallClearance)) / wallClearance * 90;
            // Right wall: only eastward headings (below 180) are moved, to at least edge degrees
            // off due east (90).
            if (sideAfter > 0 && adjusted < 180) adjusted = Math.max(90 + edge, adjusted);
            if (sideAfter < 0 && adjusted < 180) adjusted = Math.min(90 - edge, adjusted);
        }
        goAngle = adjusted;
        if (direction < 0) goAngle = (adjusted + 180) % 360;
    }

    // Predict danger of enemy bullets to us if we surf with the given direction and maximum velocity
    public double estimateDanger(double testDirection, double testMaxVelocity) {
        double danger = 0;
        double safeDist = Geometry.safeDistance(robot, currentEnemy.enemyX, currentEnemy.enemyY);
        double savedGoAngle = this.goAngle, savedDirection = this.direction, savedMaxVelocity = this.maxVelocity;
        this.direction = testDirection;
        this.maxVelocity = testMaxVelocity;

        double velocity = robot.getVelocity();
        double x = robot.getX(), y = robot.getY();
        double heading = robot.getHeading();
        double targetX = currentEnemy.enemyX, targetY = currentEnemy.enemyY;
        long time = robot.getTime();

        int size = currentTarget.waves.size();
        Wave[] sim = new Wave[size];
        for (int i = 0; i < size; i++) sim[i] = (Wave)(currentTarget.waves.get(i));
        int remaining = size;

        // Runs until every wave is resolved and at least 15 ticks have been simulated, so a plan
        // is judged even with no waves.
        for (; remaining > 0 || time - robot.getTime() < 15; time++) {
            double nearX = currentEnemy.enemyX, nearY = currentEnemy.enemyY;
            double nearest = Double.POSITIVE_INFINITY;
            for (int i = 0; i < size; i++) {
                if (sim[i] != null) {
                    double remain = sim[i].distanceAt(x, y, time);
                    // Waves more than 40 units past the robot, broken or expired are dropped
                    // without adding danger.
                    if (remain < -40 || sim[i].broken || sim[i].expired) {
                        sim[i] = null;
                        remaining--;
                    } else if (remain < 0) {
                        // fraction is negative: it is how many ticks ago the front crossed. The
                        // hit point is stepped back along the heading by that much.
                        double fraction = remain / sim[i].speed;
                        double hitX = x + fraction * velocity * Geometry.headingSin(heading);
                        double hitY = y + fraction * velocity * Geometry.headingCos(heading);
                        // Danger is scaled by power over the square of ticks until the wave
                        // reaches the real robot. A power 3 wave 20 ticks out adds weight 3/400;
                        // one within a tick adds weight 3.
                        double weight = sim[i].power / Math.pow(Math.max(sim[i].distanceFrom(robot) / sim[i].speed, 1), 2);
                        double offset = Geometry.normalRelativeAngle(Geometry.absoluteBearing(sim[i].originX, sim[i].originY, hitX, hitY) - Geometry.absoluteBearing(sim[i].originX, sim[i].originY, sim[i].fireX, sim[i].fireY));
                        // The bearing offset from the firing angle is clamped to the maximum
                        // escape angle asin(8/speed) and scaled to [-1,1] times the wave's
                        // direction before weights.weight scores it. At speed 11 that angle is
                        // about 46.7 degrees.
                        double escapeAngle = Math.toDegrees(Math.asin(8.0 / sim[i].speed));
                        double clamped = Math.min(Math.max(offset, -escapeAngle), escapeAngle);
                        danger += currentTarget.weights.weight(sim[i], clamped * sim[i].direction/escapeAngle) * weight;
                        sim[i] = null;
                        remaining--;
                    }
                    // The nearest wave still ahead becomes this tick's orbit centre, as in move.
                    if (sim[i] != null && remain < nearest && remain > 0) {
                        nearest = remain;
                        nearX = sim[i].originX;
                        nearY = sim[i].originY;
                    }
                }
            }

            surfWave(x, y, heading, velocity, nearX, nearY);

            // Calculate new velocity and position
            double maxTurn = 10 - .75 * Math.abs(velocity);
            double turn = Geometry.normalRelativeAngle(goAngle - heading);
            double vmax = Math.abs(turn) > 22.5 ? 3 : this.maxVelocity;
            double turnStep;
            if (turn < 0) turnStep = Math.max(turn, -maxTurn);
            else turnStep = Math.min(turn, maxTurn);
            heading += turnStep;
            // When the current motion opposes the tested direction the target is 0, so the robot
            // brakes before reversing. Braking is 2 per tick and speeding up 1 per tick.
            double targetVelocity = velocity * this.direction < 0 ? 0 : vmax * this.direction;
            if (velocity < 0) {
                if (velocity < targetVelocity) velocity = Math.min(velocity + 2, targetVelocity);
                else velocity = Math.max(velocity - 1, targetVelocity);
            } else {
                if (velocity > targetVelocity) velocity = Math.max(velocity - 2, targetVelocity);
                else velocity = Math.min(velocity + 1, targetVelocity);
            }

            x += Geometry.headingSin(heading) * velocity;
            // Passing within 15 units of any wall makes the plan infinitely dangerous.
            if (x < 15 || x > robot.getBattleFieldWidth() - 15) danger += Double.POSITIVE_INFINITY;
            y += Geometry.headingCos(heading) * velocity;
            if (y < 15 || y > robot.getBattleFieldHeight() - 15) danger += Double.POSITIVE_INFINITY;
            y = Math.max(20, Math.min(robot.getBattleFieldHeight() - 20, y));
        }

        // A plan that ends still moving and heading within minAngle degrees of the enemy is ruled
        // out.
        if (velocity != 0 && Math.abs(Geometry.normalRelativeAngle(Geometry.absoluteBearing(x, y, currentEnemy.enemyX, currentEnemy.enemyY) - (goAngle + (direction < 0 ? 180 : 0)))) < minAngle) danger += Double.POSITIVE_INFINITY;
        double endDistance = Geometry.distance(x, y, currentEnemy.enemyX, currentEnemy.enemyY);
        // Ending closer than both minSafeDistance and Geometry.safeDistance's value is ruled out
        // too.
        if (endDistance < minSafeDistance && endDistance < safeDist) {
            danger += Double.POSITIVE_INFINITY;
        }

        // Restoring is required because surfWave overwrote goAngle during simulation and move
        // later reads direction and maxVelocity.
        this.goAngle = savedGoAngle;
        this.direction = savedDirection;
        this.maxVelocity = savedMaxVelocity;

        return danger;
    }

    @Override
    public void updateEnemies() {
        // Every tracker in the map is updated, not only the current target's.
        for (EnemyTracker enemy : (Collection<EnemyTracker>) enemies.values()) {
            enemy.update();
        }
    }
}
