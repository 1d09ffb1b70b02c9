/*
 * Plain holder of follow, play and like counts plus a VideoEntity list.
 */
package com.tormelio.video.entitys;

import java.util.List;

public class Test {

    private int followCount;
    private int playrCount;
    private int likesCount;

    private List<VideoEntity> voide;

}
