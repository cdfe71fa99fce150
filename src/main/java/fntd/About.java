package fntd;

/**
 * Version statement of FNTD, printed by every command of the standalone application.
 */
public class About {
	public static final String VERSION = "0.9.7";

	public static void printVersionStatement() {
		System.out.println("FNTD " + VERSION + " - identification and evaluation of ion tracks in fluorescent nuclear track detector images\n");
	}
}
