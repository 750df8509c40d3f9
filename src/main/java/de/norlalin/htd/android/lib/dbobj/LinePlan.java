/*
 * Describes a region's line plan with its date and whether a local copy exists. The download flag
 * is computed once, and the local file name is rebuilt from the name and the file type.
 */
package de.norlalin.htd.android.lib.dbobj;

import java.util.Date;

/**
 * A line plan file of a region, kept as NAME.TYPE once downloaded.
 */
public class LinePlan {
    private final int kvpId;
    private final String name;
    private final String fileType;
    private final Date date;
    private final boolean downloaded;

    public LinePlan(int kvpId, String name, String fileType, Date date, String localFileName) {
        this.kvpId = kvpId;
        this.name = name;
        this.fileType = fileType;
        this.date = date;
        // Only a non-null, non-empty localFileName counts as downloaded; the name passed in is not
        // kept.
        this.downloaded = localFileName != null && localFileName.length() > 0;
    }

    public int getKvpId() {
        return kvpId;
    }

    public String getName() {
        return name;
    }

    public String getFileType() {
        return fileType;
    }

    public Date getDate() {
        return date;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * Built from name and fileType, so "city" and "pdf" give "city.pdf", whatever name the
     * constructor was given.
     */
    public String getLocalFileName() {
        return name + "." + fileType;
    }
}
