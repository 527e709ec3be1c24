/*
 * Singleton that, on each scan, rebuilds a list holding at most one entry per device mode from the
 * internal storage directory. For mode indices 0 to limit-1, it lists files whose names end in a
 * dot plus the mode's string or display name, and keeps the first match if it exists. getFiles
 * returns the same list object that scan clears and refills.
 */
package unnamed;

import com.wizardprog.mobile.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import su.norlarel.wizardprog.WPA9n;

public class FileScanner {
    /** Files list buffer */
    private ArrayList<FileEntry> files;
    
    /** Number of device modes to scan files for */
    private int limit;
    
    /** The only instance available */
    private static FileScanner instance;
    
    /** Prevents instantiation */
    private FileScanner(int limit) {
        this.files = new ArrayList<FileEntry>();
        this.limit = limit;
    }
    
    /** Returns the instance */
    public static FileScanner getInstance(int domains) {
        // The limit is fixed by the first call; later calls ignore their argument.
        if (instance == null) {
            instance = new FileScanner(domains);
        }
        return instance;
    }
    
    public void scan() {
        this.files.clear();
        File startDir = WPA9n.getStorage().getInternalDir();
        final String location = HexFormat.getString(R.string.a02_file_list_internal) + File.separator;
        // For example, a limit of 3 checks modes 0, 1 and 2 and adds up to three entries.
        for (int i = 0; i < this.limit; i++) {
            final String FILTER   = "." + DeviceMode.ofIndex(i).toString();
            final String FILTER_2 = "." + DeviceMode.ofIndex(i).getDisplayName();
            File f = null;
            String[] fileList = startDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return (filename.endsWith(FILTER) || filename.endsWith(FILTER_2));
                }
            });

            // list returns null when the directory cannot be listed; a mode with no matching file
            // adds nothing.
            if ((fileList == null) || (fileList.length == 0)) {
                continue;
            }

            // Only the first returned name is used, and File.list gives no order, so with several
            // matches the one kept is unspecified.
            f = new File(startDir, fileList[0]);

            if (f.exists()) {
                this.files.add(new FileEntry(f, location));
            }
        }
    }

    public ArrayList<FileEntry> getFiles() {
        return this.files;
    }
}
