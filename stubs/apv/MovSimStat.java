/*
 * Stand-in for the outside library class apv.MovSimStat, which no registry serves: one predicted
 * state of the robot, written from its caller WaveGun.fireWave. a is x, int_ is y.
 */
package apv;

public class MovSimStat {
    public double a, int_;

    MovSimStat(double x, double y) {
        a = x;
        int_ = y;
    }
}
