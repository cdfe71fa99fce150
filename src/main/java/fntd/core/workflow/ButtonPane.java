package fntd.core.workflow;

import javax.swing.JPanel;

/**
 * Exit buttons of the workflow window; ButtonPaneFactory lays them out and connects them.
 */
public class ButtonPane extends JPanel {

    public MyButton exitButton = new MyButton("Exit");
    public MyButton saveAndExitButton = new MyButton("Save & Exit");

    public ButtonPane() {
    }
}
