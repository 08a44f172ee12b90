/*
 * Request with no fields of its own that fetches the user's detail record from a fixed endpoint.
 */
package cn.torraria.jialian.medicalathomeheart.http.request;

import cn.velnebex.core.http.request.BaseRequestMsg;

public class UserDetailRequest extends BaseRequestMsg {

    public UserDetailRequest() {
        super("index.php?m=user&c=index&a=s_detail&p=json");
    }
}
