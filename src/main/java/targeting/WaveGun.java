/*
 * Turns each scan of one enemy into a logged snapshot with ten normalized features and picks
 * firing angles by replaying the enemy's logged movement from similar past situations. onScan
 * links snapshots into a doubly linked log, queues their feature points and feeds the tree, then
 * settles pending waves. Real waves add hits to a per-feature guess-factor table, and virtual
 * waves score the two candidate angles. computeAim reads the feature vector that the latest onScan
 * built, so it must run after a scan. trimLog turns that table into kernel weights and shortens
 * the log between rounds.
 */
package targeting;

import apv.MovSim;
import apv.MovSimStat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

import simonton.utils.Cluster;
import simonton.utils.MyTree;

public class WaveGun
{
	
	TeamRobot robot;
	
	String name;
	
	
	/**
	 * Gives fireWave the origin of each real wave.
	 */
	private MovSim movementSim = new MovSim();
	
	/**
	 * Sums the ticks missing between consecutive scans.
	 */
	private int lostTicks = 0;
	/**
	 * Counts computeAim calls where no neighbour gave a usable angle.
	 */
	private int missCount = 0;
	
	/**
	 * trimLog drops the oldest snapshots until at most this many remain.
	 */
	private int maxLogSize = 2400000;
	private int neighborCount = 150;
	private int maxCandidates = 100;
	private boolean useAltSide = true;
	
	private long altShots = 0;
	private long mainShots = 0;
	
	private double hitsSecond = 0.0;
	private double hitsFirst = 0.0;
	
	private double factorSecond = 1.0;
	private double factorFirst = 1.0;
	
	private double errorSecond = 0.0;
	private double errorFirst = 0.0;
	
	
	/**
	 * Holds both real waves from fireWave and virtual waves from computeAim until they pass the
	 * enemy in onScan.
	 */
	private ArrayList waves;
	
	private int neighborDepth = 10;
	private int sampleCount = 10;
	private double botWidth = 25.0;
	
	private static int featureCount = 10;
	private double[] features = new double[featureCount];
	/**
	 * The tree only receives points after they leave pointQueue.
	 */
	private MyTree tree = new MyTree(featureCount, 20, 1.0, 1000);
	private Queue pointQueue = new LinkedList();
	private int maxPoints = 20;
	
	/**
	 * Filled by trimLog with one weight per feature and passed to each neighbour search.
	 */
	private KernelWeights weights = new KernelWeights();
	
	
	private int halfBins = 10;
	/**
	 * An odd count, so guess factor 0 has its own middle bin: 2 * 10 + 1 = 21.
	 */
	private int angleBins = halfBins * 2 + 1;
	private int featureBins = 10;
	/**
	 * Indexed [feature][feature bin][angle bin] and incremented once per feature when a real wave
	 * passes.
	 */
	private int[][][] hitCounts = new int[featureCount][featureBins][angleBins];
	
	/**
	 * Ends of the snapshot log, linked through prev and next.
	 */
	public Snapshot oldest;
	public Snapshot newest;
	public int logSize = 0;
	
	public double scoreSum = 0.0;
	public double scoreDiff = 0.0;
	public double bestRate = 0.0;
	public double totalScore = 0.0;
	
	private double lastNonZeroVelocity = 1.0;
	private long lastChangeTime = 0;
	private long lastReversalTime = 0;
	private double reversalFactor = 0.0;
	private double lastVelocity;
	
	private double lastHeading;
	
	public double lateralBias = 0.0;
	
	/**
	 * Scan times are measured from this, and it is moved forward after a long gap or a new round.
	 */
	long clockStart = 0;				
	double bulletPower =  3.0;
	private long lastTick = 0;
	
	private double fieldWidth;
	private double fieldHeight;
	
	/**
	 * Relative offsets chosen by computeAim: the densest candidate overall and the densest of the
	 * first sampleCount.
	 */
	private double bestOffset = 0;
	private double altBestOffset = 0;
	
	/**
	 * Set by predictAngle and directAngle and read by computeAim right after each call.
	 */
	private double clusterRadius = 0;
	
	double halfPi = Math.PI / 2.0;
	
	/**
	 * Wall lines for an 800 by 600 field, inset by 18 on each side.
	 */
	double wallMargin = 18;
	double bottomWall = wallMargin;
	double leftWall = wallMargin;
	double topWall = 600 - wallMargin;
	double rightWall = 800 - wallMargin;
	
	public WaveGun(TeamRobot robot, String name)
	{
		
		this.robot = robot;
		this.name = name;
		
		fieldWidth = this.robot.getBattleFieldWidth();
		fieldHeight = this.robot.getBattleFieldHeight();
		
		waves = new ArrayList();
		
	}
	
