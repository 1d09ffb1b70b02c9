/*
 * Bundles a chosen province, city and area as ids and names, copied from three AddressEntity nodes
 * or passed in directly. The name getters turn a null name into an empty string and store it, so
 * callers never get null names.
 */
package com.tormelio.video.entitys;

import java.io.Serializable;

public class AddressFResult implements Serializable {
  private long provinceId;
  private String provinceName;
  private long cityId;
  private String cityName;
  private long areaId;
  private String areaName;

  /**
   * Each node may be null on its own; for example, a province and a city with a null area leave
   * areaId at 0 and make getAreaName() return "".
   */
  public AddressFResult(AddressEntity province, AddressEntity city, AddressEntity area){
    if(province != null){
      this.provinceId = province.getId();
      this.provinceName = province.getName();
    }

    if(city != null){
      this.cityId = city.getId();
      this.cityName = city.getName();
    }

    if(area != null){
      this.areaId = area.getId();
      this.areaName = area.getName();
    }

  }


  public AddressFResult(long provinceId, String provinceName, long cityId, String cityName, long areaId, String areaName) {
    this.provinceId = provinceId;
    this.provinceName = provinceName;
    this.cityId = cityId;
    this.cityName = cityName;
    this.areaId = areaId;
    this.areaName = areaName;
  }

  public long getProvinceId() {
    return provinceId;
  }

  public String getProvinceName() {
    if (provinceName == null) {
      provinceName = "";
    }
    return provinceName;
  }

  public long getCityId() {
    return cityId;
  }

  public String getCityName() {
    if (cityName == null) {
      cityName = "";
    }
    return cityName;
  }

  public long getAreaId() {
    return areaId;
  }

  public String getAreaName() {
    if (areaName == null) {
      areaName = "";
    }
    return areaName;
  }

}
