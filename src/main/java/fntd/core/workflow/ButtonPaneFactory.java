/*
 * Builds the bottom button row: an exit button that closes the workflow dialog and a save-and-exit
 * button that asks the workflow to save with its flag set to true.
 */
package fntd.core.workflow;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class ButtonPaneFactory {

    public ButtonPane buttonPane(FNTDworkflow wf, WorkflowDialog wd) {
        ButtonPane buttonPane = new ButtonPane();
        initButtonPane(buttonPane, wf, wd);
        return buttonPane;
    }

    private void initButtonPane(ButtonPane buttonPane, FNTDworkflow wf, WorkflowDialog wd) {
        buttonPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        buttonPane.exitButton.addActionListener(new ExitActionListener(wd));

        buttonPane.saveAndExitButton.addActionListener(new SaveAndExitActionListener(wf));

        // Five columns, with empty labels in cells 1, 3 and 5, spacing the two buttons apart.
        buttonPane.setLayout(new GridLayout(0, 5));

        buttonPane.add(new JLabel(""));
        buttonPane.add(buttonPane.exitButton);
        buttonPane.add(new JLabel(""));
        buttonPane.add(buttonPane.saveAndExitButton);
        buttonPane.add(new JLabel(""));

    }

    private class ExitActionListener implements ActionListener {

        WorkflowDialog wd;

        public ExitActionListener(WorkflowDialog wd) {
            this.wd = wd;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Closes the dialog without saving anything.
            wd.dispose();
        }
    }

    private class SaveAndExitActionListener implements ActionListener {

        FNTDworkflow wf;

        public SaveAndExitActionListener(FNTDworkflow wf) {
            this.wf = wf;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // This listener does not dispose the dialog itself; it only passes true to the
            // workflow.
            wf.runSaveResults(true);
        }
    }

}
