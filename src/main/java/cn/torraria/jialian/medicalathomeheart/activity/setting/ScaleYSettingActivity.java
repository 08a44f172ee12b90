/*
 * Lets the user pick a vertical scale of 0.5, 1.0 or 2.0 and store it in ConfigFile.ScaleY,
 * reusing the countdown screen's layouts with its own title. onCreate fills the list before the
 * adapter and getLastScaleYIndex read it, then ticks the row of the stored value. The activity's
 * currentIndex and the adapter's currentPosition hold the same choice and move together on each
 * tap. Only the title bar's save button writes ConfigFile; the other button closes without
 * changes.
 */
package cn.torraria.jialian.medicalathomeheart.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.view.titlebar.SimpleTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 缩放比例设置
 */
public class ScaleYSettingActivity extends Activity implements SimpleTitleBar.OnTitleBarClickedListener {
    /**
     * Scale choices in row order. It must be filled before the adapter or getLastScaleYIndex reads
     * it, since both would fail on null.
     */
    private List<Float> data = null;
    private int currentIndex = 0;

    public static void startActivity(Activity ctx) {
        Intent intent = new Intent(ctx, ScaleYSettingActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the countdown layout and its list id; only the title text differs, and it is set
        // below.
        setContentView(R.layout.activity_count_down_setting);
        ListView listView = (ListView) findViewById(R.id.lv_count_down);

        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle("缩放比例");
        titleBar.setOnTitleBarClickedListener(this);


        data = new ArrayList<>();
        data.add(0.5f);
        data.add(1.0f);
        data.add(2.0f);

        ScaleYChooseAdapter adapter = new ScaleYChooseAdapter();
        listView.setAdapter(adapter);
        // A tap only moves the tick and the pending index; ConfigFile is not touched until save.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            currentIndex = position;
            adapter.updateStatus(position);
        });
        currentIndex = getLastScaleYIndex();
        adapter.updateStatus(currentIndex);
    }

    /**
     * Floats are matched within 0.1 rather than by equality. For example, a stored 0.55 is 0.05
     * from 0.5 and gives index 0, while 1.5 matches nothing and falls back to index 1, the 1.0
     * row.
     */
    private int getLastScaleYIndex(){
        float current = ConfigFile.ScaleY;
        for(int i = 0; i < data.size(); i += 1) {
            if (Math.abs(current - data.get(i)) < 0.1) return i;
        }
        return 1;
    }

    @Override
    public void onTitleBarClicked(int buttonId) {
        switch (buttonId) {
            case 0:
                finish();
                break;
            case 1:
                // Stores the exact list value, so a stored 0.55 left untouched becomes 0.5 after
                // saving.
                ConfigFile.ScaleY = data.get(currentIndex);
                ConfigFile.save();
                finish();
                break;
        }
    }

    private class ScaleYChooseAdapter extends BaseAdapter {
        private int currentPosition = 0;

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read data directly, so no item object is exposed and ListView.getItemAtPosition
            // yields null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(ScaleYSettingActivity.this).inflate(R.layout.item_count_down, parent, false);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_value);
                holder.img = (ImageView) convertView.findViewById(R.id.img_nike);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // %s uses the Float's string form, so the rows read "0.5", "1.0" and "2.0".
            holder.tv.setText(String.format("%s", data.get(position)));

            // INVISIBLE rather than GONE keeps the tick's space, so every row has the same layout.
            if (position == currentPosition) {
                holder.img.setVisibility(View.VISIBLE);
            } else {
                holder.img.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Redraws the visible rows so the tick follows the new position.
         */
        void updateStatus(int position) {
            currentPosition = position;
            notifyDataSetChanged();
        }

        private class Holder {
            TextView tv;
            ImageView img;
        }
    }
}
