/*
 * Stand-in for the canvas class of an outside segmentation library that Maven Central does not
 * serve. FNTD only declares a field of this type and never creates one (see README, "stubs/").
 */
package vib.segment;

public class CustomCanvas {
}
