/*
 * Base for response messages: a numeric result code and a text message, each with a getter and a
 * setter. Subclasses such as LoginResponse add their payload fields on top of these two.
 */
package cn.velnebex.core.http.response;

/**
 * 应答实体基类
 */
public class BaseResponseMsg {
    /**
     * 结果码, 0为成功(缺少该字段时为0)
     */
    private int result;
    /**
     * 结果信息
     */
    private String message;

    public BaseResponseMsg() {
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
