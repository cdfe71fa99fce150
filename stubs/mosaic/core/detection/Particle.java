/*
 * Stand-in for the particle class of an outside detection library that Maven Central does not
 * serve; written for FNTD from the way FNTD uses it (see README, "stubs/").
 */
package mosaic.core.detection;

import java.io.Serializable;

/**
 * A detected spot: position (pixels), link vector to the previous spot, intensity moments and the
 * score that discriminates spots from non-particles.
 */
public class Particle implements Serializable {
	public float iX, iY, iZ;
	public float lx, ly, lz;
	public float m0, m1, m2, m3, m4;
	public float nonParticleDiscriminationScore;
	private int frame;

	public Particle() {
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}
}
