package targeting;

import java.util.Arrays;

import simonton.utils.MyTree;

/*
 * The weight of each of WaveGun's ten features in the neighbour search's distance; all 1 until
 * WaveGun.trimLog sets them from the hit histograms.
 */
public class KernelWeights implements MyTree.Weights
{
	
	double[] values = new double[10];
	
	public KernelWeights()
	{
		
		Arrays.fill(values, 1.0);
		
	}
	
	public double weight(int feature)
	{
		
		return values[feature];
		
	}
	
}
