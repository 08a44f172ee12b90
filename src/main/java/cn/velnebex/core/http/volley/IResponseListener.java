/*
 * Callback pair for a network request: one method receives the parsed response, the other receives
 * an error text. The type parameter bounds T, but responseSuccess takes a plain Object.
 */
package cn.velnebex.core.http.volley;

import cn.velnebex.core.http.response.BaseResponseMsg;

public interface IResponseListener<T extends BaseResponseMsg> {

    /**
     *  请求被响应后执行的函数
     *  @param response
     */
    void responseSuccess(Object response);

    /**
     * 请求没被响应后执行的函数
     * @param errormessage
     */
    void responseError(String errormessage);
}
