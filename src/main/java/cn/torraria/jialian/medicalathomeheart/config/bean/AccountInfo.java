/*
 * Plain holder for one account row: login name, password and user name.
 */
package cn.torraria.jialian.medicalathomeheart.config.bean;

public class AccountInfo {
    public String account;
    public String passwd;
    public String userName;
}