	public long getLogSize()
	{
		
		return logSize;
		
	}
	
	/**
	 * Maps [-1, 1] onto 0..bins-1 with clamping; with 21 bins, -1 gives round(0.5)-1 = 0, and 1
	 * gives round(21.5)-1 = 21, clamped to 20.
	 */
	private int signedBin(double value, int bins)
	{
		
		return Math.max(0, Math.min(bins - 1, (int) Math.round(((value + 1.0) / 2.0) * bins + 0.5) - 1));
		
	}
	
	/**
	 * With 10 bins, 0.95 gives bin 9 and 1.0 gives 10, clamped to 9.
	 */
	private int floorBin(double value, int bins)
	{
		
		return Math.max(0, Math.min(bins - 1, (int) Math.floor(value * bins)));
		
	}
	
	/**
	 * Between uses, clears pending waves and unqueued points, so those points never reach the
	 * tree.
	 */
	public void trimLog()
	{
		
		
		
		waves.clear();
		pointQueue.clear();
		
		robot.out.println("Log size=" + logSize);
		
		if (logSize == 0)
		{
			
			return;
			
		}
		
		// Advances oldest instead of removing nodes, so the dropped snapshots are simply unlinked
		// from the front.
		while (logSize > maxLogSize)
		{
			
			oldest = oldest.next;
			logSize--;
			
		}
		
		oldest.prev = null;
		
		// Each weight is the reciprocal of the spread of that feature's hit table, so a smaller
		// spread gives a larger weight.
		for (int i = 0; i < featureCount; i++)
		{
			
			double weight = 1.0 / BinStats.spread(hitCounts[i]);
			weights.values[i] = weight;
			
		}
		
		
		
		
	}
	
