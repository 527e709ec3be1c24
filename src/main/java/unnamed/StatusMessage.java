/*
 * Turns a string resource into a message. Format arguments are applied first, then the extras are
 * added with spaces. Last, ERROR puts the error label and a colon in front, and PROCESS adds an
 * ellipsis at the end.
 */
package unnamed;

import com.wizardprog.mobile.R;

public class StatusMessage {
	
	/**
	 * Shared by all instances; ERROR messages cut it back to prefixLength before appending.
	 */
	private static StringBuilder prefix = new StringBuilder(HexFormat.getString(R.string.label_error)).append(": ");
	/**
	 * The length of the label plus ": ", taken once, before any message has been appended.
	 */
	private static final int prefixLength = prefix.length();
	
	private int resourceId;
	private MessageKind kind;
	private Object[] args, extras;
	private boolean hasArgs, hasExtras;

	public StatusMessage(int resourceId) {
		this.resourceId = resourceId;
		hasExtras = hasArgs = false;
		kind = MessageKind.ORDINAL;
	}
	
	public StatusMessage(MessageKind kind, int resourceId) {
		this(resourceId);
		this.kind = kind;
	}
	
	public StatusMessage withArgs(Object... args) {
		// A null array leaves earlier arguments and the flag unchanged.
		if (args != null) {
			this.args = args;
			hasArgs = true;
		}
		return this;
	}
	
	public StatusMessage withExtras(Object... extras) {
		if (extras != null) {
			this.extras = extras;
			hasExtras = true;
		}
		
		return this;
	}
	
	private String decorate(String message) {
		
		// Extras are appended with spaces before the kind prefix or suffix is added.
		if (hasExtras) {
			StringBuilder info = new StringBuilder(message);
			for (Object o: extras)
				info.append(" ").append(o);
			
			message = info.toString();
		}
		
		switch (kind) {
			case ERROR:
				// Cutting back first drops the previous error text still held in the shared
				// builder.
				prefix.setLength(prefixLength);
				prefix.append(message);
				return prefix.toString();
			case PROCESS:
				return message + " ...";
		}
		
		return message;
	}
	
	public String build() {
		String message = HexFormat.getString(resourceId);
		// Formatting runs before decoration, so a % in extras or the prefix stays as it is.
		return decorate(hasArgs ? String.format(message, args) : message);
	}
	
	public enum MessageKind {
		ORDINAL,
		PROCESS,
		ERROR
	}
}
