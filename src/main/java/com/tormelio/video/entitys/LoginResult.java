/*
 * Login reply with the session token and the user's numeric id, both read-only.
 */
package com.tormelio.video.entitys;

/**
 * 登录结果
 */
public class LoginResult {

    /**
     * token : 登录令牌
     * id : 用户id
     */
    private String token;
    private long id;

    public String getToken() {
        return token;
    }

    public long getId() {
        return id;
    }
}
