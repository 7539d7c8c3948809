/*
 * What the robot knows of one enemy, filled by the robot class on each scan: its name, energy,
 * position and the time of that scan.
 */
package targeting;

public class EnemyInfo {
    public String name;
    public double energy, enemyX, enemyY;
    public long lastUpdate;
}
