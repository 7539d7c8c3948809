/*
 * The robot that Robocode loads. Each round it drives a new WaveSurfer; its WaveGuns, one per
 * enemy name, live for the whole battle and are handed each new round's robot. The radar stays
 * on the enemy so that it is scanned every turn.
 */
package targeting;

import java.awt.Graphics2D;
import java.util.Collection;
import java.util.HashMap;

import robocode.BulletHitBulletEvent;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public class WaveBot extends TeamRobot {
    static HashMap guns = new HashMap();
    HashMap enemies = new HashMap();
    BaseMovement movement;
    WaveGun gun;

    @Override
    public void run() {
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        movement = new WaveSurfer(this, new Settings());
        movement.reset();
        // At a round's start the map holds only guns of earlier rounds: none in the first.
        for (WaveGun kept : (Collection<WaveGun>) guns.values()) {
            kept.robot = this;
            kept.trimLog();
        }
        while (true) {
            // The scans hold the radar on the enemy; it sweeps again only when it has lost it.
            if (getRadarTurnRemaining() == 0) setTurnRadarRight(Double.POSITIVE_INFINITY);
            movement.updateEnemies();
            movement.move();
            execute();
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        if (isTeammate(e.getName())) return;
        EnemyInfo enemy = (EnemyInfo)(enemies.get(e.getName()));
        if (enemy == null) {
            enemies.put(e.getName(), enemy = new EnemyInfo());
            enemy.name = e.getName();
        }
        double bearing = getHeading() + e.getBearing();
        enemy.energy = e.getEnergy();
        enemy.enemyX = getX() + e.getDistance() * Geometry.headingSin(bearing);
        enemy.enemyY = getY() + e.getDistance() * Geometry.headingCos(bearing);
        enemy.lastUpdate = getTime();
        movement.target.enemy = enemy;
        setTurnRadarRight(2 * Geometry.normalRelativeAngle(bearing - getRadarHeading()));

        gun = (WaveGun)(guns.get(e.getName()));
        if (gun == null) guns.put(e.getName(), gun = new WaveGun(this, e.getName()));
        gun.onScan(e);
        if (getGunHeat() == 0 && getGunTurnRemaining() == 0 && setFireBullet(gun.bulletPower) != null) gun.fireWave();
        double aim = gun.computeAim(getX(), getY());
        if (aim != 10000) setTurnGunRight(Geometry.normalRelativeAngle(aim - getGunHeading()));
    }

    @Override
    public void onHitByBullet(HitByBulletEvent e) {
        movement.onHitByBullet(e);
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent e) {
        movement.onBulletHitBullet(e);
    }

    @Override
    public void onPaint(Graphics2D g) {
        if (gun != null) gun.paint(g);
    }
}
