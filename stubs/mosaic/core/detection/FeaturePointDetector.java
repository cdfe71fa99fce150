/*
 * Stand-in for the feature point detector of an outside detection library that Maven Central does
 * not serve; a small detector of its own, written for FNTD from the way FNTD uses it (see README,
 * "stubs/").
 */
package mosaic.core.detection;

import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds bright spots in one slice: the intensities are normalised with the global minimum and
 * maximum; local maxima within the radius that lie above the threshold (the upper percentile of
 * the intensities, or an absolute intensity) are refined to the intensity centroid of their
 * neighbourhood, which gives the moments m0 (sum) to m4; spots whose contrast against the rim of
 * the neighbourhood, in units of the global range (the non-particle score), lies below the cut-off
 * are dropped.
 */
public class FeaturePointDetector {
	private final float globalMax, globalMin;
	private float cut, percentile, absIntensityThreshold;
	private int radius;
	private boolean absolute;

	public FeaturePointDetector(float globalMax, float globalMin) {
		this.globalMax = globalMax;
		this.globalMin = globalMin;
	}

	/**
	 * @param cut                   cut-off of the non-particle score (0..1)
	 * @param percentile            share of the brightest pixels above the threshold (0..1)
	 * @param radius                radius of the neighbourhood in pixels
	 * @param absIntensityThreshold intensity threshold, used if absolute is set
	 * @param absolute              whether to use the absolute threshold instead of the percentile
	 */
	public void setDetectionParameters(float cut, float percentile, int radius, float absIntensityThreshold, boolean absolute) {
		this.cut = cut;
		this.percentile = percentile;
		this.radius = radius;
		this.absIntensityThreshold = absIntensityThreshold;
		this.absolute = absolute;
	}

	/**
	 * @param stack a stack whose first slice is searched
	 * @return the spots found
	 */
	public ArrayList<Particle> featurePointDetection(ImageStack stack) {
		FloatProcessor fp = stack.getProcessor(1).convertToFloatProcessor();
		int w = fp.getWidth(), h = fp.getHeight();
		float[] pixels = (float[]) fp.getPixels();
		float range = globalMax > globalMin ? globalMax - globalMin : 1f;
		float[] norm = new float[pixels.length];
		for (int i = 0; i < pixels.length; i++)
			norm[i] = (pixels[i] - globalMin) / range;

		float threshold;
		if (absolute) {
			threshold = (absIntensityThreshold - globalMin) / range;
		} else {
			float[] sorted = norm.clone();
			Arrays.sort(sorted);
			int index = (int) Math.floor((1.0 - percentile) * sorted.length);
			threshold = sorted[Math.max(0, Math.min(sorted.length - 1, index))];
		}

		ArrayList<Particle> particles = new ArrayList<>();
		int r2 = radius * radius;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float v = norm[y * w + x];
				if (v < threshold || !isLocalMaximum(norm, w, h, x, y, r2))
					continue;
				Particle p = refine(norm, w, h, x, y, r2);
				if (p != null && p.nonParticleDiscriminationScore >= cut)
					particles.add(p);
			}
		}
		return particles;
	}

	// the maximum of its neighbourhood; of equal pixels only the first in raster order counts
	private boolean isLocalMaximum(float[] norm, int w, int h, int x, int y, int r2) {
		float v = norm[y * w + x];
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				int xx = x + dx, yy = y + dy;
				if ((dx == 0 && dy == 0) || dx * dx + dy * dy > r2 || xx < 0 || yy < 0 || xx >= w || yy >= h)
					continue;
				float n = norm[yy * w + xx];
				if (n > v || (n == v && (dy < 0 || (dy == 0 && dx < 0))))
					return false;
			}
		}
		return true;
	}

	// centroid and moments of the neighbourhood above its rim, moving the centre up to five times
	private Particle refine(float[] norm, int w, int h, int x, int y, int r2) {
		Particle p = new Particle();
		for (int iteration = 0; iteration < 5; iteration++) {
			float rim = 0f;
			int nRim = 0;
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dx = -radius; dx <= radius; dx++) {
					int d2 = dx * dx + dy * dy;
					if (d2 <= r2 && d2 > (radius - 1) * (radius - 1)) {
						rim += value(norm, w, h, x + dx, y + dy);
						nRim++;
					}
				}
			}
			rim /= nRim;
			double m0 = 0, m1 = 0, m2 = 0, m3 = 0, m4 = 0, ex = 0, ey = 0;
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dx = -radius; dx <= radius; dx++) {
					int d2 = dx * dx + dy * dy;
					if (d2 > r2)
						continue;
					double v = Math.max(0.0, value(norm, w, h, x + dx, y + dy) - rim);
					double d = Math.sqrt(d2);
					m0 += v;
					m1 += v * d;
					m2 += v * d2;
					m3 += v * d2 * d;
					m4 += v * d2 * d2;
					ex += v * dx;
					ey += v * dy;
				}
			}
			if (m0 <= 0)
				return null;
			ex /= m0;
			ey /= m0;
			float peak = norm[y * w + x];
			p.iX = (float) (x + ex);
			p.iY = (float) (y + ey);
			p.m0 = (float) m0;
			p.m1 = (float) (m1 / m0);
			p.m2 = (float) (m2 / m0);
			p.m3 = (float) (m3 / m0);
			p.m4 = (float) (m4 / m0);
			p.nonParticleDiscriminationScore = peak - rim;
			int nx = (int) Math.round(x + ex), ny = (int) Math.round(y + ey);
			if ((nx == x && ny == y) || nx < 0 || ny < 0 || nx >= w || ny >= h)
				break;
			x = nx;
			y = ny;
		}
		return p;
	}

	// the pixel value; outside the slice the nearest edge pixel
	private static float value(float[] norm, int w, int h, int x, int y) {
		x = Math.max(0, Math.min(w - 1, x));
		y = Math.max(0, Math.min(h - 1, y));
		return norm[y * w + x];
	}
}
