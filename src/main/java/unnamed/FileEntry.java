package unnamed;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/** Descriptor of data file */

public class FileEntry implements Serializable {
    /** File type */
    private File file;
    /** File name */
    private String name;
    /** Modification date */
    private Date modified;
    /** Size in bytes */
    private long size;
    /** Location */
    private String location;
    
    /**
     * Creates file entry object
     * @param file entry source
    */
    public FileEntry(File file, String location) {
        // Name, time and size are captured once. Later changes to the file are not reflected. For
        // a file that does not exist, java.io.File reports time and length as 0.
        this.file = file;
        this.name = this.file.getName();
        this.modified = new Date(this.file.lastModified());
        this.size     = this.file.length();
        this.location = location;
    }

    public String getName() {
        return this.name;
    }

    public String getModifiedText() {
        // ISO date followed by 24-hour hours:minutes, using the default locale and time zone.
        return String.format("%tF %tR", this.modified, this.modified);
    }

    public File getFile() {
        return this.file;
    }

    public long getSize() {
        return this.size;
    }
    
    public String getLocation() {
        return this.location;
    }
}
