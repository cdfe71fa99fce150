package fntd.core.output;

import java.util.concurrent.CountDownLatch;

import javax.swing.SwingWorker;

/**
 * Console output of all parts of FNTD: messages, warnings, errors and progress bars.
 * An instance runs a progress thread that follows a CountDownLatch.
 */
public class FNTDoutput {

	private static final String SPINNER = "|/-\\";
	private static final int BAR_LENGTH = 40;

	private Thread progressThread;

	/**
	 * Thrown by error(): stops the current action.
	 */
	public static class FNTDerror extends RuntimeException {
		public FNTDerror(String message) {
			super(message);
		}
	}

	/**
	 * @param level -1 = important, 0 = normal, 1 = detail (indented)
	 */
	public static void message(String message, int level) {
		switch (level) {
		case -1:
			System.out.println("*** " + message);
			break;
		case 1:
			System.out.println("    " + message);
			break;
		default:
			System.out.println(message);
		}
	}

	public static void startMessage(String message) {
		System.out.print(message + " ");
		System.out.flush();
	}

	/**
	 * @param newLine if true, "done" stands on a line of its own (e.g. after a progress bar)
	 */
	public static void finishMessage(boolean newLine) {
		System.out.println(newLine ? "\n...done." : "done.");
	}

	public static void warning(String message) {
		System.err.println("WARNING: " + message);
	}

	/**
	 * Reports the error and stops the current action by throwing FNTDerror.
	 */
	public static void error(String message) {
		System.err.println("ERROR: " + message);
		throw new FNTDerror(message);
	}

	public static void updateProgress(double fraction) {
		int n = (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * BAR_LENGTH);
		StringBuilder bar = new StringBuilder("\r[");
		for (int i = 0; i < BAR_LENGTH; i++)
			bar.append(i < n ? '#' : ' ');
		bar.append(String.format("] %3.0f%%", 100.0 * fraction));
		System.out.print(bar);
		System.out.flush();
	}

	/**
	 * @param spinner 1..4, the phase of the spinner shown behind the bar
	 */
	public static void updateProgress(double fraction, int spinner) {
		updateProgress(fraction);
		System.out.print(" " + SPINNER.charAt((spinner - 1) % 4));
		System.out.flush();
	}

	public static void finishProgress() {
		updateProgress(1.0);
		System.out.println();
	}

	public void startProgressThread(CountDownLatch latch, int total) {
		startProgressThread(latch, total, null);
	}

	/**
	 * Starts a thread that reports the share of the latch counted down, to the console
	 * and, with a worker, as its "progress" property.
	 */
	public void startProgressThread(final CountDownLatch latch, final int total, final SwingWorker worker) {
		progressThread = new Thread(() -> {
			int lastPercent = -1;
			int spinner = 0;
			while (!Thread.currentThread().isInterrupted()) {
				double fraction = total > 0 ? (double) (total - latch.getCount()) / total : 1.0;
				updateProgress(fraction, (spinner++ % 4) + 1);
				int percent = (int) (100 * fraction);
				if (worker != null && percent != lastPercent) {
					worker.firePropertyChange("progress", lastPercent, percent);
					lastPercent = percent;
				}
				if (latch.getCount() == 0)
					break;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					break;
				}
			}
		});
		progressThread.setDaemon(true);
		progressThread.start();
	}

	public void stopProgressThread() {
		if (progressThread == null)
			return;
		progressThread.interrupt();
		try {
			progressThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		progressThread = null;
		finishProgress();
	}
}
