/*
 * Carries the URL path that makeUrl returns; the field is transient, so it stays out of serialized
 * request bodies.
 */
package cn.velnebex.core.http.request;

/**
 * 请求实体示例
 */

public class BaseRequestMsg {
    private transient String requestPath;

    public BaseRequestMsg(String path) {
            this.requestPath = path;
    }

    public String makeUrl() {
        return this.requestPath;
    }
}
