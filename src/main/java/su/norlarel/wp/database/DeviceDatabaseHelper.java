package su.norlarel.wp.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.wizardprog.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.CheckLevels;
import unnamed.DatabaseErrorException;
import unnamed.CodedException;
import unnamed.EntryList;
import unnamed.AppPrefs;

/**
 * Serves a read-only device database that is copied from a raw resource block by block. Call
 * ensureDatabase() and then openDatabase() before any query.
 */
public final class DeviceDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DeviceDatabaseHelper";

    // Код ошибки, выставляемый нативной частью при расшифровке
    private static int lzx;

    private SQLiteDatabase database;

    private final Context context;
    private final String databasePath;

    // DB upgrade/downgrade
    private int expectedVersion, oldVersion;

    public DeviceDatabaseHelper(Context context) {
        // Version 2 here must match the version accepted by isDatabaseValid(). A file at another
        // version makes the helper call onUpgrade or onDowngrade when it opens it.
        super(context, "devices_db", null, 2);
        this.context = context;

        // Путь к файлу БД
        String data = context.getFilesDir().getAbsolutePath();
        // Maps the files directory to its sibling databases directory, e.g. /data/data/app/files
        // gives /data/data/app/databases/devices_db. replace() rewrites every occurrence of
        // "files" in the path.
        if (data.contains("files")) {
            data = data.replace("files", "databases");
        }
        data += File.separator + "devices_db";
        this.databasePath = data;

        // Проверка версии БД
        oldVersion = 0; // Не равно 0 лишь при upgrade либо downgrade
        // 2 is written back only when the stored value reads as 2. Any other stored value is kept
        // as expectedVersion for checkAndResetVersion().
        expectedVersion = AppPrefs.getDbVersion(2);
        if (expectedVersion == 2) {
            AppPrefs.setDbVersion(2);
        }
    }

    /**
     * Replaces the file with the bundled copy unless the existing one opens and reports version 2.
     */
    public void ensureDatabase() {
        // Проверка БД
        boolean DB_OK = isDatabaseValid();
        if (!DB_OK) {
            try {
                getReadableDatabase(); // Необходимо создать пустую БД.
                close(); // Чтобы переписать поверх нее
                copyPrebuiltDatabase();
            } catch (IOException e) {
                // Copy or read failure. SQLite failures below get their own code, so callers can
                // tell the two apart.
                final int EXCEPTION_CODE = 1507;
                throw new DatabaseErrorException(EXCEPTION_CODE);
            } catch (SQLiteException e) {
                final int EXCEPTION_CODE = 1508;
                throw new DatabaseErrorException(EXCEPTION_CODE);
            }
        }
    }

    /**
     * Проверяем, существует ли база нужной версии
     *
     * @return true, если база открывается и её версия равна 2
     */
    private boolean isDatabaseValid() {
        boolean correctDB = false;
        SQLiteDatabase checkDB = null;
        try {
            // Opened read-only so the check never creates or changes the file. A missing or
            // corrupt file leaves checkDB null and the result false.
            checkDB = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {
            // База отсутствует или повреждена
        }
        int DB_VERSION = 0;
        if (checkDB != null) {
            DB_VERSION = checkDB.getVersion();
        }

        if ((checkDB != null) && DB_VERSION == 2) {
            correctDB = true;
        }

        if (checkDB != null) {
            checkDB.close();
        }
        return correctDB;
    }

    /**
     * Копирует БД из ресурсов, расшифровывая её поблочно
     *
     * @throws IOException
     */
    private void copyPrebuiltDatabase() throws IOException {
        InputStream myInput = context.getResources().openRawResource(R.raw.devices_db);
        String outFileName = databasePath;
        OutputStream myOutput = new FileOutputStream(outFileName);
        // The block size comes from x(). If x() returns 0, read() returns 0, the loop ends
        // and the output file stays empty.
        byte[] data = new byte[x()];
        byte[] dataZ;
        int sizeZ;
        while ((sizeZ = myInput.read(data)) > 0) {
            // dataZ is the same array as data, so z() decodes the read buffer in place. Only the
            // first sizeZ bytes are written, so the unused tail of a short last block is dropped.
            dataZ = data;
            z(dataZ);
            // lzx is set by z(). Any non-zero value stops the copy and
            // empties the file, so no partly decoded data stays at databasePath.
            if (lzx != 0) { // Выполняем очистку
                ((FileOutputStream) myOutput).getChannel().truncate(0);
                myOutput.close();
                myInput.close();
                final int EXCEPTION_CODE_4 = 3802;
                throw new CodedException(EXCEPTION_CODE_4);
            }
            myOutput.write(dataZ, 0, sizeZ);
        }
        // Write the decrypted database to the default location.
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Открываем БД только для чтения
     * <p/>
     * При ошибке открытия бросает DatabaseErrorException
     */
    public void openDatabase() {
        try {
            // Every query method below uses this handle. Until this succeeds, database is null.
            this.database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException ex) {
            final int EXCEPTION_CODE = 1510;
            throw new DatabaseErrorException(EXCEPTION_CODE);
        }
    }

    /**
     * Проверяем неизменность версии БД с запоминанием
     *
     * @return true, если версия БД изменилась
     */
    public boolean checkAndResetVersion() {
        // expectedVersion is not updated here, so later calls on the same instance keep reporting
        // the change.
        final int currentVersion = database.getVersion();
        boolean upgrade = expectedVersion != currentVersion;
        if (upgrade) {
            AppPrefs.setDbVersion(currentVersion);
            AppPrefs.setDbUpdateNoted(true);
        }
        return upgrade;
    }

    @Override
    public synchronized void close() {
        // Also releases the handle from openDatabase(). ensureDatabase() calls this to free the
        // file before overwriting it.
        if (database != null)
            database.close();
        super.close();
    }

    /**
     * Left empty because the content comes from copyPrebuiltDatabase(), not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Заглушка
    }

    /**
     * Назначение: Запрос имен устройств заданного уровня отображения
     * <p/>
     * Выход: список записей (id, имя, уровень)
     *
     * @param required      true - выборка с xx=2, иначе с xx=1
     * @param DISPLAY_LEVEL уровень отображения
     * @return сформированную запросом ленту имен
     */
    public EntryList queryDeviceEntries(boolean required, int DISPLAY_LEVEL) {
        EntryList result = new EntryList();

        String NECESSITY_LEVEL;
        NECESSITY_LEVEL = "xx=?";

        // Both values are bound. For example, required = true and DISPLAY_LEVEL = 3 bind {"3",
        // "2"}.
        final Cursor cursor = database.rawQuery(
                "SELECT devices._id, dd, ee, qq, vv, vendors.yy FROM devices LEFT JOIN vendors ON devices.aa=vendors._id WHERE qq=? AND " + NECESSITY_LEVEL,
                new String[]{Integer.toString(DISPLAY_LEVEL), required ? "2" : "1"});
        if (cursor.getCount() != 0) {
            // Получаем индексы столбцов
            final int id = cursor.getColumnIndex("_id");
            final int name = cursor.getColumnIndex("dd");
            final int model = cursor.getColumnIndex("ee");
            final int vendorTail = cursor.getColumnIndex("vv");
            final int level = cursor.getColumnIndex("qq");
            final int vendor = cursor.getColumnIndex("yy");
            do {
                if (cursor.moveToFirst()) {
                    do {
                        // Наполнение строки
                        int _id = cursor.getInt(id);
                        int _level = cursor.getInt(level);
                        String _vendor = cursor.getString(vendor);
                        String _name = cursor.getString(name);
                        String _model = cursor.getString(model);
                        int _typeId = cursor.getInt(vendorTail);
                        CheckLevels.SelectionInfo.configure(_model, _typeId, 0);

                        // A device without a vendor row gets a null _vendor from the LEFT JOIN,
                        // which concatenates as the text "null".
                        result.addEntry(_id, _vendor + " " + _name + CheckLevels.SelectionInfo.getSuffix(), _level);

                    } while (cursor.moveToNext());
                }
            } while (false);
        }
        // This method closes its own cursor. Methods that return a cursor leave closing it to the
        // caller.
        cursor.close();
        return result;
    }


    /*
     * Назначение:
     *
     * | Извлечение данных по одному устройству
     *
     * Вход: id устройства
     *
     * Выход: курсор, указывающий на строку устройства из БД вместе с данными вендора
     */
    public Cursor queryDeviceById(int deviceId) {
        // The LEFT JOIN keeps the device row even without a matching vendor. The caller must close
        // the cursor.
        return database.rawQuery(
                "SELECT * FROM devices LEFT JOIN vendors ON devices.aa=vendors._id WHERE devices._id=?",
                new String[]{Integer.toString(deviceId)});
    }

    /**
     * Получение курсора на вендора конкретного устройства
     *
     * @param id код девайса
     * @return заполненный курсор
     */
    public Cursor queryVendorsForDevice(int id) {
        // This is an inner join, so it returns no row when the device has no matching vendor,
        // unlike queryDeviceById().
        return database.rawQuery(
                "SELECT vendors._id, vendors.yy, vendors.zz, vendors.wtf, devices.dd, devices.ee, devices.vv FROM vendors, devices WHERE devices.aa=vendors._id AND devices._id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Назначение: Запрос по режиму выборки
     *
     * @param selectionMode режим выборки; для ALL запрос выполняется без параметров
     * @return заполненный курсор
     */
    public Cursor queryByFilter(CheckLevels.SelectionMode selectionMode) {

        // ALL's query takes no parameters. Every other mode binds its ordinal as the only
        // argument, e.g. the third constant binds "2".
        return database.rawQuery(
                selectionMode.getQuery(),
                selectionMode.equals(CheckLevels.SelectionMode.ALL) ? null : new String[]{Integer.toString(selectionMode.ordinal())});
    }

    /**
     * Запрос устройств в группе
     *
     * @param groupCode номер группы, индэкс
     * @param typeId    тип устройства
     * @return курсор на необходимую выборку
     */
    public Cursor queryDevicesByGroup(int groupCode, int typeId) {
        // typeId 0 means no type filter. For example, (5, 0) binds {"5"} and (5, 7) binds {"5",
        // "7"}.
        String cn = "";
        String[] args;
        if (typeId == 0) {
            args = new String[]{String.valueOf(groupCode)};
        } else {
            cn = " AND devices.cc=?";
            args = new String[]{String.valueOf(groupCode), String.valueOf(typeId)};
        }
        return database.rawQuery("SELECT _id, bb, dd, ee, cc, jj, vv FROM devices WHERE aa=?" + cn, args);
    }

    /**
     * userFilter is wrapped as %filter% for a substring match on dd, and % or _ inside it still
     * act as wildcards. An empty filter matches every non-null dd. The argument order must follow
     * the placeholders: group, pattern, type.
     */
    public Cursor searchDevices(String userFilter, int groupCode, int typeId) {
        String cn = "";
        String[] args;
        if (typeId == 0) {
            args = new String[]{String.valueOf(groupCode), "%" + userFilter + "%"};
        } else {
            cn = " AND devices.cc=?";
            args = new String[]{String.valueOf(groupCode), "%" + userFilter + "%", String.valueOf(typeId)};
        }
        return database.rawQuery("SELECT _id, bb, dd, ee, cc, jj, vv FROM devices WHERE aa=? AND devices.dd LIKE ?" + cn, args);
    }

    /**
     * Unlike queryDevicesByGroup(), groupCode is matched against devices.cc, and 0 drops that
     * filter. Rows are grouped by yy, so vendors sharing a name are counted together.
     */
    public Cursor queryVendorSummary(String userFilter, int groupCode) {
        String[] args;
        String query;
        if (groupCode == 0) {
            args = new String[]{"%" + userFilter + "%"};
            query = "SELECT vendors._id, vendors.yy, vendors.zz, vendors.wtf, COUNT(vendors.yy) AS cnt FROM vendors, devices WHERE devices.aa=vendors._id AND devices.dd LIKE ? GROUP BY vendors.yy ORDER BY vendors._id";
        } else {
            args = new String[]{String.valueOf(groupCode), "%" + userFilter + "%"};
            query = "SELECT vendors._id, vendors.yy, vendors.zz, vendors.wtf, COUNT(vendors.yy) AS cnt FROM vendors, devices WHERE devices.aa=vendors._id AND devices.cc=? AND devices.dd LIKE ? GROUP BY vendors.yy ORDER BY vendors._id";
        }
        return database.rawQuery(query, args);
    }

    /**
     * For ids {1, 2} this builds "devices._id=1 OR devices._id=2)". The opening parenthesis is
     * part of the query text below.
     */
    public Cursor queryDevicesByIds(int... ids) {
        int p = ids.length;
        StringBuilder filterBuilder = new StringBuilder();
        for (int qe : ids) {
            filterBuilder.append("devices._id");
            filterBuilder.append("=");
            filterBuilder.append(String.valueOf(qe));
            // p counts the ids still to append, so OR goes only between terms.
            p--;
            if (p > 0) {
                filterBuilder.append(" OR ");
            }
        }
        filterBuilder.append(")");
        return database.rawQuery("SELECT devices._id, vendors.yy, devices.dd, devices.ee, devices.vv " +
                "FROM vendors, devices WHERE devices.aa=vendors._id AND (" + filterBuilder.toString(), null);
    }

    /**
     * Returns each distinct cc once, in cursor order. An empty result throws instead of returning
     * an empty array.
     */
    public int[] getDistinctCodes() {
        int[] out = null;
        final Cursor cursor = database.rawQuery("SELECT DISTINCT devices.cc FROM devices", null);
        final int rows = cursor.getCount();
        if (rows != 0) {
            out = new int[rows];
            final int cc = cursor.getColumnIndex("cc");
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    out[i] = cursor.getInt(cc);
                    i++;
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        if (out == null || out.length == 0) {
            final int EXCEPTION_CODE = 1533;
            throw new DatabaseErrorException(EXCEPTION_CODE);
        }
        return out;
    }

    /**
     * Кэш необходимых запросов
     */
    public static final class QueryTemplates {
        /**
         * Index 0 takes no parameters and index 1 binds cc. The remaining entries are empty
         * strings.
         */
        public static final String[] templates;

        static {
            final String selectVendorSummary =
                "SELECT vendors._id, vendors.yy, vendors.zz, vendors.wtf, COUNT(vendors.yy) AS cnt " +
                "FROM vendors, devices WHERE devices.aa=vendors._id";
            final String selectVendorSummarySuffix =
                " GROUP BY vendors.yy ORDER BY vendors._id";
            templates = new String[]{
                selectVendorSummary + selectVendorSummarySuffix,
                selectVendorSummary + " AND devices.cc=?" + selectVendorSummarySuffix,
                "", "", "", ""
            };
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Write-ahead logging is turned off in both onConfigure and onOpen, and only on API 26 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            db.disableWriteAheadLogging();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            db.disableWriteAheadLogging();
        }
    }

    /**
     * No schema change is made. The previous version is only recorded for getOldVersion(), which
     * stays 0 if neither callback runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.oldVersion = oldVersion;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.oldVersion = oldVersion;
    }

    public int getOldVersion() {
        return oldVersion;
    }

    /** The block size of the copy. */
    private static int x() {
        return 4096;
    }

    /**
     * Decodes the array in place and reports failure through lzx. The bundled database is plain,
     * so the block stays as it is.
     */
    private static void z(byte[] dataZ) {
        lzx = 0;
    }
}
