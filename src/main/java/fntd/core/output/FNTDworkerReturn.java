package fntd.core.output;

/**
 * Return codes of the workers' doInBackground.
 */
public class FNTDworkerReturn {
	public static final Integer ALL_OK = 0;
}
