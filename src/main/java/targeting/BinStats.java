package targeting;

/*
 * Statistics over WaveGun's hit histograms.
 */
public class BinStats
{
	
	/**
	 * How widely one feature's hits fall across the angle bins: the normalized entropy of each
	 * feature bin's angle bins, averaged by its hits. One more hit of entropy 1 is counted in, so
	 * that an empty histogram spreads 1 and no histogram spreads 0.
	 */
	public static double spread(int[][] histogram)
	{
		
		double sum = 1.0;
		double hits = 1.0;
		for (int i = 0; i < histogram.length; i++)
		{
			
			double[] counts = new double[histogram[i].length];
			double total = 0.0;
			for (int j = 0; j < counts.length; j++)
			{
				
				counts[j] = histogram[i][j];
				total += counts[j];
				
			}
			
			sum += total * WaveGun.normalizedEntropy(counts);
			hits += total;
			
		}
		
		return sum / hits;
		
	}
	
}
