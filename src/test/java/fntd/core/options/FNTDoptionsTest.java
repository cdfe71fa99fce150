/*
 * Tests XML persistence of the options. Reflection moves every public field of every public option
 * group away from its default, then the options are saved, read back and compared field by field.
 * A second test expects FNTDerror for a file declaring version 1.3.
 */
package fntd.core.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import fntd.core.output.FNTDoutput;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FNTDoptionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Every value of every group, set away from its default, comes back from the options file. */
	@Test
	public void xmlRoundTripKeepsAllValues() throws Exception {
		FNTDoptions options = new FNTDoptions();
		// n counts the fields and also makes each new value distinct. A double default of 0
		// becomes 0.123·n, and each int goes up by n ≥ 1.
		int n = 0;
		for (Field g : FNTDoptions.class.getFields()) {
			Object group = g.get(options);
			for (Field f : group.getClass().getFields()) {
				n++;
				Class<?> t = f.getType();
				if (t == double.class) f.setDouble(group, f.getDouble(group) * 1.5 + 0.123 * n);
				else if (t == int.class) f.setInt(group, f.getInt(group) + n);
				else if (t == boolean.class) f.setBoolean(group, !f.getBoolean(group));
				else f.set(group, "None");
			}
		}
		// This fails as soon as an option field is added or removed, so the reflective setup
		// cannot silently miss a new type.
		assertEquals(33, n);

		File file = tmp.newFile("options.xml");
		options.saveAsXML(file.getPath());
		FNTDoptions read = new FNTDoptions(file.getPath());

		FNTDoptions defaults = new FNTDoptions();
		for (Field g : FNTDoptions.class.getFields()) {
			for (Field f : g.getType().getFields()) {
				String name = g.getName() + "." + f.getName();
				Object expected = f.get(g.get(options));
				// This guards the test itself: a value that still equals its default, such as a
				// String that already is "None", would prove nothing by surviving the round trip.
				assertNotEquals(name, f.get(g.get(defaults)), expected);
				assertEquals(name, expected, f.get(g.get(read)));
			}
		}
	}

	@Test(expected = FNTDoutput.FNTDerror.class)
	public void optionsFileOlderThan2_0IsRefused() throws Exception {
		File file = tmp.newFile("old.xml");
		// This is a minimal file with FileVersion 1.3. The test passes only if the constructor
		// throws FNTDerror.
		Files.write(file.toPath(), ("<FNTDoptions FileVersion=\"1.3\">"
				+ "<SampleOptions voxelSize_x_um=\"0.5\"/></FNTDoptions>").getBytes(StandardCharsets.UTF_8));
		new FNTDoptions(file.getPath());
	}
}
