/*
 * Request for a page of schedule entries. The constructor sets the endpoint path plus an update
 * time and a page size, which Gson writes as updatetime and pagesize.
 */
package cn.torraria.jialian.medicalathomeheart.http.request;

import cn.velnebex.core.http.request.BaseRequestMsg;

import com.google.gson.annotations.SerializedName;

public class ObtainScheduleRequest extends BaseRequestMsg {

    public ObtainScheduleRequest(long updateTime, int pageSize) {
        super("index.php?m=schedule&c=index&a=s_list&p=json");
        this.updateTime = updateTime;
        this.pageSize = pageSize;
    }

    @SerializedName("updatetime")
    private long updateTime ;

    @SerializedName("pagesize")
    private int pageSize ;

}
