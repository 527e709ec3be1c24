package unnamed;

import android.os.Bundle;

/**
 * Message holding a mark and a bundle of extra values. The type and the long value (a time stamp
 * added to a copy) have keys of their own, as they travel with the int or boolean value.
 */
public class Message2 {
    private CheckLevels.Mark mark;
    private Bundle extras;

    Message2(CheckLevels.Mark m) {
        this.mark = m;
        this.extras = new Bundle();
        if (this.mark.equals(CheckLevels.Mark.ERROR_MARK)) {
            this.setError(CheckResult.ERROR);
        }
    }

    Message2(Message2 other) {
        this(other.mark);
        this.extras.putAll(other.extras);
    }
    public ProgramCommand getCommand() {
        return (ProgramCommand) this.extras.get("cmd");
    }
    
    public CheckLevels.OperationType getType() {
        return (CheckLevels.OperationType) this.extras.get("type");
    }
    public int getIntValue() {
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

    public Message2 setLongValue(long value) {
        this.extras.putLong("time", value);
        return this;
    }
    
    public Message2 setType(CheckLevels.OperationType type) {
        this.extras.putSerializable("type", type);
        return this;
    }
    
    public Message2 setCommand(ProgramCommand cmd) {
        this.extras.putSerializable("cmd", cmd);
        return this;
    }

    public Message2 setIntValue(int what) {
      this.extras.putInt("", what);
      return this;
    }

    public Message2 setError(CheckResult err) {
      this.extras.putSerializable("err", err);
      return this;
    }

    public Message2 setBoolValue(boolean truth) {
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
