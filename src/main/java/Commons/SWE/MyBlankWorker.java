/*
 * Runs a fixed background task that publishes three status strings and sets progress to 1, 10 and
 * then 100 before returning 1.
 */
package Commons.SWE;

import java.util.List;

import javax.swing.SwingWorker;

public class MyBlankWorker extends SwingWorker<Integer, String> {

	@Override
	protected Integer doInBackground() throws Exception {
		publish("Start");
		setProgress(1);
		publish("More work was done");
		setProgress(10);

		publish("Complete");
		setProgress(100);
		return 1;
	}

	@Override
	protected void process(List<String> chunks) {
	}

}
