/*
 * Tests four intensity correctors on small tables written as CSV files and read back through
 * TrackResults or TrackspotResults. Each test first checks that a corrector leaves every property
 * unchanged while its correction option is off. It then turns the option on and compares the
 * factor or intensity column with values worked out by hand. Rows are built by csv() from one base
 * row plus per-row column changes. JUnit makes a new instance for each test, so changes to the
 * options field do not carry over between tests.
 */
package fntd.core.corrections;

import static fntd.core.tracking.TrackResults.*;
import static org.junit.Assert.*;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorrectorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final FNTDoptions options = new FNTDoptions();

    /** CSV table: header, then one row per change list of {column, value, ...} pairs applied to base */
    private String csv(double[] base, double[]... changes) throws IOException {
        // The header only names the columns c0..c(n-1), and each row lists its values in the order
        // of base.
        StringBuilder sb = new StringBuilder("c0");
        for (int j = 1; j < base.length; j++) sb.append(", c").append(j);
        for (double[] change : changes) {
            double[] row = base.clone();
            // A change list holds pairs: an even slot gives the column index and the next slot its
            // value. For example, {MEAN_INT, 80} sets MEAN_INT to 80. Every row starts from a
            // fresh clone, so one row's changes never leak into the next.
            for (int k = 0; k < change.length; k += 2) row[(int) change[k]] = change[k + 1];
            sb.append('\n').append(row[0]);
            for (int j = 1; j < row.length; j++) sb.append(", ").append(row[j]);
        }
        // The TemporaryFolder rule deletes the file after the test.
        File file = tmp.newFile();
        Files.write(file.toPath(), sb.toString().getBytes());
        return file.getPath();
    }

    /** track table of 2 channels, 3 frames, 100 x 100 pixels, correction factors 1.0 */
    private TrackResults tracks(double[]... changes) throws IOException {
        // Columns left unset stay 0. Setting the three correction factors to 1.0 means a corrector
        // that is switched off must hand back exactly these ones.
        double[] base = new double[66];
        base[CHANNEL_NO] = base[FRAME_NO] = 1;
        base[N_CHANNELS] = 2;
        base[N_FRAMES] = 3;
        base[N_PIXELS_X] = base[N_PIXELS_Y] = 100;
        base[ANGULAR_CORR_FACTOR] = base[SENSFLUC_CORR_FACTOR] = base[FOV_CORR_FACTOR] = 1.0;
        return new TrackResults(csv(base, changes), options);
    }

    /**
     * Each row is cloned, so the "before" table stays as it was even if a corrector writes into
     * the arrays it was given.
     */
    private static double[][] copy(double[][] properties) {
        double[][] res = new double[properties.length][];
        for (int i = 0; i < res.length; i++) res[i] = properties[i].clone();
        return res;
    }

    @Test
    public void sphericalAberrationScalesIntensityToSurfacePerChannel() throws IOException {
        options.sampleOptions.opticalParam_n2 = options.sampleOptions.opticalParam_n1; // depth = original slice no
        double[] base = new double[89];
        // Columns here are set by raw index on an 89-column trackspot row. Only the meanings given
        // in the comments below are relied on.
        base[1] = base[3] = base[4] = base[7] = 1;
        base[14] = base[15] = 100;
        base[16] = 2;
        base[18] = 4;
        base[19] = 2; // first slice removed: slice s lies at depth s + 1
        // channel 1: 100 - 10 * depth, channel 2: 50 - 2.5 * depth; one spot below critical distance off the line
        TrackspotResults spots = new TrackspotResults(csv(base,
                new double[]{0, 1, 2, 1, 73, 80}, new double[]{0, 1, 2, 2, 73, 70},
                new double[]{0, 1, 2, 2, 3, 2, 4, 2, 5, 1, 73, 20}, new double[]{0, 1, 2, 3, 73, 60},
                new double[]{0, 1, 2, 4, 73, 50},
                new double[]{0, 2, 2, 1, 73, 45}, new double[]{0, 2, 2, 2, 73, 42.5},
                new double[]{0, 2, 2, 3, 73, 40}, new double[]{0, 2, 2, 4, 73, 37.5}), options);
        // Column 73 holds the intensity. With channel 1 following 100 − 10·depth and slice s at
        // depth s + 1, slices 1 to 4 give 80, 70, 60 and 50.
        double[][] before = copy(spots.getProperties());

        // Correction off: the table must come back unchanged.
        assertArrayEquals(before, new SphericalAbberationCorrector(spots, options).getCorrectedResults().getProperties());

        options.correctionOptions.correctSphericalAberration = true;
        // Each intensity is scaled to depth 0. Channel 1 becomes 100 and channel 2 becomes 50. The
        // off-line spot at slice 2 (value 20, where the line gives 70) is scaled by that slice's
        // factor, 100/70. Its own low value does not pull the line, since the other channel-1
        // results stay exactly 100.
        double[] intensity = new SphericalAbberationCorrector(spots, options).getCorrectedResults().getProperties()[73];
        assertArrayEquals(new double[]{100, 100, 20 * 100.0 / 70, 100, 100, 50, 50, 50, 50}, intensity, 1e-9);
    }

    @Test
    public void fovFactorIsFitAtCentreOverFitAtTrack() throws IOException {
        // mean.int = 100 - 0.02 * r^2 around the centre (50, 50) on a 4 x 4 grid, plus a track without intensity
        double[] pos = {10, 40, 60, 90};
        // There are 17 rows: a 4 × 4 grid of tracks, and one track at the centre with NaN
        // intensity.
        double[][] rows = new double[17][];
        double[] expected = new double[17];
        for (int i = 0; i < 16; i++) {
            double x = pos[i % 4], y = pos[i / 4];
            // For example, (40, 10) has r² = 100 + 1600 = 1700, which gives an intensity of 66 and
            // a factor of 100/66 ≈ 1.52. The corner (10, 10) has r² = 3200, giving 36; its factor
            // of 2.78 is capped at 2.0.
            double intensity = 100 - 0.02 * ((x - 50) * (x - 50) + (y - 50) * (y - 50));
            rows[i] = new double[]{X_MEAN_PX, x, Y_MEAN_PX, y, MEAN_INT, intensity};
            expected[i] = Math.min(2.0, 100 / intensity); // corners would need 2.78
        }
        rows[16] = new double[]{X_MEAN_PX, 50, Y_MEAN_PX, 50, MEAN_INT, Double.NaN};
        // A track without an intensity keeps its factor of 1.0.
        expected[16] = 1.0;
        TrackResults tr = tracks(rows);
        double[][] before = copy(tr.getProperties());

        assertArrayEquals(before, new FOVnonUniformityCorrector(tr, options).getCorrectedResults().getProperties());

        options.correctionOptions.correctFOVnonUniformity = true;
        tr = new FOVnonUniformityCorrector(tr, options).getCorrectedResults();
        assertArrayEquals(expected, tr.getColumn(FOV_CORR_FACTOR), 1e-6);
        // Every row carries the default limits 0.5 and 2.0. Row 5 is picked only as one example.
        assertEquals(0.5, tr.getColumn(FOV_LOWER_LIMIT)[5], 0);
        assertEquals(2.0, tr.getColumn(FOV_UPPER_LIMIT)[5], 0);
    }

    @Test
    public void sensitivityFactorIsMeanOfChannelOverMeanOfFrame() throws IOException {
        // channel 1 (mean 350 / 6): frames 1..3 with means 100, 50, 25; channel 2 (mean 20): frames 1, 2 with 15, 25
        TrackResults tr = tracks(
                new double[]{MEAN_INT, 80}, new double[]{MEAN_INT, 120}, new double[]{MEAN_INT, Double.NaN},
                new double[]{FRAME_NO, 2, MEAN_INT, 40}, new double[]{FRAME_NO, 2, MEAN_INT, 60},
                new double[]{FRAME_NO, 3, MEAN_INT, 20}, new double[]{FRAME_NO, 3, MEAN_INT, 30},
                new double[]{CHANNEL_NO, 2, MEAN_INT, 15}, new double[]{CHANNEL_NO, 2, MEAN_INT, 15},
                new double[]{CHANNEL_NO, 2, FRAME_NO, 2, MEAN_INT, 50, FOV_CORR_FACTOR, 0.5},
                new double[]{CHANNEL_NO, 2, FRAME_NO, 2, MEAN_INT, 25});
        double[][] before = copy(tr.getProperties());

        assertArrayEquals(before, new SensitivityFluctuationCorrector(tr, options).getCorrectedResults().getProperties());

        options.correctionOptions.correctSensitivityFluctuation = true;
        // Channel 1, frame 1: (80 + 120)/2 = 100, with the NaN row skipped, yet that row still
        // gets m/100. Frame 3 gives m/25 ≈ 2.33, capped at 2.0. In channel 2, the 50 is first
        // multiplied by its FOV factor 0.5, making 25. Frame 2 then averages 25 and the channel
        // averages (15 + 15 + 25 + 25)/4 = 20, so frame 2 gets 20/25 = 0.8.
        tr = new SensitivityFluctuationCorrector(tr, options).getCorrectedResults();
        double m = 350.0 / 6;
        assertArrayEquals(new double[]{m / 100, m / 100, m / 100, m / 50, m / 50, 2.0, 2.0, 20.0 / 15, 20.0 / 15, 0.8, 0.8},
                tr.getColumn(SENSFLUC_CORR_FACTOR), 1e-9);
        assertEquals(0.5, tr.getColumn(SENSFLUC_LOWER_LIMIT)[0], 0);
        assertEquals(2.0, tr.getColumn(SENSFLUC_UPPER_LIMIT)[0], 0);
    }

    @Test
    public void angularFactorFollowsPathLengthThroughSlice() throws IOException {
        // With coefficient 0.5, the path through a slice at 60° is 1/cos 60° = 2. The expected
        // 1/1.5 equals 1 / (1 + 0.5·(2 − 1)), and 0° gives 1.
        options.calibrationOptions.angularCorrCoefficient = 0.5;
        TrackResults tr = tracks(new double[]{CORR_THETA_DEG, 0}, new double[]{CORR_THETA_DEG, 60});
        double[][] before = copy(tr.getProperties());

        assertArrayEquals(before, new AngularDependencyCorrector(tr, options).getCorrectedResults().getProperties());

        options.correctionOptions.correctAngularDependency = true;
        tr = new AngularDependencyCorrector(tr, options).getCorrectedResults();
        assertArrayEquals(new double[]{1.0, 1.0 / 1.5}, tr.getColumn(ANGULAR_CORR_FACTOR), 1e-9);
    }
}
