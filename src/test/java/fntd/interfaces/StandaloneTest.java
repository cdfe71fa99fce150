/*
 * Runs the command line jobs through Standalone.main with the words a user types, then checks the
 * files they write. The option file is written once before the class, and the process, unpack,
 * editOptions and subset tests read or write beside it in the shared folder. Help and a missing
 * command are checked through captured console output.
 */
package fntd.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.SyntheticImages;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;

import ij.IJ;
import ij.ImagePlus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line jobs, run as a user runs them.
 */
public class StandaloneTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static String dir, image, options;

	/** three tilted tracks through all 10 slices and one lone spot */
	public static final double[][] LINES = { { 12, 10, 0.5, 0.3, 1, 10 }, { 45, 14, -0.4, 0.5, 1, 10 },
			{ 20, 48, 0.3, -0.2, 1, 10 }, { 52, 52, 0, 0, 5, 5 } };

	@BeforeClass
	public static void writeInputs() throws Exception {
		dir = folder.getRoot().getPath() + File.separator;
		image = dir + "stack.tif";
		IJ.saveAsTiff(SyntheticImages.stack(64, 64, 10, LINES, 100, 1.5, 1), image);
		options = dir + "d.xml";
		Standalone.main(new String[] { "defaultOptions", "-o", options });
	}

	@Test
	public void helpAndNoCommand() {
		// The original streams are restored in finally, even if main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(text));
			System.setErr(new PrintStream(text));
			// With no arguments, main prints "No command given"; "--help" lists the commands,
			// defaultOptions among them.
			Standalone.main(new String[] {});
			Standalone.main(new String[] { "--help" });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(text.toString().contains("No command given"));
		assertTrue(text.toString().contains("defaultOptions"));
		assertTrue(fntd.Test.message().startsWith("Connection to FNTD"));
	}

	@Test
	public void processUnpackedWritesTheTablesOfTheTracks() throws Exception {
		// "-U" leaves the tables and processed image as separate files under the prefix U.
		Standalone.main(new String[] { "process", "-s", dir + "U", "-i", image, "-o", options, "-U" });
		TrackResults tracks = new TrackResults(dir + "U_Tracks.csv", new FNTDoptions(options));
		assertEquals(3, tracks.getNTracks());
		double[] xStart = tracks.getColumn(TrackResults.X_START_PX), xEnd = tracks.getColumn(TrackResults.X_END_PX);
		for (int i = 0; i < 3; i++) {
			double[] line = LINES[i];
			int row = Math.abs(xStart[0] - line[0]) < 1 ? 0 : Math.abs(xStart[1] - line[0]) < 1 ? 1 : 2;
			assertEquals(line[0], xStart[row], 0.5);
			assertEquals(line[0] + 9 * line[2], xEnd[row], 0.5);
		}
		assertTrue(new File(dir + "U_TrackspotsRaw.csv").isFile());
		assertTrue(new File(dir + "U_Trackspots.csv").isFile());
		// The processed image keeps all 10 slices.
		assertEquals(10, IJ.openImage(dir + "U_processedImage.tif").getNSlices());
	}

	@Test
	public void processSingleSliceMakesEachTrackspotATrack() throws Exception {
		// Four spots on a single slice; each must become a valid track.
		double[][] spots = { { 12, 10, 0, 0, 1, 1 }, { 45, 14, 0, 0, 1, 1 }, { 20, 48, 0, 0, 1, 1 }, { 52, 52, 0, 0, 1, 1 } };
		IJ.saveAsTiff(SyntheticImages.stack(64, 64, 1, spots, 100, 1.5, 3), dir + "one.tif");
		Standalone.main(new String[] { "process", "-s", dir + "O", "-i", dir + "one.tif", "-o", options, "-u" });
		TrackResults tracks = new TrackResults(dir + "O_Tracks.csv", new FNTDoptions(options));
		assertEquals(4, tracks.getNTracks());
		for (int i = 0; i < 4; i++) {
			assertEquals(1.0, tracks.getColumn(TrackResults.VALID_TRACK)[i], 0);
			// The mean intensity must lie within 10 of 100.
			assertEquals(100, tracks.getColumn(TrackResults.MEAN_INT)[i], 10);
		}
	}

	@Test
	public void processThenUnpackWithImage() throws Exception {
		Standalone.main(new String[] { "process", "-s", dir + "F", "-i", image, "-o", options });
		// Unpacking F.fntd with "-i" writes the tables, F.xml and the processed image beside it.
		Standalone.main(new String[] { "unpack", "-f", dir + "F.fntd", "-i" });
		assertEquals(3, new TrackResults(dir + "F_Tracks.csv", new FNTDoptions(dir + "F.xml")).getNTracks());
		assertTrue(new File(dir + "F_TrackspotsRaw.csv").isFile());
		ImagePlus processed = IJ.openImage(dir + "F_processedImage.tif");
		assertEquals(64, processed.getWidth());
	}

	@Test
	public void editOptionsOkRewritesTheFile() throws Exception {
		String edited = dir + "e.xml";
		// The options hold linkRange only.
		java.nio.file.Files.write(new File(edited).toPath(), "<FNTDoptions FileVersion=\"2.1\"><LinkerOptions linkRange=\"4\"/></FNTDoptions>".getBytes());
		// in a macro thread ImageJ's dialogs take their answers from the macro options: OK
		Thread thread = new Thread(() -> Standalone.main(new String[] { "editOptions", "-o", edited }), "Run$_editOptions");
		// The answer "ok" accepts the dialog; join waits for the job to end.
		ij.Macro.setOptions(thread, "ok");
		thread.start();
		thread.join();
		FNTDoptions options = new FNTDoptions(edited);
		assertEquals(4, options.linkerOptions.linkRange);
		// linkRange stays 4, and the rewritten file now also holds minTrackspots, which the edited
		// file lacked.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(edited).toPath())).contains("minTrackspots=\"3\""));
	}

	@Test
	public void subsetWritesBesideTheImage() throws Exception {
		ImagePlus mosaic = SyntheticImages.stack(8, 8, 16, new double[0][], 0, 1, 2);
		// The 16 planes become 16 frames of one channel and one slice.
		mosaic.setDimensions(1, 1, 16);
		IJ.saveAsTiff(mosaic, dir + "mosaic.tif");
		Standalone.main(new String[] { "subset", "-i", dir + "mosaic.tif", "2", "3" });
		// The subset is written beside the input as mosaic_subsetImage.tif, with 4 frames.
		assertEquals(4, IJ.openImage(dir + "mosaic_subsetImage.tif").getNFrames());
	}
}
