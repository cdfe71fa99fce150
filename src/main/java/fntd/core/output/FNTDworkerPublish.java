package fntd.core.output;

/**
 * What a worker publishes to its listeners; type 1 is a message.
 */
public class FNTDworkerPublish {
	final int type;
	final String message;

	public FNTDworkerPublish(int type) {
		this(type, "");
	}

	public FNTDworkerPublish(int type, String message) {
		this.type = type;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
