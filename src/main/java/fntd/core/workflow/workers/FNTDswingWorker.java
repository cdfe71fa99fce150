/*
 * Common SwingWorker base for the workflow steps. Subclasses put their thread pool in exec and
 * their progress output in fp, so that done() can stop both after a cancel. Published
 * FNTDworkerPublish items are forwarded to listeners as "publish" property changes.
 */
package fntd.core.workflow.workers;

import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import javax.swing.SwingWorker;

/**
 * Base class for the workers of the workflow.
 * On cancel it shuts down the executor and the progress thread of the worker.
 *
 */

public abstract class FNTDswingWorker extends SwingWorker<Integer, FNTDworkerPublish>{
	ExecutorService exec = null;
	FNTDoutput fp = null;
	@Override
	protected void done() {
		if (isCancelled()) {
			FNTDoutput.message("Current thread cancelled!", -1);
			if (exec != null)
				exec.shutdownNow();
			if (fp != null)
				fp.stopProgressThread();
		} else {
			// On success, get() rethrows any exception from doInBackground wrapped in
			// ExecutionException; here it is only printed, not passed on.
			try {
				get();
			} catch (InterruptedException | ExecutionException
					| CancellationException e) {
				e.printStackTrace(System.err);
			}
		}
	}

	@Override
	protected void process(List<FNTDworkerPublish> chunks) {
		// forwards the messages published by the worker thread as property changes
		chunks.stream().forEach(
				wp -> firePropertyChange(
						"publish",
						null, wp));
	}

}