	public void onScan(ScannedRobotEvent event)
	{
		
		long elapsed = robot.getTime() - clockStart;
		
		// A gap of 3 ticks between scans adds 2 lost ticks.
		if ((elapsed - lastTick) > 1)
		{
			
			lostTicks += elapsed - lastTick - 1;
			
		}
		
		// A time earlier than the last scan means the game clock restarted, as in a new round.
		if ((elapsed - lastTick) > 20 || (elapsed < lastTick))
		{
			
			// a pause in scanning should not produce a massive time value /
			// velocity
			clockStart = robot.getTime();
			// heading and velocity changes and reversals should also be clocked from the restart
			lastChangeTime = 0;
			lastReversalTime = 0;
			
		}
		
		long relTime = robot.getTime() - clockStart;
		
		double distance = event.getDistance();
		double velocity = event.getVelocity();
		
		// Normalized to [0, 360) before the x and y of the enemy are derived from it.
		double absBearing = (robot.getHeading() + event.getBearing()) % 360.0;
		if (absBearing < 0.0)
		{
			
			absBearing += 360.0;
			
		}
		
		double enemyX = robot.getX() + (distance * Geometry.headingSin(absBearing));
		double enemyY = robot.getY() + (distance * Geometry.headingCos(absBearing));
		long time = robot.getTime();
		
		// work out hit rates of previous waves
		Iterator iterator = waves.iterator();
		while (iterator.hasNext())
		{
			
			Wave wave = (Wave) iterator.next();
			
			// if the wave has reached/passed the bot
			if ((time - wave.startTime - 1) * wave.speed >= distance)
			{
				
				// The reach test uses the current scan distance from the robot, not the distance
				// from the wave's origin.
				double bearing = Geometry.absoluteBearing(wave.originX, wave.originY, enemyX, enemyY);
				
				if (!wave.isVirtual)
				{
					
					// work out which bin was hit
					double maxEscape = Math.toDegrees(Math.asin(8.0 / wave.speed));
					// The offset is divided by the maximum escape angle; at power 3 the speed is
					// 11 and the angle is asin(8/11) ≈ 46.7 degrees, so an offset of 23.3 degrees
					// gives 0.5.
					wave.sourceSnapshot.guessFactor = Geometry.normalRelativeAngle(bearing
							- Geometry.absoluteBearing(wave.originX, wave.originY, wave.sourceSnapshot.x, wave.sourceSnapshot.y))
							/ maxEscape;
					
					for (int i = 0; i < featureCount; i++)
					{
						
						// Each feature's bin comes from the point queued for the snapshot the wave
						// was fired from.
						int featureBin = floorBin(wave.sourceSnapshot.clusterPoint.a[i], featureBins);
						// Maps [-1, 1] onto 0..angleBins-1. With angleBins 21, an offset of 0 lands
						// in bin 10, the middle bin.
						int angleBin = signedBin(wave.sourceSnapshot.guessFactor, angleBins);
						hitCounts[i][featureBin][angleBin]++;
						
					}
					
				}
				else
				{
					
					double missA = Math.abs(Geometry.normalRelativeAngle(bearing - wave.angleA));
					double missB = Math.abs(Geometry.normalRelativeAngle(bearing - wave.angleB));
					
					// Decaying each factor by 0.99 and adding 0.01 on a hit keeps it a moving hit
					// rate.
					factorFirst *= 0.99;
					factorSecond *= 0.99;
					
					// The angle 25 units cover at the enemy's distance, about 2.9 degrees at 500.
					double hitAngle = Math.toDegrees(botWidth / distance);
					if (missA < hitAngle)
					{
						
						factorFirst += 0.01;
						hitsFirst++;
						
					}
					
					if (missB < hitAngle)
					{
						
						factorSecond += 0.01;
						hitsSecond++;
						
					}
					
					// Moving average of the absolute miss: a miss of 10 degrees after an error of
					// 5 gives 5 * 0.8 + 10 * 0.2 = 6.
					errorFirst *= 0.8;
					errorSecond *= 0.8;
					
					errorFirst += missA * 0.2;
					errorSecond += missB * 0.2;
					
				}
				
				iterator.remove();
				
			}
			
		}
		
		// A stopped enemy keeps the sign of its last movement.
		lastNonZeroVelocity = (velocity != 0.0) ? velocity : lastNonZeroVelocity;
		
		// Backing up flips the heading by 180, so the stored heading points the way the enemy
		// actually travels.
		double enemyHeading = (lastNonZeroVelocity < 0) ? (event.getHeading() + 180.0) % 360.0 : event.getHeading();
		
		Snapshot snap = new Snapshot(enemyX, enemyY, enemyHeading, relTime);
		
		if (velocity != lastVelocity)
		{
			
			lastChangeTime = relTime;
			
		}
		
		// Ticks since the velocity last changed, capped at 40 and scaled: 10 ticks gives 0.25.
		double sinceChange = Math.min(40.0, (relTime - lastChangeTime)) / 40.0;
		
		// A sign flip or a stop counts as a reversal.
		if ((velocity * lastVelocity) < 0.0 || velocity == 0.0)
		{
			
			reversalFactor = Math.min(40.0, relTime - lastReversalTime) / 40.0;
			lastReversalTime = relTime;
			
		}
		
		double lateralVel = Math.abs(velocity * Math.sin((event.getHeadingRadians() - event.getBearingRadians())
				+ robot.getHeadingRadians()))
				/ 8.0;
		
		double lateralNorm = (lateralBias + 1.0) / 2.0;
		
		// The distance is capped at 800 and divided by 800, so this feature stays within [0, 1].
		double distNorm = Math.min(800.0, (event.getDistance())) / 800.0;
		double gunHeatNorm = Math.min(1.5, robot.getGunHeat()) / 1.5;
		double velChange = (Math.min(2.0, Math.max(-1.0, Math.abs(velocity) - Math.abs(lastVelocity))) + 1.0) / 3.0;
		
		lastVelocity = velocity;
		
		// The enemy's heading relative to the line from us to it: 0 when moving straight away, 1
		// when moving straight toward us, 0.5 when perpendicular.
		double bearingNorm = Math.abs(Geometry.normalRelativeAngle(
				enemyHeading - robot.getHeading() - event.getBearing()))
				/ 180.0;
		// An angle of exactly 0 counts as side 1.
		double sideSign = (Geometry.normalRelativeAngle(enemyHeading - robot.getHeading() - event.getBearing()) < 0) ? -1
				: 1;
		snap.direction = sideSign;
		
		// Zero on the first scan after a clock restart, where relTime is 0.
		double headingChange = (relTime > 0) ? (Geometry.normalRelativeAngle(lastHeading - event.getHeading()) / 10.0) * sideSign
				: 0.0;
		
		double headingNorm = (headingChange + 1.0) / 2.0;
		
		lastHeading = event.getHeading();
		
		// calculate wall based features
		double cap = 400.0;
		
		// Ray length along the heading to the top or bottom wall, the y gap divided by headingCos;
		// exact east or west headings never reach those walls.
		double wallFwd;
		if (enemyHeading == 90.0 || enemyHeading == 270.0)
		{
			
			wallFwd = Double.POSITIVE_INFINITY;
			
		}
		else if ((enemyHeading < 90.0) || (enemyHeading > 270.0))
		{
			
			wallFwd = (fieldHeight - enemyY) / Geometry.headingCos(enemyHeading);
			
		}
		else
		{
			
			wallFwd = enemyY / Geometry.headingCos(enemyHeading - 180.0);
			
		}
		
		double wallSide;
		if (enemyHeading == 180.0 || enemyHeading == 0.0)
		{
			
			wallSide = Double.POSITIVE_INFINITY;
			
		}
		else if (enemyHeading < 180.0)
		{
			
			wallSide = (fieldWidth - enemyX) / Geometry.headingCos(enemyHeading - 90);
			
		}
		else
		{
			
			wallSide = enemyX / Geometry.headingCos((enemyHeading - 180.0) - 90);
			
		}
		
		// The nearer wall along the heading, capped at 400: a wall 100 away gives 1 - 100/400 =
		// 0.75, and none within 400 gives 0.
		double wallProxFwd = 1.0 - Math.min(Math.min(wallFwd, wallSide), cap) / cap;
		
		// The same wall test repeated for the reverse heading.
		double oppHeading = (enemyHeading + 180.0) % 360.0;
		if (oppHeading < 0.0)
		{
			
			oppHeading += 360.0;
			
		}
		
		double oppFwd;
		if (oppHeading == 90.0 || oppHeading == 270.0)
		{
			
			oppFwd = Double.POSITIVE_INFINITY;
			
		}
		else if ((oppHeading < 90.0) || (oppHeading > 270.0))
		{
			
			oppFwd = (fieldHeight - enemyY) / Geometry.headingCos(oppHeading);
			
		}
		else
		{
			
			oppFwd = enemyY / Geometry.headingCos(oppHeading - 180.0);
			
		}
		
		double oppSide;
		if (oppHeading == 180.0 || oppHeading == 0)
		{
			
			oppSide = Double.POSITIVE_INFINITY;
			
		}
		else if (oppHeading < 180.0)
		{
			
			oppSide = (fieldWidth - enemyX) / Geometry.headingCos(oppHeading - 90);
			
		}
		else
		{
			
			oppSide = enemyX / Geometry.headingCos((oppHeading - 180) - 90);
			
		}
		
		double wallProxOpp = 1.0 - Math.min(Math.min(oppFwd, oppSide), cap) / cap;
		
		double offsetSign = (Geometry.normalRelativeAngle(enemyHeading - robot.getHeading() - event.getBearing()) > 0) ? 1
				: -1;
		double perpHeading = (enemyHeading - (90.0 * offsetSign)) % 360.0;
		if (perpHeading < 0.0)
		{
			
			perpHeading += 360.0;
			
		}
		
		double perpFwd;
		if (perpHeading == 90.0 || perpHeading == 270.0)
		{
			
			perpFwd = Double.POSITIVE_INFINITY;
			
		}
		else if ((perpHeading < 90.0) || (perpHeading > 270.0))
		{
			
			perpFwd = (fieldHeight - enemyY) / Geometry.headingCos(perpHeading);
			
		}
		else
		{
			
			perpFwd = enemyY / Geometry.headingCos(perpHeading - 180.0);
			
		}
		
		double perpSide;
		if (perpHeading == 180.0 || perpHeading == 0.0)
		{
			
			perpSide = Double.POSITIVE_INFINITY;
			
		}
		else if (perpHeading < 180.0)
		{
			
			perpSide = (fieldWidth - enemyX) / Geometry.headingCos(perpHeading - 90);
			
		}
		else
		{
			
			perpSide = enemyX / Geometry.headingCos((perpHeading - 180) - 90);
			
		}
		
		double wallProxA = 1.0 - Math.min(Math.min(perpFwd, perpSide), cap) / cap;
		
		double perpHeadingB = (enemyHeading + (90.0 * offsetSign)) % 360.0;
		if (perpHeadingB < 0.0)
		{
			
			perpHeadingB += 360.0;
			
		}
		
		double perpFwdB;
		if (perpHeadingB == 90.0 || perpHeadingB == 270.0)
		{
			
			perpFwdB = Double.POSITIVE_INFINITY;
			
		}
		else if ((perpHeadingB < 90.0) || (perpHeadingB > 270.0))
		{
			
			perpFwdB = (fieldHeight - enemyY) / Geometry.headingCos(perpHeadingB);
			
		}
		else
		{
			
			perpFwdB = enemyY / Geometry.headingCos(perpHeadingB - 180.0);
			
		}
		
		double perpSideB;
		if (perpHeadingB == 180.0 || perpHeadingB == 0.0)
		{
			
			perpSideB = Double.POSITIVE_INFINITY;
			
		}
		else if (perpHeadingB < 180.0)
		{
			
			perpSideB = (fieldWidth - enemyX) / Geometry.headingCos(perpHeadingB - 90);
			
		}
		else
		{
			
			perpSideB = enemyX / Geometry.headingCos((perpHeadingB - 180) - 90);
			
		}
		
		double wallProxB = 1.0 - Math.min(Math.min(perpFwdB, perpSideB), cap) / cap;
		
		// add to snapshot linked list
		if (logSize == 0)
		{
			
			oldest = snap;
			this.newest = snap;
			
		}
		else
		{
			
			// Appends the snapshot as the new tail.
			this.newest.next = snap;
			snap.prev = this.newest;
			this.newest = snap;
			
		}
		
		logSize++;
		
		// displacement features over the 2, 4 and 8 ticks before this snapshot
		double displacement2 = 0.0;
		double displacement4 = 0.0;
		double displacement8 = 0.0;
		
		
		// Each displacement is the distance moved along the snapshot's heading, scaled to exactly
		// 2, 4 or 8 ticks and mapped into [0, 1].
		if (logSize > 1)
		{
			
			Snapshot cur = this.newest;
			
			int maxSteps = 8;
			int minGap = 2;
			int steps = 0;
			
			// The assignment in the condition also advances past skipped snapshots, and the walk
			// stops at a snapshot whose time is not below relTime, such as one from before a clock
			// restart.
			while (cur.prev != null && (cur = cur.prev).time < relTime && steps < maxSteps)
			{
				
				if ((relTime - cur.time) < minGap)
				{
					
					continue;
					
				}
				
				if (minGap == 2)
				{
					
					double dist = Math.sqrt(square(cur.x - snap.x) + square(cur.y - snap.y));
					// The compass bearing of the travel minus the heading, so its cosine gives the
					// share of the move made along the heading.
					double angle = (Math.PI / 2.0) - Math.atan2(snap.y - cur.y, snap.x - cur.x) - Math.toRadians(snap.heading);
					// Clamped to [-3, 16] and mapped: 16 units forward over 2 ticks gives
					// (16+3)/19 = 1.0.
					displacement2 = (Math.min(16.0,
							Math.max(-3.0, (dist * (((double) minGap / (relTime - cur.time)) * Math.cos(angle))))) + 3.0)
							/ 19.0;
					// Setting steps to 8 after the last span makes the loop condition fail.
					steps = 2;
					minGap = 4;
					
				}
				else if (minGap == 4)
				{
					
					double dist = Math.sqrt(square(cur.x - snap.x) + square(cur.y - snap.y));
					double angle = (Math.PI / 2.0) - Math.atan2(snap.y - cur.y, snap.x - cur.x) - Math.toRadians(snap.heading);
					displacement4 = (Math.min(32.0,
							Math.max(-10.0, (dist * (((double) minGap / (relTime - cur.time)) * Math.cos(angle))))) + 10.0)
							/ 42.0;
					steps = 4;
					minGap = 8;
					
				}
				else if (minGap == 8)
				{
					
					double dist = Math.sqrt(square(cur.x - snap.x) + square(cur.y - snap.y));
					double angle = (Math.PI / 2.0) - Math.atan2(snap.y - cur.y, snap.x - cur.x) - Math.toRadians(snap.heading);
					displacement8 = (Math.min(64.0, Math.max(-36.0,
							(dist * (((double) minGap / (relTime - cur.time)) * Math.cos(angle)))))
							+ 36.0)
							/ 100.0;
					steps = 8;
					minGap = 0;
					
				}
				
			}
			
		}
		
		int i = 0;
		
		features[i++] = distNorm;
		features[i++] = bearingNorm;
		features[i++] = Math.abs(velocity) / 8.0;
		features[i++] = displacement2;
		features[i++] = displacement4;
		features[i++] = displacement8;
		features[i++] = wallProxFwd;
		features[i++] = wallProxOpp;
		features[i++] = sinceChange;
		features[i++] = (sideSign + 1) / 2.0;
		
		// queue the point; it reaches the cluster tree once the queue is full
		Cluster.Point point = new Cluster.Point(snap, features.clone());
		
		pointQueue.add(point);
		snap.clusterPoint = point;
		
		
		
			
			// Points wait here until more than 20 are queued, so each point added to the tree has
			// at least 20 later snapshots logged after it.
			while(pointQueue.size() > maxPoints)
			{
				
				tree.a((Cluster.Point) pointQueue.poll());
				
			}
			
			
		
		
		// Kept in relative time so the next scan can measure the gap.
		lastTick = relTime;
		
	}
	
