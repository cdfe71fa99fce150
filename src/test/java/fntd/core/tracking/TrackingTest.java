/*
 * Tests linking, relinking, filtering and result tables of tracks built from synthetic spot
 * positions in one group at index [0][0]. spots() places one particle per line and slice,
 * KouwenbergLinker links them, and trackNo() finds a spot by its x to read its track number.
 * rawTable() also renders the same lines as images, so TrackspotResults measures real intensities.
 * That table is then round-tripped through CSV, reduced to valid tracks, summarised into
 * TrackResults and used to rebuild the trackspots.
 */
package fntd.core.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fntd.SyntheticImages;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.ImagePlus;

import java.io.File;
import java.util.ArrayList;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// one spot per line and slice; lines as in SyntheticImages: {x0, y0, dx, dy, firstSlice, lastSlice}
	static FNTDtrackSpots spots(int nSlices, double[][] lines, FNTDoptions options) {
		MyFrame[][][] frames = new MyFrame[1][1][nSlices];
		for (int s = 1; s <= nSlices; s++) {
			ArrayList<Particle> ps = new ArrayList<>();
			for (double[] l : lines) {
				if (s < l[4] || s > l[5]) continue;
				Particle p = new Particle();
				// This is the same position rule as SyntheticImages: at slice s the spot lies at
				// x0 + dx·(s − firstSlice). The values are cast to float as Particle stores them.
				p.iX = (float) (l[0] + l[2] * (s - l[4]));
				p.iY = (float) (l[1] + l[3] * (s - l[4]));
				ps.add(p);
			}
			frames[0][0][s - 1] = new MyFrame(1);
			frames[0][0][s - 1].setParticles(ps);
		}
		return new FNTDtrackSpots(frames, options);
	}

	// track number of the spot of slice s (one-based) at x
	static int trackNo(FNTDtrackSpots ft, int s, double x) {
		// Matching by x within 1e-3 absorbs the float rounding of iX.
		for (FNTDtrackSpot p : ft.trackspots[0][0][s - 1])
			if (Math.abs(p.iX - x) < 1e-3) return p.trackNo;
		throw new AssertionError("no spot at " + x);
	}

	@Test
	public void linkingFollowsTheTrackDirectionAndBridgesOneMissingSlice() {
		FNTDoptions o = new FNTDoptions();
		// A: 2 px per slice, slice 5 missing; B starts at slice 4 nearer to A's slice 3 than A's slice 4 is;
		// the lone spot G beside F must not take F's slice 5 across a gap
		FNTDtrackSpots ft = spots(10, new double[][] {{10, 10, 2, 0, 1, 4}, {20, 10, 2, 0, 6, 10}, {14.5, 11, 0, 0, 4, 8},
				{60, 10, 0, 0, 1, 10}, {60.5, 10, 0, 0, 3, 3}}, o);
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], o.linkerOptions);
		assertEquals(3, ft.getNTracks(0, 0));
		assertEquals(trackNo(ft, 1, 60), trackNo(ft, 10, 60));
		int a = trackNo(ft, 1, 10);
		for (int s = 2; s <= 10; s++)
			if (s != 5) assertEquals(a, trackNo(ft, s, 10 + 2 * (s - 1)));
		assertNotEquals(a, trackNo(ft, 4, 14.5));
		// Track numbers are one-based: track n sits at list index n − 1.
		FNTDtrack track = ft.getTracks(0, 0).get(a - 1);
		for (FNTDtrackSpot p : track.trackSpots.subList(1, track.trackSpots.size()))
			assertEquals(2f, p.lx, 1e-5);
		assertEquals(2.0, track.lx, 1e-5);
		FNTDtrackSpot p6 = track.trackSpots.get(4);
		// Index 4 is A's spot of slice 6. Slice indices are zero-based, so 3 means slice 4 and 5
		// means slice 6.
		assertEquals(3, p6.prevTrackSpotSliceIdx);
		assertEquals(5, track.trackSpots.get(3).nextTrackSpotSliceIdx);
	}

	@Test
	public void relinkingJoinsAlongTheTrackUpToTwiceTheLinkRange() {
		FNTDoptions o = new FNTDoptions();
		// C: 1.5 px per slice, slices 5-7 missing (6 px across the gap); D: slices 4-8 missing
		FNTDtrackSpots ft = spots(12, new double[][] {{40, 40, 1.5, 0, 1, 4}, {50.5, 40, 1.5, 0, 8, 12},
				{80, 80, 0, 0, 1, 3}, {80, 80, 0, 0, 9, 12}}, o);
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], o.linkerOptions);
		assertEquals(4, ft.getNTracks(0, 0));
		KouwenbergLinker.reLinkTrajectories(ft.getTracks(0, 0), ft.trackspots[0][0], o.linkerOptions);
		// C's two parts become one track, while D stays split.
		assertEquals(3, ft.getNTracks(0, 0));
		assertEquals(trackNo(ft, 1, 40), trackNo(ft, 12, 56.5));
		assertNotEquals(trackNo(ft, 1, 80), trackNo(ft, 12, 80));
		// Slice 8, zero-based index 7. Its predecessor is slice 4 (index 3), and its lx is 6 px /
		// 4 slices = 1.5.
		FNTDtrackSpot p8 = ft.trackspots[0][0][7].get(0);
		assertEquals(3, p8.prevTrackSpotSliceIdx);
		assertEquals(1.5f, p8.lx, 1e-5);
	}

	@Test
	public void filterGivesEachTrackItsReason() {
		FNTDoptions o = new FNTDoptions();
		o.linkerOptions.minSlices = 5;
		// With minSlices 5, the tracks at x = 10 and x = 30 (2 and 4 slices) are too short. x = 50
		// and x = 53 lie only 3 px apart, x = 80 stands alone for all 6 slices, and (100, 100) is
		// a single spot.
		FNTDtrackSpots ft = spots(6, new double[][] {{10, 60, 0, 0, 1, 2}, {30, 60, 0, 0, 1, 4},
				{50, 60, 0, 0, 1, 6}, {53, 60, 0, 0, 1, 6}, {80, 60, 0, 0, 1, 6}, {100, 100, 0, 0, 3, 3}}, o);
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], o.linkerOptions);
		ft.findFilteredTracks(o);
		// The indices into s3 assume slice 3 keeps the spots in the order of lines: x = 30, 50,
		// 53, 80, 100.
		ArrayList<FNTDtrackSpot> s3 = ft.trackspots[0][0][2];
		assertEquals(FNTDtrackSpot.FILTERED_TRACK_YES_MAX_TRACKSPOTS, ft.trackspots[0][0][0].get(0).filteredTrack);
		assertEquals(FNTDtrackSpot.FILTERED_TRACK_YES_MAX_SLICES, s3.get(0).filteredTrack);
		assertEquals(FNTDtrackSpot.FILTERED_TRACK_YES_ALL_BELOW_CRIT, s3.get(1).filteredTrack);
		assertEquals(FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES, s3.get(2).belowCriticalDistance);
		assertEquals(FNTDtrackSpot.FILTERED_TRACK_NO, s3.get(3).filteredTrack);
		assertEquals(FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO, s3.get(3).belowCriticalDistance);
		assertTrue(s3.get(3).isInValidTrack());
		assertEquals(FNTDtrackSpot.FILTERED_TRACK_NOT_APPLICABLE, s3.get(4).filteredTrack);
	}

	// A vertical, B inclined, E too short: measured on the original and the processed image
	static TrackspotResults rawTable(FNTDoptions o) throws InterruptedException {
		// A is vertical, B moves (1, 0.5) px per slice, and E covers only slices 2–3, giving 6 + 6
		// + 2 = 14 spots.
		double[][] lines = {{20, 20, 0, 0, 1, 6}, {40, 30, 1, 0.5, 1, 6}, {20, 50, 0, 0, 2, 3}};
		FNTDtrackSpots ft = spots(6, lines, o);
		new KouwenbergLinker().linkParticles(ft.trackspots[0][0], o.linkerOptions);
		ft.findFilteredTracks(o);
		ImagePlus img = SyntheticImages.stack(64, 64, 6, lines, 50, 1.5, 1);
		ImagePlus net = img.duplicate();
		// The net image is the spot plus noise around 0, so fitted offsets and amplitudes can be
		// checked against 0 and 50.
		for (int i = 1; i <= 6; i++) net.getStack().getProcessor(i).subtract(100);
		return new TrackspotResults(ft, o, img, net, null);
	}

	static void assertSameTable(double[][] expected, double[][] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], actual[i], 0.0);
	}

	@Test
	public void tablesMeasureTheSpotsAndSurviveTheirCSV() throws Exception {
		FNTDoptions o = new FNTDoptions();
		TrackspotResults raw = rawTable(o);
		double[][] r = raw.getProperties();
		// Properties are indexed [column][spot]: 89 columns and 14 spots.
		assertEquals(89, r.length);
		assertEquals(14, r[0].length);
		for (int i = 0; i < 14; i++) {
			// The amplitude is about 50 and the width about 1.5, as rendered. The original-image
			// offset is about the background of 100. BKG columns stay NaN when the last image
			// argument is null.
			assertEquals(50, r[TrackspotResults.NET + TrackspotResults.INT][i], 3);
			assertEquals(1.5, r[TrackspotResults.NET + TrackspotResults.WIDTH][i], 0.15);
			assertEquals(100, r[TrackspotResults.ORG + TrackspotResults.G2DO_OFFSET][i], 3);
			assertTrue(Double.isNaN(r[TrackspotResults.BKG + TrackspotResults.MEAN][i]));
		}
		String file = new File(tmp.getRoot(), "ts.csv").getPath();
		raw.saveToCSV(file);
		// A delta of 0: every value must come back from the CSV bit for bit.
		assertSameTable(r, new TrackspotResults(file, o).getProperties());

		TrackspotResults valid = new TrackspotResults(raw, true);
		// Keeping only valid tracks drops E's two spots, leaving 12 spots and the 2 tracks A and
		// B.
		assertEquals(12, valid.getProperties()[0].length);
		TrackResults tracks = new TrackResults(valid, o);
		assertEquals(2, tracks.getNTracks());
		assertEquals(50, tracks.getColumn(TrackResults.MEAN_INT)[0], 3);
		String tracksFile = new File(tmp.getRoot(), "t.csv").getPath();
		tracks.saveToCSV(tracksFile);
		assertSameTable(tracks.getProperties(), new TrackResults(tracksFile, o).getProperties());
		try {
			// A table with the tracks layout must be refused by the trackspot reader.
			new TrackspotResults(tracksFile, o);
			fail("a tracks table read as trackspots");
		} catch (FNTDoutput.FNTDerror e) {
			// refused
		}
	}

	@Test
	public void originalImageIsMeasuredBehindItsRemovedFirstSlice() throws Exception {
		FNTDoptions o = new FNTDoptions();
		o.processingOptions.removeFirstSlice = true;
		FNTDtrackSpots ft = spots(3, new double[][] {{20, 20, 5, 0, 1, 3}}, o);
		// The image line starts at x = 15 and moves 5 px per slice, so image slices 2–4 hold x =
		// 20, 25 and 30. With the first slice removed, these are the spot slices 1–3.
		ImagePlus img = SyntheticImages.stack(40, 40, 4, new double[][] {{15, 20, 5, 0, 1, 4}}, 50, 1.5, 2);
		double[][] r = new TrackspotResults(ft, o, img, null, null).getProperties();
		for (int i = 0; i < 3; i++) {
			assertEquals(2, r[TrackspotResults.FIRST_SLICE_NO][i], 0);
			// The maximum is about the background 100 plus the amplitude 50.
			assertEquals(150, r[TrackspotResults.ORG + TrackspotResults.MAX][i], 8);
		}
	}

	@Test
	public void trackspotsAreRebuiltFromTheRawTable() throws Exception {
		FNTDoptions o = new FNTDoptions();
		TrackspotResults raw = rawTable(o);
		FNTDtrackSpots ft = new FNTDtrackSpots(raw);
		// Rebuilding keeps E as well, so A, B and E give three tracks.
		assertEquals(3, ft.getNTracks());
		double[][] expected = raw.getProperties();
		double[][] actual = new TrackspotResults(ft, o, null, null, null).getProperties();
		// The rebuilt table is made without images, so the two pixel-count columns are left out of
		// the comparison.
		for (int i = 0; i < TrackspotResults.NCOLS_PRIMARY; i++)
			if (i != TrackspotResults.N_PIXELS_X && i != TrackspotResults.N_PIXELS_Y)
				assertArrayEquals(expected[i], actual[i], 0.0);
	}
}
