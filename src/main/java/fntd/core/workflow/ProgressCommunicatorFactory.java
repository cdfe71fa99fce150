package fntd.core.workflow;

import fntd.core.workflow.workers.FNTDswingWorker;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;

public class ProgressCommunicatorFactory {

    /**
     * Makes the progress window of a worker: with a parent window it is shown with the message,
     * a bar following the worker's progress and a Cancel button; without one it stays hidden.
     * Its WorkflowProperyChangeListener closes it when the worker is done.
     *
     * @return the progress window; null without a parent on a machine without a display
     */
    public ProgressCommunicator progressCommunicator(String message, WorkflowDialog parent,
            FNTDswingWorker worker) {
        if (parent == null && GraphicsEnvironment.isHeadless())
            return null;
        ProgressCommunicator pc = new ProgressCommunicator(message, parent, worker);
        initProgressCommunicator(pc);
        return pc;
    }

    private void initProgressCommunicator(ProgressCommunicator pc) {
        pc.setTitle(pc.startMessage);
        pc.messageLabel.setText(pc.startMessage);
        pc.progressBar.setStringPainted(true);
        pc.cancelButton.addActionListener(e -> pc.mySwingWorker.cancel(true));

        pc.contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pc.contentPane.setLayout(new BorderLayout(5, 5));
        pc.contentPane.add(pc.messageLabel, BorderLayout.NORTH);
        pc.contentPane.add(pc.progressBar, BorderLayout.CENTER);
        pc.contentPane.add(pc.cancelButton, BorderLayout.SOUTH);
        pc.setContentPane(pc.contentPane);

        // made displayable even when hidden: until it is closed, the program does not end
        // (e.g. `view` while the results are loading)
        pc.pack();
        if (!pc.hasParent())
            return;
        pc.setSize(Math.max(pc.getWidth(), 350), pc.getHeight());
        pc.setLocationRelativeTo(pc.parent);
        pc.setVisible(true);
    }
}
