/*
 * Builds unchecked exceptions whose message comes from ExceptionFormatter, so a coded failure
 * reads "Error #code" or "Error #code: info". The message-and-cause form skips the formatter and
 * keeps ready-made text.
 */
package unnamed;

/**
 * Unchecked exception carrying a numeric error code; the message is the code's formatted text.
 */
public class CodedException extends RuntimeException {

    public CodedException(int code) {
        super(ExceptionFormatter.INSTANCE.formatCode(code));
    }

    public CodedException(int code, String info) {
        super(ExceptionFormatter.INSTANCE.formatCodeWithInfo(code, info));
    }

    public CodedException(int code, Throwable cause) {
        super(ExceptionFormatter.INSTANCE.formatCode(code), cause);
    }

    public CodedException(int code, String info, Throwable cause) {
        super(ExceptionFormatter.INSTANCE.formatCodeWithInfo(code, info), cause);
    }

    /**
     * The message is used exactly as given, with no code prefix.
     */
    public CodedException(String message, Throwable cause) {
        super(message, cause);
    }
}
