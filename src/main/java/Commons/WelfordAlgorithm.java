package Commons;

/**
 * Mean and standard deviation in one pass (Welford's algorithm).
 * An empty or null array gives NaN for both.
 */
public class WelfordAlgorithm {
    private double mean = Double.NaN;
    private double sd = Double.NaN;

    public WelfordAlgorithm(double[] values) {
        if (values == null || values.length == 0) return;
        double m = 0.0, s = 0.0;
        int n = 0;
        for (double v : values) {
            n++;
            double delta = v - m;
            m += delta / n;
            s += delta * (v - m);
        }
        mean = m;
        sd = (n > 1) ? Math.sqrt(s / (n - 1)) : 0.0;
    }

    public double getMean() {
        return mean;
    }

    public double getSD() {
        return sd;
    }
}
