/*
 * Data holder for the memo list answer: a list of ItemsBean, each holding one memo's timing, text,
 * voice and owner fields. The bean's toString prints every field for logging.
 */
package cn.torraria.jialian.medicalathomeheart.http.response;

import cn.velnebex.core.http.response.BaseResponseMsg;

import java.util.List;

/**
 * 备忘录列表应答: the memos arrive under "items".
 */
public class GetMemoResponse extends BaseResponseMsg {

    /**
     * There is no setter and no default list, so this stays null unless the parsed answer filled
     * it.
     */
    private List<ItemsBean> items;

    public List<ItemsBean> getItems() {
        return items;
    }

    /**
     * Field names are the JSON keys. Each field has a getter and setter with no checks, and any
     * String field may be null.
     */
    public static class ItemsBean {
        private String uuid;
        private int looptype;
        private int sid;
        private int type;
        /**
         * The date and time fields are long, so values beyond the int range fit.
         */
        private long begindate;
        private long enddate;
        private long daytick;
        private long createtime;
        private long updatetime;
        private String remark;
        private String voice;
        private String user_account;
        private String user_name;
        /**
         * usersid is kept as text, unlike the numeric sid.
         */
        private String usersid;
        private int status;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public int getLooptype() {
            return looptype;
        }

        public void setLooptype(int looptype) {
            this.looptype = looptype;
        }

        public int getSid() {
            return sid;
        }

        public void setSid(int sid) {
            this.sid = sid;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public long getBegindate() {
            return begindate;
        }

        public void setBegindate(long begindate) {
            this.begindate = begindate;
        }

        public long getEnddate() {
            return enddate;
        }

        public void setEnddate(long enddate) {
            this.enddate = enddate;
        }

        public long getDaytick() {
            return daytick;
        }

        public void setDaytick(long daytick) {
            this.daytick = daytick;
        }

        public long getCreatetime() {
            return createtime;
        }

        public void setCreatetime(long createtime) {
            this.createtime = createtime;
        }

        public long getUpdatetime() {
            return updatetime;
        }

        public void setUpdatetime(long updatetime) {
            this.updatetime = updatetime;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getVoice() {
            return voice;
        }

        public void setVoice(String voice) {
            this.voice = voice;
        }

        public String getUser_account() {
            return user_account;
        }

        public void setUser_account(String user_account) {
            this.user_account = user_account;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public String getUsersid() {
            return usersid;
        }

        public void setUsersid(String usersid) {
            this.usersid = usersid;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public String toString() {
            // Concatenation prints null fields as "null", so a half-filled memo can still be
            // logged. remark and voice appear raw, without quotes.
            return "ItemsBean{uuid=" + uuid +
                    ", looptype=" + looptype +
                    ", sid=" + sid +
                    ", type=" + type +
                    ", begindate=" + begindate +
                    ", enddate=" + enddate +
                    ", daytick=" + daytick +
                    ", createtime=" + createtime +
                    ", updatetime=" + updatetime +
                    ", remark=" + remark +
                    ", voice=" + voice +
                    ", user_account=" + user_account +
                    ", user_name=" + user_name +
                    ", usersid=" + usersid +
                    ", status=" + status +
                    '}';
        }
    }
}
