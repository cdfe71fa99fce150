/*
 * Window that lists tracks by name; TracksEditDialogFactory creates its list, model and delete
 * button wiring, so addTracks needs that setup first.
 */
package fntd.core.tracking;

import fntd.core.workflow.MyButton;

import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;

/**
 * shows a list with all available tracks etc.
 */
public class TracksEditDialog extends JFrame {
    JList list;
    DefaultListModel listModel;
    MyButton deleteButton = new MyButton("Delete track");
    

    /**
     * @param validOnly if true show only valid tracks
     */
    public void addTracks(FNTDtrackSpots ts,int channelIdx,int frameIdx, boolean validOnly) {
        ArrayList<FNTDtrack> tracks = ts.getTracks(channelIdx, frameIdx);
        for (FNTDtrack track : tracks) {
            if (!validOnly || track.isValidTrack()) {
                // TracksEditDialogFactory parses this name back with a regex, so both formats must
                // change together.
                String name = "Track "+track.trackNo+" (C"+channelIdx+"|F"+frameIdx+")";
                listModel.addElement(name);
            }
            
        }
    }
    
    
}
