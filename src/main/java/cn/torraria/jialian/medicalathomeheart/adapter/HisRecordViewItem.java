/*
 * One row of the history list, which is a file, a batch or a file inside a batch. Child rows go in
 * Items, which the constructor creates empty so it is not null.
 */
package cn.torraria.jialian.medicalathomeheart.adapter;

import java.util.HashMap;

public class HisRecordViewItem {
    public String BatId; //批次id
    public String FileId; //文件id
    public String Title; //名称
    public String Comment; //说明
    public long BeginTick; //起始时间
    public int ItemType; //项类型：0，文件；1，批次；2，批次文件
    public boolean Expand; //是否展开
    public boolean IsValid; //是否有效
    public HashMap<String, HisRecordViewItem> Items; //子项

    public HisRecordViewItem() {
        this.Items = new HashMap<String, HisRecordViewItem>();
    }
}
