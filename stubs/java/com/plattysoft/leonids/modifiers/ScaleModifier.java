/* Stand-in for the Leonids particle library's ScaleModifier (the real library can't be had here): scales linearly over a span of the particle's life. */
package com.plattysoft.leonids.modifiers;

import com.plattysoft.leonids.Particle;

public class ScaleModifier implements ParticleModifier {

	private final float initialValue;
	private final float finalValue;
	private final long startMilis;
	private final long endMilis;

	public ScaleModifier(float initialValue, float finalValue, long startMilis, long endMilis) {
		this.initialValue = initialValue;
		this.finalValue = finalValue;
		this.startMilis = startMilis;
		this.endMilis = endMilis;
	}

	public void apply(Particle particle, long milliseconds) {
		if (milliseconds <= startMilis) {
			particle.mScale = initialValue;
		} else if (milliseconds >= endMilis) {
			particle.mScale = finalValue;
		} else {
			float fraction = (float) (milliseconds - startMilis) / (endMilis - startMilis);
			particle.mScale = initialValue + (finalValue - initialValue) * fraction;
		}
	}
}