	/*
	 * Adds a real wave fired from the position predicted by the movement
	 * simulator, linked to the newest snapshot.
	 * 
	 */
	public void fireWave()
	{
		
		// create a new attack wave for the new shot
		MovSimStat[] stats = movementSim.a(1, robot);
		double originX = stats[0].a;
		double originY = stats[0].int_;
		Wave wave = new Wave(robot.getTime(), bulletPower, originX, originY, 0.0, 0.0);
		// The constructor marks every wave virtual, so this must follow it; when this wave passes,
		// onScan stores a guess factor and updates hitCounts.
		wave.isVirtual = false;
		wave.sourceSnapshot = this.newest;
		waves.add(wave);
		
		
		
	}
	
	/***************************************************************************
	 * 
	 * Angle prediction methods
	 * 
	 * 
	 */
	public double computeAim(double targetX, double targetY)
	{
		
		// 10000 is the no-angle value, also returned when no neighbour replays into the field.
		if (newest == null)
		{
			
			return 10000.0;
			
		}
		
		// targetX and targetY are the firing point; the bearing runs from there to the newest
		// snapshot.
		double bearing = Geometry.absoluteBearing(targetX, targetY, newest.x, newest.y);
		double[] query = features.clone();
		// Uses the features of the newest scan as the query.
		Cluster cluster = tree.a(query, neighborCount, weights);
		int count = cluster.for_();
		
		Snapshot[] snapshot = new Snapshot[count];
		double[] dists = new double[count];
		// Filled from the last index down.
		for (int i = count - 1; i >= 0; i--)
		{
			
			Cluster.Point point = cluster.a();
			dists[i] = point.if_;
			snapshot[i] = (Snapshot) point.do_;
			
		}
		
		// Each row holds a relative offset, its radius, its accumulated weight and its own weight
		// of 1.
		double[][] cands = new double[count][4];
		for (int i = 0; i < count; i++)
			cands[i][0] = 1000.0;
		
		int found = 0;
		// head-on, as on a new gun, until this call reaches sampleCount candidates
		altBestOffset = 0.0;
		double maxWeight = 0;
		int maxIdx = 0;
		
		// Stops after maxCandidates usable angles even if more neighbours remain.
		for (int i = 0; i < count && found < maxCandidates; i++)
		{
			
			double angle = predictAngle(snapshot[i], targetX, targetY, false);
			if (angle < 1000.0)
			{
				
				double rel = Geometry.normalRelativeAngle(angle - bearing);
				cands[found][0] = rel;
				cands[found][1] = clusterRadius;
				cands[found][2] = 1.0;
				cands[found][3] = 1.0;
				
				// clusterRadius still holds the value predictAngle set for this candidate.
				for (int j = 0; j < found; j++)
				{
					
					if (cands[j][0] < 1000)
					{
						
						// Offsets at 5, 6 and 20 degrees with radius 3: the second adds to the
						// first, giving both weight 2; the first stays best because a tie does not
						// replace it.
						if (Math.abs(cands[j][0] - cands[found][0]) < clusterRadius)
						{
							
							cands[j][2] += cands[found][3];
							if (cands[j][2] > maxWeight)
							{
								
								maxWeight = cands[j][2];
								maxIdx = j;
								
							}
							
						}
						
						// The new candidate gains weight from earlier ones inside their own
						// radius.
						if (Math.abs(cands[found][0] - cands[j][0]) < cands[j][1])
						{
							
							cands[found][2] += cands[j][3];
							if (cands[found][2] > maxWeight)
							{
								
								maxWeight = cands[found][2];
								maxIdx = found;
								
							}
							
						}
						
					}
					
				}
				
				found++;
				// Only the first ten candidates decide the alternative offset.
				if (found == sampleCount)
				{
					
					double maxW = 0.0;
					int maxI = 0;
					
					for (int j = 0; j < sampleCount; j++)
					{
						
						if (cands[j][2] > maxW)
						{
							
							maxW = cands[j][2];
							maxI = j;
							
						}
						
					}
					
					altBestOffset = cands[maxI][0];
					
				}
				
			}
			
		}
		
		if (found == 0)
		{
			
			missCount++;
			return 10000.0;
			
		}
		
		bestOffset = cands[maxIdx][0];
		
		// Switches to the alternative once its virtual hits exceed the main one's.
		boolean alt = useAltSide && hitsSecond > hitsFirst;
		if (alt)
		{
			
			altShots++;
			
		}
		else
		{
			
			mainShots++;
			
		}
		
		// Records a virtual wave only when the gun can fire on the next tick.
		if (robot.getGunHeat() <= robot.getGunCoolingRate())
		{
			
			// angleA carries the main choice and angleB the alternative, which onScan scores
			// separately.
			Wave wave = new Wave(robot.getTime(), bulletPower, targetX, targetY, bearing + bestOffset, bearing + altBestOffset);
			waves.add(wave);
			
			
			wave.sourceSnapshot = newest;
			newest.hasFired = true;
			
		}
		
		// Absolute bearing, not reduced to [0, 360).
		return bearing + (alt ? altBestOffset : bestOffset);
		
	}
	
