package fntd.core.workflow;

import javax.swing.JButton;

/**
 * The button of the workflow windows.
 */
public class MyButton extends JButton {

    public MyButton(String text) {
        super(text);
    }
}
