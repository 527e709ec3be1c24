/*
 * Fourteen handlers, each returning a boolean; six receive the CheckResult in question and the
 * other eight take no argument.
 */
package unnamed;

/**
 * Handlers that CheckResult.evaluate calls, one for each kind of result that needs handling.
 */
public interface RuleSet {
	public boolean onOvercurrent();

	public boolean onLockEvent(CheckResult result);

	public boolean onBlankTestError();

	public boolean onMemoryRead(CheckResult result);

	public boolean onTimeout();

	public boolean onConfigResult(CheckResult result);

	public boolean onAdapterError();

	public boolean onLockResult(CheckResult result);

	public boolean onWriteVerifyError();

	public boolean onUserIdResult(CheckResult result);

	public boolean onInternalVerifyError();

	public boolean onPureVerifyResult(CheckResult result);

	public boolean onChecksumsReady();

	public boolean onCalibrationRead();
}
