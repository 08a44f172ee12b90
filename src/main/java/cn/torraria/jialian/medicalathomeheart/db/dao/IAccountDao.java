/*
 * Declares storage operations for saved login accounts keyed by the account string: lookup,
 * listing, single and bulk insert, update, delete, and fetching the last logged-in account.
 */
package cn.torraria.jialian.medicalathomeheart.db.dao;

import cn.torraria.jialian.medicalathomeheart.config.bean.AccountInfo;

import java.util.List;

public interface IAccountDao {

    AccountInfo select(String account);
    List<AccountInfo> selectAllAccounts();
    void insert(AccountInfo info);
    void insertList(List<AccountInfo> infoList);
    void update(AccountInfo info);
    void delete(String account);

    AccountInfo getLastLoginAccount();
}
