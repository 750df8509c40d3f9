package de.rendavia.mticket.model.manifest;

import java.util.Date;

/**
 * A named period of the manifest (e.g. a semester) within its group.
 */
public class ManifestEntry {

    private int group_id;
    private String name;
    private Date begin;
    private Date end;

    public int getGroupId() {
        return group_id;
    }

    public void setGroupId(int groupId) {
        this.group_id = groupId;
    }

    public String getName() {
        return name;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }
}
