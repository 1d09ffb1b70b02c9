/*
 * Holds one node of a hierarchy parsed from JSON by Gson and stored through the DbEntity base,
 * where each node points up through parentId and carries tier and leaf numbers. The JSON "id"
 * lands in netId, kept apart from the local row id in the base class. An isChecked flag is set
 * through setChecked.
 */
package com.tormelio.video.entitys;

import com.google.gson.annotations.SerializedName;

public class AddressEntity extends DbEntity {

    /**
     * id : 1
     * parentId : 0
     * tier : 1
     * leaf : 0
     * name : 安徽
     */

    private static final long serialVersionUID = -1711039229272495768L;
    /**
     * Gson maps JSON "id" here, so getId and setId work on this server id, not on the local row id
     * from getDbId.
     */
    @SerializedName("id")
    private  long netId;
    private  long parentId;
    private  int tier;
    private  int leaf;

    private String name;
    private boolean isChecked;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public long getId() {
        return netId;
    }

    public void setId(long id) {
        this.netId = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getTier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }

    public int getLeaf() {
        return leaf;
    }

    public void setLeaf(int leaf) {
        this.leaf = leaf;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * The int id and parentId widen to the long fields; isChecked stays false.
     */
    public AddressEntity(int id, int parentId, int tier, int leaf, String name) {
        this.netId = id;
        this.parentId = parentId;
        this.tier = tier;
        this.leaf = leaf;
        this.name = name;
    }

	public  AddressEntity() {
		
	}

    /**
     * Leaves parentId, tier and leaf at 0.
     */
    public AddressEntity(long netId, String name) {
        this.netId = netId;
        this.name = name;
    }

    @Override
    public String toString() {
        return "AddressEntity{" +
                "id=" + netId +
                ", parentId=" + parentId +
                ", tier=" + tier +
                ", leaf=" + leaf +
                ", name='" + name + '\'' +
                '}';
    }
}