	/*
	 * Replays the movement logged after a snapshot from the current situation
	 * and returns the firing angle it leads to, or infinity if the replay runs
	 * out of snapshots or ends outside the field.
	 */
	private double predictAngle(Snapshot snap, double targetX, double targetY, boolean reversed)
	{
		
		// Reset first, so a rejected replay leaves radius 0.
		clusterRadius = 0.0;
		Snapshot cur = snap;
		double speed = 20.0 - 3.0 * bulletPower;
		double dist = Geometry.distance(newest.x, newest.y, targetX, targetY);
		double bearing = Geometry.absoluteBearing(newest.x, newest.y, targetX, targetY);
		// Axis for mirroring when reversed is set.
		double bearingBack = bearing + 180;
		double headingDiff = snap.heading - newest.heading;
		
		if (reversed)
		{
			
			headingDiff += 180.0;
			
		}
		
		// Places a virtual shooter near the old snapshot at the current distance and angle,
		// rotated by the heading difference between then and now.
		double ax = snap.x + (dist * Geometry.headingSin(bearing + headingDiff));
		double ay = snap.y + (dist * Geometry.headingCos(bearing + headingDiff));
		
		// The wave radius, grown by one bullet step per logged snapshot.
		double ticks = speed;
		double distSq;
		do
		{
			
			cur = cur.next;
			
			if (cur == null)
			{
				
				return Double.POSITIVE_INFINITY;
				
			}
			
			// A time earlier than the start means the log crossed a clock restart.
			if (cur.time < snap.time)
			{
				
				return Double.POSITIVE_INFINITY;
				
			}
			
			ticks += speed;
			distSq = Geometry.distanceSquared(ax, ay, cur.x, cur.y);
			
		}
		while (square(ticks) < distSq);
		
		dist = Math.sqrt(distSq);
		// Rotates the bearing back into the current frame.
		double aimBearing = Geometry.absoluteBearing(ax, ay, cur.x, cur.y) - headingDiff;
		if (reversed)
		{
			
			aimBearing = (2.0 * bearingBack) - aimBearing;
			
		}
		
		// The predicted enemy position projected from the real firing point must lie at least
		// wallMargin inside the field.
		double ix = targetX + (dist * Geometry.headingSin(aimBearing));
		double iy = targetY + (dist * Geometry.headingCos(aimBearing));
		if (ix < wallMargin || ix > (fieldWidth - wallMargin) || iy < wallMargin || iy > (fieldHeight - wallMargin))
		{
			
			return Double.POSITIVE_INFINITY;
			
		}
		
		// 25 units at a distance of 500 give 25/500 rad ≈ 2.86 degrees.
		clusterRadius = Math.toDegrees(botWidth / dist);
		
		// Java's remainder keeps the sign, so the result can be negative; computeAim normalizes it
		// relative to the bearing.
		return aimBearing % 360;
		
	}
	
