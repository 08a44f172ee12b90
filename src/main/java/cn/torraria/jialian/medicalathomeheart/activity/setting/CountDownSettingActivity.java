/*
 * Lets the user pick a countdown length of 5, 10 or 15 seconds and store it in
 * ConfigFile.RateDown. onCreate fills the value list first, then wires the adapter and row-click
 * listener, and finally ticks the row of the stored value. The activity's currentIndex and the
 * adapter's currentPosition are two copies of the choice, and each click updates both. Nothing is
 * written until the title bar's save button is pressed; the other button just closes.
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
import java.util.Locale;

/**
 * Reads and writes ConfigFile's static fields directly, so a saved value is seen by any code that
 * reads RateDown.
 */
public class CountDownSettingActivity extends Activity implements SimpleTitleBar.OnTitleBarClickedListener {
    /**
     * Seconds in row order. It is filled in onCreate before the adapter or getLastCountDownIndex
     * reads it, because both would fail on null.
     */
    private List<Integer> data = null;
    private int currentIndex = 0;

    public static void startActivity(Activity ctx) {
        Intent intent = new Intent(ctx, CountDownSettingActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_down_setting);
        ListView listView = (ListView) findViewById(R.id.lv_count_down);

        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTitleBarClickedListener(this);


        data = new ArrayList<>();
        data.add(5);
        data.add(10);
        data.add(15);

        CountDownChooseAdapter adapter = new CountDownChooseAdapter();
        listView.setAdapter(adapter);
        // A tap only moves the tick and the pending index; ConfigFile is not touched until save.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            currentIndex = position;
            adapter.updateStatus(position);
        });
        // Runs after data is filled. For example, a stored RateDown of 10 gives index 1, so the
        // second row is ticked; an unlisted value such as 7 falls back to index 0, the 5-second
        // row.
        currentIndex = getLastCountDownIndex();
        adapter.updateStatus(currentIndex);
    }

    private int getLastCountDownIndex(){
        int current = ConfigFile.RateDown;
        for(int i = 0; i < data.size(); i += 1) {
            if (current == data.get(i)) return i;
        }
        return 0;
    }

    /**
     * Button 0 closes without saving. Button 1 stores the chosen seconds, persists ConfigFile,
     * then closes. Other ids do nothing.
     */
    @Override
    public void onTitleBarClicked(int buttonId) {
        switch (buttonId) {
            case 0:
                finish();
                break;
            case 1:
                ConfigFile.RateDown = data.get(currentIndex);
                ConfigFile.save();
                finish();
                break;
        }
    }

    private class CountDownChooseAdapter extends BaseAdapter {
        private int currentPosition = 0;

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are built straight from data in getView, so no item object is exposed and
            // ListView.getItemAtPosition yields null.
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
                convertView = LayoutInflater.from(CountDownSettingActivity.this).inflate(R.layout.item_count_down, parent, false);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_value);
                holder.img = (ImageView) convertView.findViewById(R.id.img_nike);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Adds the 秒 suffix, so 15 becomes "15秒"; the fixed locale keeps the digit format
            // independent of device settings.
            holder.tv.setText(String.format(Locale.CHINA, "%d秒", data.get(position)));

            // INVISIBLE rather than GONE keeps the tick's space, so ticked and unticked rows share
            // one layout.
            if (position == currentPosition) {
                holder.img.setVisibility(View.VISIBLE);
            } else {
                holder.img.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Redraws the visible rows so the tick moves from the old row to the new one.
         */
        public void updateStatus(int position) {
            currentPosition = position;
            notifyDataSetChanged();
        }

        private class Holder {
            TextView tv;
            ImageView img;
        }
    }
}
