package unnamed;

/**
 * Lock, write, execute, view, hide and temporary states, each paired with a check against a
 * CheckResult.
 */
public interface RuleSet {
	public boolean isLocked();

	public boolean allowsLock(CheckResult result);

	public boolean isWritable();

	public boolean allowsWrite(CheckResult result);

	public boolean isExecutable();

	public boolean allowsExecute(CheckResult result);

	public boolean isVisible();

	public boolean allowsView(CheckResult result);

	public boolean isHidden();

	public boolean allowsHide(CheckResult result);

	public boolean isTemporary();

	public boolean allowsTemporary(CheckResult result);

	public boolean isSpecial();

	public boolean isDefault();
}
