/*
 * Keeps one instance, built from the application context, that works out all folder paths once.
 * Shared-storage folders sit under the app's root, and the internal folder is the app's files dir.
 * checkStorage() only measures free space. The work and firmware folders exist only after
 * createWorkDir() has succeeded.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders: the data folder with the firmwares folder and the crash log, the work folder
 * with the session log, both on shared storage, and the internal folder of the last-read images.
 */
public final class StorageManager {

    /** Below this much free space on shared storage the app does not start. */
    private static final long MIN_FREE_BYTES = 1024 * 1024;

    private static StorageManager instance;

    private final File internalDir;
    private final File dataDir;
    private final File workDir;
    private final File firmwareDir;

    /**
     * isBlocked() is true when storage stops a normal start; the message then says why.
     */
    public static final class StorageState {
        private final boolean blocked;
        private final String message;

        StorageState(boolean blocked, String message) {
            this.blocked = blocked;
            this.message = message;
        }

        public boolean isBlocked() {
            return blocked;
        }

        public boolean hasWarning() {
            return message != null;
        }

        public String getMessage() {
            return message;
        }
    }

    private StorageManager(Context context) {
        // The layout is the root under shared storage, the data folder in it, and the work and
        // firmware folders in data.
        File root = new File(Environment.getExternalStorageDirectory(), HexFormat.appDir);
        internalDir = context.getFilesDir();
        dataDir = new File(root, HexFormat.DATA_DIR_NAME);
        workDir = new File(dataDir, "work");
        firmwareDir = new File(dataDir, HexFormat.FIRMWARE_DIR);
    }

    public static StorageManager getInstance(Context context) {
        // Storing the application context keeps a passed-in activity from being held by the static
        // instance.
        if (instance == null) instance = new StorageManager(context.getApplicationContext());
        return instance;
    }

    public StorageState checkStorage() {
        File root = Environment.getExternalStorageDirectory();
        long free = root.getUsableSpace();
        // Example: 512000 usable bytes is below 1048576, so the state blocks and its message names
        // the folder and the byte count; the non-blocking state has no warning.
        return free < MIN_FREE_BYTES
                ? new StorageState(true, "Free space on " + root + ": " + free + " bytes")
                : new StorageState(false, null);
    }

    public boolean createWorkDir() {
        // The mkdirs results are ignored; the check afterwards decides, so folders that already
        // existed count as success.
        workDir.mkdirs();
        firmwareDir.mkdirs();
        return hasWorkDirStructure();
    }

    public boolean hasWorkDirStructure() {
        return workDir.isDirectory() && firmwareDir.isDirectory();
    }

    public File getDataDir() {
        return dataDir;
    }

    public File getWorkDir() {
        return workDir;
    }

    public File getInternalDir() {
        return internalDir;
    }

    public File getFirmwareDir() {
        return firmwareDir;
    }
}
