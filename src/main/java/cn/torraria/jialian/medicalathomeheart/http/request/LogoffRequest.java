/*
 * Request for deregistering the account; it adds no fields, only the endpoint path passed to
 * BaseRequestMsg.
 */
package cn.torraria.jialian.medicalathomeheart.http.request;

import cn.velnebex.core.http.request.BaseRequestMsg;

/**
 * 注销账户
 */
public class LogoffRequest extends BaseRequestMsg {

    public LogoffRequest() {
        super("index.php?m=home&c=index&a=s_user_close&p=json");
    }

}
