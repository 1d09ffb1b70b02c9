package com.tormelio.video.entitys;

import com.google.gson.annotations.SerializedName;

/**
 * 科室. JSON "id" maps to netId, which getId exposes; getDbId is the local row.
 */
public class Department extends DbEntity {

    /**
     * id : 1
     * name : 内科
     */
    @SerializedName("id")
    private long netId;
    private String name;
    /**
     * Not in the JSON; defaults to false.
     */
    private boolean isChecked;

    public Department() {
    }

    public Department(long netId, String name) {
        this.netId = netId;
        this.name = name;
    }

    public long getId() {
        return netId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
