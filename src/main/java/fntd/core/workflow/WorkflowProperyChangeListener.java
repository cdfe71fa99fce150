package fntd.core.workflow;

import fntd.core.output.FNTDworkerPublish;
import fntd.core.workflow.workers.FNTDswingWorker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Follows a worker of the workflow: hands its messages and progress to the progress window
 * and, when the worker is done, runs doneAction() (unless it was cancelled or failed), closes the
 * progress window and marks the current action of the workflow finished.
 */
public abstract class WorkflowProperyChangeListener implements PropertyChangeListener {

    WorkflowDialog wd;
    FNTDworkflow wf;
    ProgressCommunicator pc;
    FNTDswingWorker sw;

    /**
     * @param wd the workflow window, null without GUI
     * @param wf the workflow
     * @param pc the progress window of the worker, may be null
     * @param sw the worker
     */
    public WorkflowProperyChangeListener(WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc,
            FNTDswingWorker sw) {
        this.wd = wd;
        this.wf = wf;
        this.pc = pc;
        this.sw = sw;
    }

    /**
     * What the workflow does with the results of the worker.
     */
    public abstract void doneAction();

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {
            case "publish":
                if (pc != null)
                    pc.process((FNTDworkerPublish) evt.getNewValue());
                break;
            case "progress":
                if (pc != null)
                    pc.progressBar.setValue(((Number) evt.getNewValue()).intValue());
                break;
            case "state":
                if (evt.getNewValue() != SwingWorker.StateValue.DONE)
                    break;
                // doneAction may start the next worker and put its progress window in pc
                ProgressCommunicator donePc = pc;
                try {
                    if (!sw.isCancelled() && !failed())
                        doneAction();
                }
                finally {
                    if (donePc != null)
                        donePc.dispose();
                    wf.currentActionfinished = true;
                }
                break;
            default:
                break;
        }
    }

    // a worker whose doInBackground threw is done too, but has no results
    private boolean failed() {
        try {
            sw.get();
            return false;
        } catch (InterruptedException | ExecutionException e) {
            return true;
        }
    }
}
