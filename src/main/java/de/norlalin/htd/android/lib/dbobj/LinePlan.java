package de.norlalin.htd.android.lib.dbobj;

import java.util.Date;

/**
 * A line plan file of a region; downloaded when it has a local file name.
 */
public class LinePlan {
    private final int kvpId;
    private final String name;
    private final String fileType;
    private final Date date;
    private final String localFileName;

    public LinePlan(int kvpId, String name, String fileType, Date date, String localFileName) {
        this.kvpId = kvpId;
        this.name = name;
        this.fileType = fileType;
        this.date = date;
        this.localFileName = localFileName == null ? "" : localFileName;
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
        return localFileName.length() > 0;
    }

    public String getLocalFileName() {
        return localFileName;
    }
}
