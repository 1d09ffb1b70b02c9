/*
 * Wraps a Gson-parsed response with a string tag under area and a list of AddressEntity nodes
 * under areas.
 */
package com.tormelio.video.entitys;

import java.io.Serializable;
import java.util.ArrayList;

public class AddressResult implements Serializable {

    /**
     * area : article
     * areas : [{"id":1,"parentId":0,"tier":1,"leaf":0,"name":"安徽"}]
     */
    private static final long serialVersionUID = -2601861437039951610L;

    private String area;
    private ArrayList<AddressEntity> areas;


    /**
     * Returns the stored list itself, so changes to it show here; it is null when the JSON lacks
     * areas.
     */
    public ArrayList<AddressEntity> getAreas() {
        return areas;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setAreas(ArrayList<AddressEntity> areas) {
        this.areas = areas;
    }

    @Override
    public String toString() {
        return "AddressResult{" +
                "area='" + area + '\'' +
                ", areas=" + areas +
                '}';
    }
}
