/*
 * Holds one package-visible ImageJ RoiManager field, which starts as null.
 */
package fntd.core.display;

import ij.plugin.frame.RoiManager;

public class ROIs {
	RoiManager rm;
}
