package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import su.norlarel.wizardprog.WPA9n;

/**
 * Searches for most recent data files
 *
 */

public class RecentFileScanner {
    /** Files list buffer */
    private ArrayList<FileEntry> files;

    /** Maximum number of files to list */
    private int limit;

    /** The only instance available */
    private static RecentFileScanner instance;

    /** Prevents instantiation */
    private RecentFileScanner(int limit) {
        this.files = new ArrayList<FileEntry>();
        this.limit = limit;
    }

    /** Returns the instance */
    public static RecentFileScanner getInstance(int limit) {
        if (instance == null) {
            instance = new RecentFileScanner(limit);
        }
        return instance;
    }

    /**
     * Collects every file under the data directory, sorts them newest first, and keeps at most
     * limit entries.
     */
    public void scan() {
        this.files.clear();

        File startDir = WPA9n.getStorage().getDataDir();
        // The set has no order, so only the sort below determines the result.
        Collection<File> fileList = collectFiles(startDir);
        File[] files = fileList.toArray(new File[0]);

        if ((files == null) || (files.length == 0)) {
            return;
        }
        
        // Each timestamp is read once, so the comparator sees fixed values even if files change
        // during the sort.
        TimestampedFile[] dFiles = new TimestampedFile[files.length];

        for (int i = 0; i < files.length; i++) {
            dFiles[i] = new TimestampedFile(files[i]);
        }
        
        // Newest first. The order among files with equal times follows the set's arbitrary order.
        Arrays.sort(dFiles);
        
        for (int i = 0; i < files.length; i++) {
            files[i] = dFiles[i].file;
        }

        // num counts down the slots still free. The loop ends when it reaches 0 or the files run
        // out.
        int num = this.limit;
        for (int i = 0; num > 0 && i < files.length; i++) {
            if (files[i].isDirectory()) {
                continue;
            }
            
            String location = getRelativePath(files[i]);
            this.files.add(new FileEntry(files[i], location));
            num--;
        }
    }
    
    /**
     * Keeps the parent path from DATA_DIR_NAME onwards. For example, a parent of
     * "/a/<DATA_DIR_NAME>/b" gives "../<DATA_DIR_NAME>/b/". If the name is absent, the result is
     * "../unknown/".
     */
    private String getRelativePath(File file) {
        String path = file.getParent();
        // The first occurrence of the name is used.
        int offset = path.indexOf(HexFormat.DATA_DIR_NAME);
        String relative = (offset >= 0) ? path.substring(offset) : "unknown";
        return ".." + File.separator + relative + File.separator;
    }
    
    /**
     * Make list of filesystem entries from specified one
     * @param dir The directory or file from which search is started
     */
    private static Collection<File> collectFiles(File dir) {
        // Recurses into every entry that is not a plain file and returns only plain files. An
        // entry that cannot be listed (missing, unreadable, not a directory) adds nothing.
        Set<File> files = new HashSet<File>();
        File[] fileList = dir.listFiles();
        if (fileList == null) return files;
        for (File file : fileList) {
            if(file.isFile()){
                files.add(file);
            } else{
                files.addAll(collectFiles(file));
            }
        }
        return files;
    }

    public ArrayList<FileEntry> getFiles() {
        return this.files;
    }
    
    /**
     * Orders by descending modification time.
     */
    @SuppressWarnings("rawtypes")
    public class TimestampedFile implements Comparable {
        /** The file */
        public File file;
        /** Timestamp */
        public long modified;
        
        TimestampedFile(File file) {
            this.file = file;
            this.modified = file.lastModified();
        }

        @Override
        public int compareTo(Object obj) {
            long modifiedOther = ((TimestampedFile)obj).modified;
            // Explicit comparisons are used instead of subtracting the times, which could overflow
            // when the long difference is narrowed to int.
            return (this.modified > modifiedOther) ? -1
                    : ((this.modified == modifiedOther) ? 0 : 1);
        }
    }
}
