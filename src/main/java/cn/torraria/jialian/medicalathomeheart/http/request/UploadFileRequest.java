/*
 * Request that sends one recorded file, with its data, time span, labels and device address, to
 * the upload path kept in RequestUtil. All values are plain strings passed in through the
 * constructor and can be changed later through setters; none is checked or converted here.
 */
package cn.torraria.jialian.medicalathomeheart.http.request;

import android.util.Log;

import cn.velnebex.core.http.request.BaseRequestMsg;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;

public class UploadFileRequest extends BaseRequestMsg {
    /**
     * With no SerializedName annotations, Gson uses these field names as keys, so the address is
     * keyed deviceAddress even though the constructor parameter and the toString label spell it
     * device_address.
     */
    private String fileid;
    private String title;
    private String begintick;
    private String endtick;
    private String filedata;
    private String comment;
    private String deviceAddress;


    /**
     * Arguments are stored exactly as given, with no null or format checks; begintick and endtick
     * stay strings, so any ordering between them is left to the caller.
     */
    public UploadFileRequest(String fileid, String title, String begintick, String endtick, String filedata, String comment, String device_address) {
        super(RequestUtil.UPLOAD_URL_PATH);
        this.fileid = fileid;
        this.title = title;
        this.begintick = begintick;
        this.endtick = endtick;
        this.filedata = filedata;
        this.comment = comment;
        this.deviceAddress = device_address;
        // Every time a request is built, its fileid is logged at error level; the file data and
        // record details are not.
        Log.e("UploadTrace","fileid=" + fileid);
    }

    @Override
    public String toString() {
        // Renders every field, filedata included, in full, so the output grows with the size of
        // the uploaded data.
        return "UploadFileRequest{" +
                "fileid='" + fileid + '\'' +
                ", title='" + title + '\'' +
                ", begintick='" + begintick + '\'' +
                ", endtick='" + endtick + '\'' +
                ", filedata='" + filedata + '\'' +
                ", device_address='" + deviceAddress + '\'' +
                ", comment='" + comment + '\'' +
                '}';
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getBegintick() {
        return begintick;
    }

    public void setBegintick(String begintick) {
        this.begintick = begintick;
    }

    public String getEndtick() {
        return endtick;
    }

    public void setEndtick(String endtick) {
        this.endtick = endtick;
    }

    public String getFiledata() {
        return filedata;
    }

    public void setFiledata(String filedata) {
        this.filedata = filedata;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
