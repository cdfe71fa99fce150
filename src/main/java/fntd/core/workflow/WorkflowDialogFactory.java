package fntd.core.workflow;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class WorkflowDialogFactory {

    /**
     * Builds the workflow window of wf, titled with its sample ID, with the actions, the
     * display check boxes and the exit buttons enabled by the workflow's status.
     *
     * @param wf         the workflow
     * @param fromImageJ whether we run in ImageJ
     */
    public WorkflowDialog workflowDialog(FNTDworkflow wf, boolean fromImageJ) {
        WorkflowDialog workflowDialog = new WorkflowDialog(wf, fromImageJ);
        initWorkflowDialog(workflowDialog, wf);
        return workflowDialog;
    }

    private void initWorkflowDialog(WorkflowDialog workflowDialog, FNTDworkflow wf) {
        workflowDialog.setTitle(wf.getSampleID());
        workflowDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        workflowDialog.actionsPane = new ActionsPaneFactory().actionsPane(wf, workflowDialog);
        workflowDialog.displayPane = new DisplayPaneFactory().displayPane(wf, workflowDialog);
        workflowDialog.buttonPane = new ButtonPaneFactory().buttonPane(wf, workflowDialog);

        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.add(workflowDialog.actionsPane);
        contentPane.add(workflowDialog.displayPane);
        contentPane.add(workflowDialog.buttonPane);
        workflowDialog.setContentPane(contentPane);

        workflowDialog.updateStatus();
        workflowDialog.pack();
        workflowDialog.setLocationByPlatform(true);
    }
}
