/*
 * Binds a list of schedule entries to list rows, inflating one row layout and reusing rows through
 * a view holder. Each row shows an icon chosen by the entry's type, the entry's title and date,
 * and an audio marker that is visible only when the entry's audio string is non-empty. The adapter
 * keeps the caller's list as given, so later changes to that list appear once the host calls
 * notifyDataSetChanged.
 */
package cn.torraria.jialian.medicalathomeheart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.bean.ScheduleEntity;

import java.util.ArrayList;

public class ScheduleAdapter<T extends ScheduleEntity> extends BaseAdapter {
    /**
     * Stored exactly as passed in, without a copy; a null list makes the adapter report zero rows.
     */
    private ArrayList<T> data = null;
    private LayoutInflater layoutInflater = null;

    public ScheduleAdapter(Context context, ArrayList<T> data) {
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? 0 : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return data == null ? 0 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds its Holder in its tag, so findViewById runs only when a new
        // row is inflated.
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            // Passing parent with attachToRoot false applies the parent's layout params without
            // adding the view, because the AdapterView adds the row itself.
            convertView = layoutInflater.inflate(R.layout.item_schedule, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.title = (TextView)convertView.findViewById(R.id.tv_title);
            holder.date = (TextView)convertView.findViewById(R.id.tv_date);
            holder.audio = (ImageView)convertView.findViewById(R.id.img_audio);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        T entity = data.get(position);

        // Types 0 to 4 each get their own reminder icon, and any other value falls back to the
        // account icon; for example, type 7 shows ic_account.
        switch (entity.getType()) {
            case 0:
                holder.icon.setImageResource(R.drawable.ic_remind);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.ic_remind_type1_checked);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.ic_remind_type2_checked);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.ic_remind_type3_checked);
                break;
            case 4:
                holder.icon.setImageResource(R.drawable.ic_remind_type4_checked);
                break;
            default:
                holder.icon.setImageResource(R.drawable.ic_account);
                break;
        }
        holder.title.setText(entity.getTitle());
        holder.date.setText(entity.getDate());
        // Visibility is set in both branches because a recycled row may still carry the previous
        // entry's setting.
        if(entity.getAudio().isEmpty()){
            holder.audio.setVisibility(View.GONE);
        }else{
            holder.audio.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Caches the four child views of one row so that recycled rows skip the lookups.
     */
    private class Holder {
        public ImageView icon;
        public TextView title;
        public TextView date;
        public ImageView audio;
    }
}