	/**
	 * Firing angle taken from the guess factor stored in a snapshot, or
	 * 10000 if the snapshot has none.
	 * 
	 */
	private double directAngle(Snapshot snap, double targetX, double targetY)
	{
		
		// Snapshots start with guess factor 404 until a real wave sets one.
		if (snap.guessFactor > 400.0)
		{
			
			return 10000.0;
			
		}
		
		clusterRadius = 0.0;
		
		double speed = 20.0 - 3.0 * bulletPower;
		double dist = Geometry.distance(newest.x, newest.y, targetX, targetY);
		// Turns the stored guess factor back into an angle from the current escape angle and the
		// newest direction sign.
		double angle = Geometry.absoluteBearing(newest.x, newest.y, targetX, targetY) + 180.0 + Math.toDegrees(Math.asin(8.0
				/ speed))
				* snap.guessFactor * newest.direction;
		
		clusterRadius = Math.toDegrees(botWidth / dist);
		
		return angle % 360.0;
		
	}
	
	/**************************************************************************
	 * 
	 * Paints the two aim lines of every pending wave
	 */
	public void paint(Graphics2D g2)
	{
		
		g2.setColor(Color.RED);
		
		for (Wave wave : (ArrayList<Wave>) waves)
		{
			
			// The same radius onScan tests for a wave passing the enemy.
			double travelled = (robot.getTime() - wave.startTime - 1) * wave.speed;
			g2.setColor(Color.RED);
			g2.drawLine((int) wave.originX, (int) wave.originY,
					(int) (wave.originX + Geometry.headingSin(wave.angleA) * travelled),
					(int) (wave.originY + Geometry.headingCos(wave.angleA) * travelled));
			g2.setColor(Color.RED.darker().darker());
			g2.drawLine((int) wave.originX, (int) wave.originY,
					(int) (wave.originX + Geometry.headingSin(wave.angleB) * travelled),
					(int) (wave.originY + Geometry.headingCos(wave.angleB) * travelled));
			
		}
		
	}
	
