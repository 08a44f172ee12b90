/*
 * Login request: the base request receives the endpoint path, and the two fields hold the account
 * and the password as given.
 */
package cn.torraria.jialian.medicalathomeheart.http.request;

import cn.velnebex.core.http.request.BaseRequestMsg;

/**
 * 用户登录
 */
public class LoginRequest extends BaseRequestMsg {
    private String account;
    private String passwd;

    /**
     * Sent as {"account", "passwd"}, the same keys registration uses.
     */
    public LoginRequest(String account, String password) {
        super("index.php?m=user&c=index&a=s_login&p=json");
        this.account = account;
        this.passwd = password;
    }
}
