package fntd.core.workflow;

import javax.swing.JPanel;

/**
 * The workflow steps; ActionsPaneFactory lays them out and connects them.
 */
public class ActionsPane extends JPanel {

    public MyButton processButton = new MyButton("Process");
    public MyButton trackButton = new MyButton("Track");
    public MyButton evaluateButton = new MyButton("Evaluate");
    public MyButton saveButton = new MyButton("Save");

    public ActionsPane() {
    }
}
