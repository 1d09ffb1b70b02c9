/*
 * Serializable holder for a hospital name, which can only be read.
 */
package com.tormelio.video.entitys;

import java.io.Serializable;

/**
 * 医院
 */
public class Hospital implements Serializable {

    /**
     * name : 医院名
     */
    private String name;

    public String getName() {
        return name;
    }
}
