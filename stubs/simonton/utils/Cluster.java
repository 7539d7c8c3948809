/*
 * Stand-in for the outside library class simonton.utils.Cluster, which no registry serves, written
 * from its caller WaveGun.computeAim: the points that a MyTree search found, handed out farthest
 * first. A Point holds its data (do_), its features (a) and its distance to the last query (if_).
 */
package simonton.utils;

import java.util.PriorityQueue;

public class Cluster {
    private final PriorityQueue<Point> points;

    Cluster(PriorityQueue<Point> points) {
        this.points = points;
    }

    /** How many points were found. */
    public int for_() {
        return points.size();
    }

    /** Takes out the farthest point left. */
    public Point a() {
        return points.poll();
    }

    public static class Point {
        public Object do_;
        public double[] a;
        public double if_;

        public Point(Object data, double[] features) {
            do_ = data;
            a = features;
        }
    }
}
