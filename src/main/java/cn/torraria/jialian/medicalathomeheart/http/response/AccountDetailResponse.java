/*
 * Data holder for the user-detail answer. The field names of the nested bean are the JSON keys,
 * underscores included, as in emergent_name and emergent_tel.
 */
package cn.torraria.jialian.medicalathomeheart.http.response;

import cn.velnebex.core.http.response.BaseResponseMsg;

/**
 * 用户详情应答: the user arrives under "userInfo"; age, level, sex and sid are whole numbers,
 * money may carry decimals.
 */
public class AccountDetailResponse extends BaseResponseMsg {

    /**
     * There is no setter, so only the code that fills this object from JSON sets it.
     */
    private UserInfoBean userInfo;

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    /**
     * Plain bean with a getter and setter per key and no checks; any String field may be null.
     */
    public static class UserInfoBean {
        private String account;
        private String name;
        private String comment;
        private String contact;
        private String email;
        private String emergent_name;
        private String emergent_tel;
        private String icon;
        /**
         * The int fields stay 0 when not filled, so a 0 cannot be told apart from a missing value.
         */
        private int age;
        private int level;
        /**
         * Held as a double, not an exact decimal, so an amount such as 0.1 is stored
         * approximately.
         */
        private double money;
        private int sex;
        private int sid;

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getContact() {
            return contact;
        }

        public void setContact(String contact) {
            this.contact = contact;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getEmergent_name() {
            return emergent_name;
        }

        public void setEmergent_name(String emergent_name) {
            this.emergent_name = emergent_name;
        }

        public String getEmergent_tel() {
            return emergent_tel;
        }

        public void setEmergent_tel(String emergent_tel) {
            this.emergent_tel = emergent_tel;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public double getMoney() {
            return money;
        }

        public void setMoney(double money) {
            this.money = money;
        }

        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public int getSid() {
            return sid;
        }

        public void setSid(int sid) {
            this.sid = sid;
        }
    }
}
