/*
 * Holds one stored heart recording. Its fields map one to one onto a database row. It is
 * Serializable so it can be passed whole in serialized form.
 */
package cn.torraria.jialian.medicalathomeheart.bean;

import java.io.Serializable;

/**
 * Description: 和 数据库记录 一一对应 的类
 */
public class HeartRecord implements Serializable{

    public long sid; //数据库index
    public String fileid; //文件ID
    public String batid; //批次ID

    public String btAddress;    //蓝牙的MAC地址

    public String title;     //文件名
    public long begintick; //开始时间
    public long endtick;   //结束时间
    public int sync;       //同步状态：0-未同步；1-已同步
    public String comment; //文件说明
    public long updatetime; //更新时间

    public HeartRecord() {
        // A new record starts with sid 0, unsynced and with an empty comment rather than null.
        sid = 0;
        sync = 0;
        comment = "";
    }

    @Override
    public String toString() {
        // The labels differ from the field names: fileid prints as md5 and title as fileName.
        // batid, btAddress and updatetime are left out.
        return "HeartRecord{" +
                "sid=" + sid +
                ", md5='" + fileid + '\'' +
                ", fileName='" + title + '\'' +
                ", beginTick=" + begintick +
                ", endTick=" + endtick +
                ", sync=" + sync +
                ", comment='" + comment + '\'' +
                '}';
    }
}
