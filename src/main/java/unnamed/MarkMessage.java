/*
 * Carries a mark plus typed values in a Bundle; the setters return this so calls can be chained.
 * An error mark always starts with a generic error result, which a later setError replaces.
 */
package unnamed;

import android.os.Bundle;

/**
 * Message holding a mark and a bundle of extra values. The type and the long value (a time stamp
 * added to a copy) have keys of their own, as they travel with the int or boolean value.
 */
public class MarkMessage {
    private CheckLevels.Mark mark;
    private Bundle extras;

    MarkMessage(CheckLevels.Mark m) {
        this.mark = m;
        this.extras = new Bundle();
        // The mark must not be null, because equals is called on it here and in the checks below.
        if (this.mark.equals(CheckLevels.Mark.ERROR_MARK)) {
            this.setError(CheckResult.ERROR);
        }
    }

    MarkMessage(MarkMessage other) {
        this(other.mark);
        // Runs after the mark constructor, so the copied extras, including any error, override the
        // default error of an error mark.
        this.extras.putAll(other.extras);
    }
    public ProgramCommand getCommand() {
        // Bundle.get returns null for a value never set, so this getter, getType and getError then
        // give null; the casts accept null.
        return (ProgramCommand) this.extras.get("cmd");
    }
    
    public CheckLevels.OperationType getType() {
        return (CheckLevels.OperationType) this.extras.get("type");
    }
    public int getIntValue() {
      // Unset numeric and boolean values read as Bundle's defaults: 0, 0L and false.
      return this.extras.getInt("");
    }
    public CheckResult getError() {
        return (CheckResult) this.extras.get("err");
    }

    public long getLongValue() {
        return this.extras.getLong("time");
    }

    public boolean getBoolValue() {
      return this.extras.getBoolean("");
    }

    public MarkMessage setLongValue(long value) {
        this.extras.putLong("time", value);
        return this;
    }
    
    public MarkMessage setType(CheckLevels.OperationType type) {
        this.extras.putSerializable("type", type);
        return this;
    }
    
    public MarkMessage setCommand(ProgramCommand cmd) {
        this.extras.putSerializable("cmd", cmd);
        return this;
    }

    public MarkMessage setIntValue(int what) {
      this.extras.putInt("", what);
      return this;
    }

    public MarkMessage setError(CheckResult err) {
      this.extras.putSerializable("err", err);
      return this;
    }

    public MarkMessage setBoolValue(boolean truth) {
        this.extras.putBoolean("", truth);
        return this;
    }

    public boolean isStartMark() {
        return this.mark.equals(CheckLevels.Mark.START_MARK);
    }

    public boolean isErrorMark() {
        return this.mark.equals(CheckLevels.Mark.ERROR_MARK);
    }
    
    public boolean isMemCorrectionMark() {
        return this.mark.equals(CheckLevels.Mark.MEM_CORRECTION_MARK);
    }
}
