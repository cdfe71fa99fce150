/*
 * Builds the "Actions" panel with four buttons in one row: process, track, evaluate and save. Each
 * button gets a listener that holds the workflow and, where needed, the dialog, and calls one
 * workflow step. Exceptions from tracking and evaluation become an error message. Only process and
 * evaluate refresh the dialog's status afterwards.
 */
package fntd.core.workflow;

import fntd.core.output.FNTDoutput;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;

public class ActionsPaneFactory {

    public ActionsPane actionsPane(FNTDworkflow wf, WorkflowDialog wd) {
        ActionsPane actionsPane = new ActionsPane();
        initActionsPane(actionsPane, wf, wd);
        return actionsPane;
    }

    private void initActionsPane(ActionsPane actionsPane, FNTDworkflow wf, WorkflowDialog wd) {
        actionsPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Actions"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // One row of four cells, filled in add order.
        actionsPane.setLayout(new GridLayout(1, 4));

        actionsPane.processButton.addActionListener(new ProcessActionListener(wf, wd));
        actionsPane.add(actionsPane.processButton);

        actionsPane.trackButton.addActionListener(new TrackingActionListener(wf, wd));

        actionsPane.add(actionsPane.trackButton);

        actionsPane.evaluateButton.addActionListener(new EvaluateActionListener(wf, wd));

        actionsPane.add(actionsPane.evaluateButton);

        actionsPane.saveButton.addActionListener(new SaveActionListener(wf));

        actionsPane.add(actionsPane.saveButton);
    }

    public class ProcessActionListener implements ActionListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public ProcessActionListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }

        /**
         * Process the image, update the status and hide the original and a former processed
         * image; the new processed image is shown when the background is subtracted.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // The status is refreshed first, so the check boxes reflect the new workflow state
            // before they are toggled.
            wf.runProcessImage();
            wd.updateStatus();

            // doClick unchecks the box and fires its listeners, which setSelected(false) would not
            // do.
            if (wd.displayPane.originalImageCheckBox.isSelected()) {
                wd.displayPane.originalImageCheckBox.doClick();
            }
            if (wd.displayPane.processedImageCheckBox.isSelected()) {
                wd.displayPane.processedImageCheckBox.doClick();
            }
        }

    }

    private class TrackingActionListener implements ActionListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public TrackingActionListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Any exception only produces a generic error message, and the dialog status is
                // not refreshed here.
                wf.runTracking(true, true);
            } catch (Exception ex) {
                FNTDoutput.error("Exception during tracking.");
            }
        }
    }

    private class EvaluateActionListener implements ActionListener {

        FNTDworkflow wf;
        WorkflowDialog wd;

        public EvaluateActionListener(FNTDworkflow wf, WorkflowDialog wd) {
            this.wf = wf;
            this.wd = wd;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                wf.runEvaluation();
            } catch (Exception ex) {
                FNTDoutput.error("Exeption during evaluation.");
            }
            // Runs after the try block, so the status is refreshed even when evaluation throws.
            wd.updateStatus();
        }
    }

    private class SaveActionListener implements ActionListener {

        FNTDworkflow wf;

        public SaveActionListener(FNTDworkflow wf) {
            this.wf = wf;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Passes false, while the save-and-exit button passes true.
            wf.runSaveResults(false);
        }
    }
}
