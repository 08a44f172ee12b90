/*
 * Holds the parsed login answer: the result code and message inherited from BaseResponseMsg, plus
 * one nested UserBean with the user's profile. Every profile field is a String, including age,
 * level and money. Callers that need numbers must parse them and must handle text that is not
 * numeric. The user field starts as an empty UserBean. Reading it before any setter runs therefore
 * gives a bean whose fields are all null, not a null user.
 */
package cn.torraria.jialian.medicalathomeheart.http.response;

import cn.velnebex.core.http.response.BaseResponseMsg;

/**
 * 登录应答: the logged-in user arrives under "user". Every user field is kept as text, numbers
 * included.
 */
public class LoginResponse extends BaseResponseMsg {

    /**
     * Starts non-null so getUser() returns an object even when nothing has been set. An explicit
     * setUser(null) still replaces it with null.
     */
    private UserBean user = new UserBean();

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    /**
     * A plain holder with one getter and setter per field. The accessors keep the underscore of
     * emergent_name and emergent_tel, giving getEmergent_name and getEmergent_tel.
     */
    public static class UserBean {
        private String account;
        private String name;
        private String icon;
        private String level;
        private String sid;
        private String comment;
        private String age;
        private String contact;
        private String email;
        private String emergent_name;
        private String emergent_tel;
        /**
         * Kept as text like the other fields; no conversion or rounding happens here.
         */
        private String money;
        private String sex;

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

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getSid() {
            return sid;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getAge() {
            return age;
        }

        public void setAge(String age) {
            this.age = age;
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

        public String getMoney() {
            return money;
        }

        public void setMoney(String money) {
            this.money = money;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }
    }
}
