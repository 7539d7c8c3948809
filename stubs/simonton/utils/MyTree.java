/*
 * Stand-in for the outside library class simonton.utils.MyTree, which no registry serves, written
 * from its caller WaveGun: it holds points and finds the ones nearest a query, by a plain scan and
 * a Euclidean distance in which each feature's difference is scaled by its weight. The tree tuning
 * the real class takes in its constructor does not apply to a scan.
 */
package simonton.utils;

import java.util.ArrayList;
import java.util.PriorityQueue;

public class MyTree {
    /** Each feature's weight in the search's distance. */
    public interface Weights {
        double weight(int feature);
    }

    private final int dimensions;
    private final ArrayList<Cluster.Point> points = new ArrayList<>();

    public MyTree(int dimensions, int tuning1, double tuning2, int tuning3) {
        this.dimensions = dimensions;
    }

    public void a(Cluster.Point point) {
        points.add(point);
    }

    /** The count nearest points to the query, or all of them when it holds fewer. */
    public Cluster a(double[] query, int count, Weights weights) {
        PriorityQueue<Cluster.Point> nearest = new PriorityQueue<>((p, q) -> Double.compare(q.if_, p.if_));
        for (Cluster.Point point : points) {
            double sum = 0;
            for (int i = 0; i < dimensions; i++) {
                double difference = (query[i] - point.a[i]) * weights.weight(i);
                sum += difference * difference;
            }
            point.if_ = Math.sqrt(sum);
            nearest.add(point);
            if (nearest.size() > count) nearest.poll();
        }
        return new Cluster(nearest);
    }
}