	/**
	 * Shannon entropy in bits of the list taken as proportions of its sum; [1, 1] gives 1 bit.
	 */
	public static final double entropy(double[] list)
	{
		
		double sum = 0.0;
		for (int i = 0; i < list.length; i++)
		{
			
			sum += list[i];
			
		}
		
		double entropy = 0.0;
		for (int i = 0; i < list.length; i++)
		{
			
			// Zero entries add nothing, which avoids log(0).
			if (list[i] != 0.0)
			{
				
				double probability = list[i] / sum;
				entropy += (-probability * Math.log(probability)) / Math.log(2.0);
				
			}
			
		} //end for
		return entropy;
		
	}
	
	public static final double log2(int number)
	{
		
		return Math.log(number) / Math.log(2.0);
		
	}
	
	/**
	 * Smallest wall angle over the four walls of the field.
	 * 
	 */
	double minWallAngle(double reach, double baseAngle, int dir)
	{
		
		// The walls are measured from the robot's own position.
		return Math.min(Math.min(Math.min(wallAngle(topWall - robot.getY(), reach, baseAngle - halfPi, dir),
				wallAngle(rightWall - robot.getX(), reach, baseAngle + Math.PI, dir)),
				wallAngle(robot.getY() - bottomWall, reach, baseAngle + halfPi, dir)),
				wallAngle(robot.getX() - leftWall, reach, baseAngle, dir));
		
	}
	
