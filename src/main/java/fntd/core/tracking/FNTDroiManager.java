/*
 * Creates an ImageJ RoiManager and, once the superclass has built its window, disables the first
 * button in its button panel.
 */
package fntd.core.tracking;

import ij.plugin.frame.RoiManager;

import java.awt.Button;
import java.awt.Component;
import java.awt.Panel;

public class FNTDroiManager extends RoiManager {
    public FNTDroiManager() {
        super();

        // Relies on child 1 of the window being a Panel whose first component is a Button; if the
        // layout differs, a cast throws ClassCastException.
        Panel buttonPanel = (Panel) this.getComponent(1);
        Component[] buttonCmps = buttonPanel.getComponents();

        // disable the possibility to add ROIs by hand
        Button addButton = (Button) buttonCmps[0];
        addButton.setEnabled(false);
    }
}
