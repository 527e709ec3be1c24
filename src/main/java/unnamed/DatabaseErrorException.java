package unnamed;

import android.database.sqlite.SQLiteException;

/**
 * Ошибка базы данных, сообщение которой формируется по коду ошибки.
 */
public class DatabaseErrorException extends SQLiteException {
    private DatabaseErrorException(final String message) {
        super(message);
    }

    /**
     * The message text comes from the formatted error code, not from the caller.
     */
    public DatabaseErrorException(final int errorCode) {
        this(ExceptionFormatter.INSTANCE.formatCode(errorCode));
    }
}
