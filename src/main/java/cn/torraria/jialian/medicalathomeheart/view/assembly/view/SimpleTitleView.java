/*
 * Title bar container whose start button is looked up on demand, so the owner can attach its own
 * handling.
 */
package cn.torraria.jialian.medicalathomeheart.view.assembly.view;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.view.assembly.base.AbsContainer;

public class SimpleTitleView extends AbsContainer {

    public SimpleTitleView(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public int setLayoutResource() {
        return R.layout.view_measure_title_bar;
    }

    @Override
    public void onBinderView() {
    }

    /**
     * Searches for btn_start on each call instead of caching it, which is why onBinderView binds
     * nothing.
     */
    public View getButton() {
        return  findViewById(R.id.btn_start);
    }


    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onAccountInfoUpdate() {

    }

}
