/*
 * Prints a start banner, passes one prepared argument array for the process command to the
 * standalone entry point, and then prints a closing banner; message returns a fixed confirmation
 * string.
 */
package fntd;

import fntd.interfaces.Standalone;

/*
 * Manual test run of the standalone interface with a set of example arguments.
 */
public class Test {


	/**
	 * Returns a constant text and touches no state.
	 */
	public static String message() {
		return "Connection to FNTD java package established.";
	}
	
	
	public static void main(String[] args) throws Exception {
		System.out.println("###################\nStarting test run...\n###################\n");
		
		
		// Each array mimics a command line: the first entry names the command, and most flags are
		// followed by their value.
		String [] processArgs  = {"process", "-s", "lf01", "-i", "D:\\temp\\jdoe\\MN10002-mid.tif", "-o", "D:\\temp\\jdoe\\options1.xml", };
		String [] processArgs2  = {"process", "-s", "TestImage4b", "-i", "./src/main/resources/Tests/TestImage4.zip", "-o", "./src/main/resources/Tests/TestImage4b.xml", "-U"};
		String [] processArgsX  = {"process", "-s", "lf01", "-i", "D:\\00 - Einstellungen\\host.example\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01_small_2x2.tif", "-o", "D:\\00 - Einstellungen\\host.example\\Dropbox\\Beruf\\Workspace\\FNTD library test and report\\lf01.xml", "-x"};
		String [] viewArgs     =  {"view", "-f", "./lf01.fntd"};	
		String [] viewArgs2    = {"view", "-s", "TestImage4b", "-i", "./TestImage4b_processedImage.tif", "-o", "./src/main/resources/Tests/TestImage4b.xml", "-r", "./TestImage4b"};
		String [] luArgs    = {"view", "-f", "./lf01.fntd"};
		String [] helpArgs    = {"--help"};
		String [] noArgs    = {};
		String [] unpackArgs    = {"unpack", "-f", "./lf01.fntd"};

		
		// An exception thrown here leaves main, so the closing banner is then not printed.
		Standalone.main(processArgs);

		System.out.println("###################\n...test run finished.\n###################\n");
	}
	
}
