/*
 * Chainable front end for HTTP calls, held in one shared instance. The methods url, setTimeout,
 * setRequestBody and showDialog each store a setting on that instance and return it, so calls can
 * be chained before doRequest. Because every caller gets the same object, settings left by one
 * chain remain for the next unless they are overwritten.
 */
package cn.velnebex.core.http.volley;

import cn.velnebex.core.http.request.BaseRequestMsg;
import cn.velnebex.core.http.response.BaseResponseMsg;

import com.alibaba.fastjson.JSON;

/**
 * 简单封装后的访问网络类
 * @param <REQ>
 * @param <RESP>
 */
public class JxHttp<REQ extends BaseRequestMsg, RESP extends BaseResponseMsg> {
    /**
     * 全局BASEURL
     */
    private static final String BASE_URL = "http://203.0.113.10:8080/jxLife";
    /**
     * 请求的URL(BASEURL+一级子目录+...)
     */
    private String requestURL;
    /**
     * POST请求时的请求BODY
     */
    private String requestBody;
    /**
     * 请求超时时间
     */
    private int timeOut;
    /**
     * 请求没响应的时候是否显示loading
     */
    private boolean isShowDialog = false;
    /**
     * 单例类
     */
    private static JxHttp instance;
    /**
     * 单例获取函数
     */
    public static JxHttp getInstance(){
        // The instance is created on the first call, and every later call returns that same
        // object.
        if(instance == null) instance = new JxHttp();
        return instance;
    }

    /**
     * 私有构造函数防止单例被构造
     */
    private JxHttp(){}



    /**
     * 设置POST包请求路径
     */
    public JxHttp url(String suffixURL){
        // The suffix is appended with no separator, so /user/login yields BASE_URL directly
        // followed by /user/login.
        this.requestURL = BASE_URL+suffixURL;
        return this;
    }

    /**
     * 设置请求超时时间
     */
    public JxHttp setTimeout(int timeOut){
        this.timeOut = timeOut;
        return this;
    }

    /**
     * 设置POST包的内容
     */
    public JxHttp setRequestBody(REQ requestMsg){
        // The message is serialized right away, so later changes to the object do not reach the
        // stored body.
        this.requestBody = JSON.toJSONString(requestMsg);
        return this;
    }

    /**
     * 展示加载中提示
     */
    public JxHttp showDialog(){
        // This only ever sets the flag to true; nothing here clears it again.
        this.isShowDialog = true;
        return this;
    }

    /**
     * 请求入口，当前为空实现
     */
    public void doRequest(IResponseListener<RESP> iResponseListener,Class classT){

    }
}
