/*
 * Smooths three-axis samples with exponential smoothing, deriving alpha from the measured sample
 * rate and timeConstant; reset restarts the rate measurement but keeps the last output.
 */
package com.calvilor.filter;

/**
 * This is a low pass filter to smooth the sensor inputs
 *
 */
public class LowPassFilterSmoothing 
{
	private float timeConstant = 0.18f;
	private float alpha = 0.9f;
	private float dt = 0;
	private long timestamp = System.nanoTime();
	private long startTime = 0;
	private int count = 0;
	private float[] output = new float[]{0,0,0};
	private float[] input = new float[]{0,0,0};
	
	public float[] addSamples(float[] values)
	{
		if (startTime==0)
			startTime = System.nanoTime();
		
		timestamp = System.nanoTime();
		System.arraycopy(values, 0, input, 0, values.length);
		// hz is the number of earlier samples divided by the seconds since the first call.
		// Example: 50 samples after 1 s gives hz 50, dt 0.02, alpha 0.18/0.20 = 0.9.
		float hz = count++ / ((timestamp - startTime) / 1000000000.0f);
	    dt = 1 / hz;
	    alpha = timeConstant / (timeConstant + dt);
	    
	    // The first five calls return the output unchanged, skipping the unstable early rate
	    // estimates.
	    if (count>5)
	    {
			output[0] = alpha * output[0] + (1 - alpha) * input[0];
			output[1] = alpha * output[1] + (1 - alpha) * input[1];
		    output[2] = alpha * output[2] + (1 - alpha) * input[2];
	    }
	    
	    float[] newValues = new float[3];
	    System.arraycopy(output, 0, newValues, 0, output.length);
	    return newValues;
	}
	
	public void setTimeConstant(float timeConstant)
	{
		this.timeConstant = timeConstant;
	}
	
	public void reset()
	{
		startTime=0;
		timestamp=0;
		count=0;
		dt=0;
		alpha=0;
	}
}
