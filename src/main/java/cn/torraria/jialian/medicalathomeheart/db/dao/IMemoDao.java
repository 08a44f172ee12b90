/*
 * Declares storage for memo items from the memo response, found by id or listed per sid, with
 * single and bulk insert, update, delete and the latest record date for a sid.
 */
package cn.torraria.jialian.medicalathomeheart.db.dao;

import cn.torraria.jialian.medicalathomeheart.http.response.GetMemoResponse;

import java.util.List;

public interface IMemoDao {
    GetMemoResponse.ItemsBean select(String id);
    List<GetMemoResponse.ItemsBean> selectAll(String sid);
    void insert(GetMemoResponse.ItemsBean info);
    void insertList(List<GetMemoResponse.ItemsBean> infoList);
    void update(GetMemoResponse.ItemsBean info);
    void delete(String id);

    long getLastRecordDate(String sid);
}
