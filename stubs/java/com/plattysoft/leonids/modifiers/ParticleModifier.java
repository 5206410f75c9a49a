/* Stand-in for the Leonids particle library's ParticleModifier (the real library can't be had here). */
package com.plattysoft.leonids.modifiers;

import com.plattysoft.leonids.Particle;

public interface ParticleModifier {

	/**
	 * Changes the particle for its age in milliseconds.
	 */
	void apply(Particle particle, long milliseconds);
}
