/*
 * Feeds a list view from a list of HisRecordViewItem rows, drawing each row with one of three
 * layouts chosen by the item's ItemType. SetData only swaps the list reference and does not notify
 * the view, so new rows appear only when getCount and getView are next called. getItemViewType and
 * getViewTypeCount tell the list which recycled rows may be reused for which layout. That lets
 * getView cast a reused view's tag to the holder class of its own branch.
 */
package cn.torraria.jialian.medicalathomeheart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.torraria.jialian.medicalathomeheart.R;

import java.util.ArrayList;

/**
 * 历史记录适配器
 */

public class HisRecordAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private ArrayList<HisRecordViewItem> mItems;

    public HisRecordAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * 设置数据
     *
     * @param items 历史心电记录数据
     */
    public void SetData(ArrayList<HisRecordViewItem> items) {
        // The list is kept by reference, so changes made to it later by the caller show up on the
        // next redraw.
        mItems = items;
    }

    @Override
    public int getCount() {
        // With no data set yet the count is 0, so getView is never reached with a null list.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems == null ? 0 : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems == null ? 0 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            HisRecordViewItem item = mItems.get(position);
            switch (item.ItemType) {
                case 0: { //文件
                    // A fresh holder is built on every call, but on reuse it is replaced by the
                    // one stored in the view's tag.
                    HolderFile holderFile = new HolderFile();
                    if (convertView == null) {
                        convertView = View.inflate(mContext, R.layout.item_history_file, null);
                        holderFile.title = convertView.findViewById(R.id.tv_title);
                        holderFile.comment = convertView.findViewById(R.id.tv_comment);
                        convertView.setTag(holderFile);
                    } else {
                        // The cast matches because the list only hands back a view that was
                        // created for the same type returned by getItemViewType.
                        holderFile = (HolderFile) convertView.getTag();
                    }

                    holderFile.title.setText(item.Title);
                    holderFile.comment.setText(item.Comment);
                    break;
                }
                case 1: { //批次组
                    HolderGroup holderGroup = new HolderGroup();
                    if (convertView == null) {
                        convertView = View.inflate(mContext, R.layout.item_history_group, null);
                        holderGroup.title = convertView.findViewById(R.id.tv_title);
                        holderGroup.comment = convertView.findViewById(R.id.tv_comment);
                        convertView.setTag(holderGroup);
                    } else {
                        holderGroup = (HolderGroup) convertView.getTag();
                    }

                    holderGroup.title.setText(item.Title);
                    holderGroup.comment.setText(item.Comment);
                    break;
                }
                case 2: { //批次组文件
                    HolderGroupFile holderGroupFile = new HolderGroupFile();
                    if (convertView == null) {
                        convertView = View.inflate(mContext, R.layout.item_history_group_file, null);
                        holderGroupFile.title = convertView.findViewById(R.id.tv_title);
                        holderGroupFile.comment = convertView.findViewById(R.id.tv_comment);
                        convertView.setTag(holderGroupFile);
                    } else {
                        holderGroupFile = (HolderGroupFile) convertView.getTag();
                    }

                    holderGroupFile.title.setText(item.Title);
                    holderGroupFile.comment.setText(item.Comment);
                    break;
                }
            }
        } catch (Exception e) {

        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type must lie in 0..2, since getViewTypeCount reports 3 and the list
        // indexes its recycled views by this value.
        HisRecordViewItem item = mItems.get(position);
        return item.ItemType;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * The three holders have the same fields, but each is tied to one layout, so a view's tag
     * always holds the holder from its own branch.
     */
    private class HolderFile {
        TextView title;
        TextView comment;
    }

    private class HolderGroup {
        TextView title;
        TextView comment;
    }

    private class HolderGroupFile {
        TextView title;
        TextView comment;
    }
}
