/*
 * Gives each stored entity a LitePal base with a local row id, read through getDbId and serialized
 * as db_id.
 */
package com.tormelio.video.entitys;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

public class DbEntity extends DataSupport implements Serializable {

  @SerializedName("db_id")
  private long id;  //local db id

  public long getDbId() {
    return id;
  }

}
