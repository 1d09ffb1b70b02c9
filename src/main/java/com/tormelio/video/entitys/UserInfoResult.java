/*
 * Login reply that carries the token along with the UserInfo nested under the JSON key userinfo;
 * both are exposed only through getters.
 */
package com.tormelio.video.entitys;

/**
 * 登录令牌和用户信息
 */
public class UserInfoResult {

    /**
     * token : 登录令牌
     * userinfo : {"id":1,"mobile":"","nickname":"","portraitUrl":"","firstLogin":false}
     */
    private String token;
    private UserInfo userinfo;

    public String getToken() {
        return token;
    }

    public UserInfo getUserinfo() {
        return userinfo;
    }
}
