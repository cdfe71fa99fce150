/*
 * Builds the track-editing window: a scrolling multi-select list above a delete button. Deleting
 * parses each selected name back into track, channel and frame numbers. It resets every spot of
 * that track in the workflow's trackspots and removes the name from the list.
 */
package fntd.core.tracking;

import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import java.awt.BorderLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class TracksEditDialogFactory {
    

    public TracksEditDialog tracksEditDialog(FNTDworkflow wf, WorkflowDialog wd) {
        TracksEditDialog tracksEditDialog = new TracksEditDialog();
        initTracksEditDialog(tracksEditDialog, wf, wd);
        return tracksEditDialog;
    }

    /**
     * Sets up the dialog's list, model and delete button before the dialog is used, and binds the
     * button to the given workflow.
     */
    private void initTracksEditDialog(TracksEditDialog tracksEditDialog, FNTDworkflow wf, WorkflowDialog wd) {
        // Set the look and feel.
        try {
            // This changes the look and feel for the whole application; a failure is reported and
            // the default stays.
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException ex) {
            FNTDoutput.error("Look and feel not installed");
        }

        JPanel contentPane = new JPanel();
        contentPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
        // The BoxLayout stacks the scroll pane and the button vertically in the order they are
        // added.
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        tracksEditDialog.list = new JList();

        tracksEditDialog.listModel = new DefaultListModel();
        tracksEditDialog.list.setModel(tracksEditDialog.listModel);
        
        JScrollPane scrollPane = new JScrollPane(tracksEditDialog.list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        contentPane.add(BorderLayout.CENTER, scrollPane);

        contentPane.add(tracksEditDialog.deleteButton);
        // The lambda keeps this dialog and workflow, so deletion always acts on the workflow given
        // here.
        tracksEditDialog.deleteButton.addActionListener(e -> deleteSelectedTracks(tracksEditDialog, wf));
      
        tracksEditDialog.setContentPane(contentPane);
        tracksEditDialog.pack();
        tracksEditDialog.setLocationByPlatform(true);
    }
    
    

    
    /**
     * Removes the selected tracks from the workflow's trackspots (their trackspots lose
     * their track number) and from the list, so that the evaluation goes on without them.
     */
    private void deleteSelectedTracks(TracksEditDialog tracksEditDialog, FNTDworkflow wf) {
        for (Object entry : tracksEditDialog.list.getSelectedValuesList()) {
            // entries read "Track N (Cc|Ff)"
            Matcher m = Pattern.compile("Track (\\d+) \\(C(\\d+)\\|F(\\d+)\\)").matcher((String) entry);
            // Entries that do not match the name format are skipped and stay in the list.
            if (!m.matches())
                continue;
            int trackNo = Integer.parseInt(m.group(1));
            // Only tracks of the parsed channel and frame are searched, so equal track numbers in
            // other channels or frames stay untouched.
            for (FNTDtrack track : wf.getTrackspots().getTracks(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))) {
                if (track.getTrackNo() == trackNo) {
                    // toDefault clears each spot's track number and links, which detaches it from
                    // the track.
                    for (FNTDtrackSpot p : track.trackSpots)
                        p.toDefault();
                }
            }
            // removeElement removes the first entry equal to this name.
            tracksEditDialog.listModel.removeElement(entry);
        }
    }
}
