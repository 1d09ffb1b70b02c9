package com.tormelio.video.entitys;

import com.google.gson.annotations.SerializedName;

public class Expert extends DbEntity {

	/**
	 * id : 2
	 * departmentName : 分类 科室
	 * special ：专业
	 * gradeName : 等级
	 * likesCount :13 总点赞数
	 * playCount :61 总播放数
	 * followCount : 0 总粉丝数
	 * portraitUrl : xx 头像
	 * name : 某某 姓名
	 * hospitalName :e调试医院 医院名
	 */
	@SerializedName("id")
	private long netId;
	private String departmentName;
	private String special;
	private String gradeName;
	private int likesCount;
	private int playCount;
	private int followCount;
	private String portraitUrl;
	private String name;
	private String hospitalName;
	private boolean orFollow;
	private long voideUserId;
	private int videoCount;



	public long getVoideUserId() {
		return voideUserId;
	}

	public void setVoideUserId(long voideUserId) {
		this.voideUserId = voideUserId;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}



	/**
	 * A null value becomes "" and is written back to the field, so later reads see the empty
	 * string too.
	 */
	public String getDepartmentName() {
		if (departmentName == null) {
			departmentName = "";
		}
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	/**
	 * Unlike department and grade, this one can return null.
	 */
	public String getSpecial() {
		return special;
	}

	public void setSpecial(String special) {
		this.special = special;
	}

	public String getGradeName() {
		if (gradeName == null) {
			gradeName = "";
		}
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public int getPlayCount() {
		return playCount;
	}

	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}

	public int getFollowCount() {
		return followCount;
	}

	public void setFollowCount(int followCount) {
		this.followCount = followCount;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	/**
	 * Returns the server id from JSON "id", not the local row id from getDbId.
	 */
	public long getId() {
		return netId;
	}

	public void setId(long id) {
		this.netId = id;
	}

	public boolean isOrFollow() {
		return orFollow;
	}

	public void setOrFollow(boolean orFollow) {
		this.orFollow = orFollow;
	}
}
