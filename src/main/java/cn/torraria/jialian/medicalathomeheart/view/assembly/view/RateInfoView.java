/*
 * Container that shows a single heart-rate number in the tv_rate text view of container_rate_info.
 */
package cn.torraria.jialian.medicalathomeheart.view.assembly.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.view.assembly.base.AbsContainer;

public class RateInfoView extends AbsContainer {

    private TextView tvRate;


    public RateInfoView(Context context) {
        super(context);
    }

    /**
     * The int is shown as decimal text, so 72 displays "72". This needs onBinderView to have bound
     * tvRate.
     */
    public void setValue(int rate) {
        tvRate.setText(rate + "");
    }


    @Override
    public int setLayoutResource() {
        return R.layout.container_rate_info;
    }

    @Override
    public void onBinderView() {
        tvRate = findViewById(R.id.tv_rate);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onAccountInfoUpdate() {
    }
}