	/**
	 * Angle at which the given reach touches a wall at the given distance,
	 * wrapped to [0, 2 PI); infinity if the wall is out of reach.
	 */
	double wallAngle(double wallDist, double reach, double baseAngle, int dir)
	{
		
		if (reach <= wallDist)
		{
			
			return Double.POSITIVE_INFINITY;
			
		}
		
		// With wallDist 50, reach 100, dir 1 and base 0: acos(-0.5) + π/2 ≈ 3.665 rad.
		double wallAngle = dir * ((Math.acos((-dir * wallDist) / reach) + (dir * halfPi)) - baseAngle);
		
		return normalizeAngle(wallAngle);
		
	}
	
	/**
	 * -1 becomes -1 + 2π ≈ 5.283.
	 */
	private static final double normalizeAngle(double angle)
	{ // wrap angle
		
		while (angle < 0.0)
		{
			
			angle += Math.PI * 2.0;
			
		}
		
		return angle % (Math.PI * 2.0);
		
	}
	
	/**
	 * Divides by the largest possible entropy for that length, so uniform lists give 1.
	 */
	public static final double normalizedEntropy(double[] values)
	{
		
		return entropy(values) / log2(values.length);
		
	}
	
	private static final double square(double value)
	{
		
		return value * value;
		
	}
	
	/**
	 * One logged scan in the doubly linked log.
	 */
	private final class Snapshot
	{
		
		public double x = 0.0;
		public double y = 0.0;
		public double heading = 0.0;
		public double direction = 0.0;
		/**
		 * 404 marks a snapshot not yet tied to a passed real wave.
		 */
		public double guessFactor = 404;
		public long time = 0;
		/**
		 * Set when computeAim records a virtual wave from this snapshot.
		 */
		public boolean hasFired = false;
		public Snapshot prev;
		public Snapshot next;
		public Cluster.Point clusterPoint;
		
		
		
		public Snapshot(double x, double y, double heading, long relTime)
		{
			
			this.x = x;
			this.y = y;
			this.heading = heading;
			time = relTime;
			
		}
		
	}
	
	/**
	 * A bullet circle that grows from its origin at a fixed speed.
	 */
	private final class Wave
	{
		
		public long startTime;
		public double power;
		public double speed;
		public double originX;
		public double originY;
		public double angleA;
		public double angleB;
		public Snapshot sourceSnapshot;
		public boolean isVirtual;
		
		public Wave(	long startTime,
									double power,
									double originX,
									double originY,
									double angleA,
									double angleB)
		{
			
			isVirtual = true;
			this.power = power;
			// Power 3 gives 11 units per tick and power 1 gives 17.
			speed = 20.0 - 3.0 * this.power;
			this.startTime = startTime;
			this.originX = originX;
			this.originY = originY;
			this.angleA = angleA;
			this.angleB = angleB;
			
		}
		
	}
	
}
