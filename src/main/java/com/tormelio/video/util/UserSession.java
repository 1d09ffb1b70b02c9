/*
 * Keeps the signed-in user's token and profile in a lazily created singleton, caching each in
 * memory and saving it through PrefsHelper. The token is stored encrypted with DesCipher under
 * KEY_TOKEN, and the profile is stored as JSON through the secure string pair under KEY_USER_INFO.
 * The getters read storage only while the cached value is empty or null, and the setters update
 * memory and storage together under the instance lock.
 */
package com.tormelio.video.util;

import android.text.TextUtils;

import com.tormelio.video.entitys.UserInfo;
import com.p.library.util.DesCipher;
import com.p.library.util.GsonUtils;

public class UserSession {

  public static boolean isDebugMode() {
    return false;
  }

  /*获取渠道号*/
  public static String getChannelCode() {
    return "27";
  }

  /**
   * The holder builds the instance the first time getInstance touches SessionHolder, and class
   * initialization runs that only once, even across threads.
   */
  private static class SessionHolder {
    private static final UserSession instance = new UserSession();
  }

  public static boolean isTestMode(){
    return false;
  }


  private String token = "";
  private UserInfo userInfo;

  public String getToken() {
    // While the cached token is empty, every call reads storage again; a stored "" keeps it empty.
    if (TextUtils.isEmpty(token)) {
      String stored = PrefsHelper.getString("KEY_TOKEN");
      if (!TextUtils.isEmpty(stored)) {
        this.token = DesCipher.decrypt(stored);
      }
    }
    return token;
  }

  //获取userinfo信息
  public UserInfo getUserInfo() {
    if (this.userInfo != null) {
      return this.userInfo;
    }
    String stored = PrefsHelper.getSecureString("KEY_USER_INFO");
    if (!TextUtils.isEmpty(stored)) {
      this.userInfo = GsonUtils.fromJson(stored, UserInfo.class);
    }
    return this.userInfo;
  }

  //返回 用户Id
  public static long getUserId(){
    // Returns 0 when no profile is cached or stored.
    return UserSession.getInstance().getUserInfo() != null ? UserSession.getInstance().getUserInfo().getId() : 0;
  }

  //设置用户信息
  public synchronized void setUserInfo(UserInfo userInfo) {
    this.userInfo = userInfo;
    PrefsHelper.putSecureString("KEY_USER_INFO", this.userInfo == null ? "" : GsonUtils.toJson(userInfo));
  }

  public static boolean isTokenEmpty() {
    return TextUtils.isEmpty(UserSession.getInstance().getToken());
  }

  //设置 Token并保存
  public synchronized void setToken(String token) {
    this.token = token;
    // An empty or null token clears the stored value to "" instead of encrypting it, and getToken
    // treats "" as no token.
    if(TextUtils.isEmpty(token)){
      PrefsHelper.clearString("KEY_TOKEN");
    }else{
      PrefsHelper.putString("KEY_TOKEN", DesCipher.encrypt(token));
    }
  }

  public static UserSession getInstance() {
    return SessionHolder.instance;
  }

}
