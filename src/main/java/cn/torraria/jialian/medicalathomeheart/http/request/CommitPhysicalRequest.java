/*
 * Request body for submitting a physical-exam record. The constructor sets the endpoint path and
 * fills the file id, title, comment and record info. The record result starts empty and can be
 * filled in afterwards only through its setter.
 */
package cn.torraria.jialian.medicalathomeheart.http.request;

import cn.velnebex.core.http.request.BaseRequestMsg;

import com.google.gson.annotations.SerializedName;

/**
 * 提交体检纪录
 * */
public class CommitPhysicalRequest extends BaseRequestMsg{
    /**
     * Gson writes fileId, recordInfo and recordResult under the lowercase keys in their
     * annotations, while title and comment keep their field names.
     */
    @SerializedName("fileid")
    private String fileId;
    private String title;
    private String comment;
    @SerializedName("recordinfo")
    private String recordInfo;
    @SerializedName("recordresult")
    private String recordResult;

    public CommitPhysicalRequest(String fileId, String title, String comment, String recordInfo) {
        super("index.php?m=file&c=index&a=s_update&p=json");
        this.fileId = fileId;
        this.title = title;
        this.comment = comment;
        this.recordInfo = recordInfo;
        // Starts as an empty string rather than null, so Gson still writes it as an empty value
        // instead of dropping it.
        this.recordResult = "";
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getRecordInfo() {
        return recordInfo;
    }

    public void setRecordInfo(String recordInfo) {
        this.recordInfo = recordInfo;
    }

    public String getRecordResult() {
        return recordResult;
    }

    public void setRecordResult(String recordResult) {
        this.recordResult = recordResult;
    }
}
