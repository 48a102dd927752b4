/*
 * Maps animation time to a damped cosine that starts at 0 and settles toward 1, with decay and
 * wobble speed set per instance.
 */
package app.animation;

import android.view.animation.Interpolator;

public class OscillatingInterpolator implements Interpolator {
	public double damping =  1.0;
	public double frequency = 10;

	public OscillatingInterpolator(double damping, double frequency) {
		this.damping = damping;
		this.frequency = frequency;
	}

	/**
	 * At time 0 the result is 0, since e^0 times cos 0 is 1; a larger damping slows the decay.
	 */
	@Override
	public float getInterpolation(float time) {
		// Damped cosine oscillation that settles at 1
		return (float) (-1 * Math.pow(Math.E, -time/ damping) * Math.cos(frequency * time) + 1);
	}
}
