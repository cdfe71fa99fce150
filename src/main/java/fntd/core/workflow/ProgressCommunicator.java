package fntd.core.workflow;

import fntd.core.output.FNTDworkerPublish;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 *
 * A custom progress window class/frame used by a SwingWorker
 *
 */
public class ProgressCommunicator extends JFrame {

  JButton cancelButton = new JButton("Cancel");
  JProgressBar progressBar = new JProgressBar(0, 100);
  JPanel contentPane = new JPanel();
  JLabel messageLabel = new JLabel("");
  String startMessage;
  JFrame parent;
  /**
   * The swingworker object that uses this progressCommunicator
   */
  SwingWorker mySwingWorker;

  /**
   * Constructor that saves the start message, a reference to the parent frame (if present),
   * and a reference of the swingworker
   *
   * @param startMessage  - the start message
   * @param parent - the parent frame (null if not present)
   * @param mySwingWorker - the swing worker that uses this dialog
   */
  public ProgressCommunicator(String startMessage, JFrame parent,
          SwingWorker mySwingWorker) {
    this.startMessage = startMessage;
    this.parent = parent;
    this.mySwingWorker = mySwingWorker;
  }

  /**
   * Check whether this ProgressCommunicator has a parent object
   *
   * @return true if a parent window is there, false otherwise
   */
  public boolean hasParent() {
    return parent != null;
  }

  public void process(FNTDworkerPublish wp) {

    // type 1: message
    if (wp.getType() == 1)
      messageLabel.setText(wp.getMessage());

  }
}
