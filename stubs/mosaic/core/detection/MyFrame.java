/*
 * Stand-in for the frame class of an outside detection library that Maven Central does not
 * serve; written for FNTD from the way FNTD uses it (see README, "stubs/").
 */
package mosaic.core.detection;

import java.util.ArrayList;
import java.util.List;

/**
 * The particles detected in one frame.
 */
public class MyFrame {
	private final int frameNo;
	private ArrayList<Particle> particles = new ArrayList<>();

	public MyFrame(int frameNo) {
		this.frameNo = frameNo;
	}

	public void setParticles(List<Particle> particles) {
		this.particles = new ArrayList<>(particles);
		for (Particle p : this.particles)
			p.setFrame(frameNo);
	}

	public ArrayList<Particle> getParticles() {
		return particles;
	}
}
