/*
 * Comparison panel with two images, a comparison value, a rate description and a link to the
 * single-rate manager. The view binds its child views from view_history_rate_compare, and the
 * setters only forward to those views. Each setter therefore needs onBinderView to have run, or
 * the field it uses is still null.
 */
package cn.torraria.jialian.medicalathomeheart.view.assembly.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnebex.core.view.base.BaseRelativeLayout;
import cn.torraria.jialian.medicalathomeheart.R;

public class HistoryRateCompareView extends BaseRelativeLayout {

    private ImageView imgCompareA, imgCompareB;
    private TextView tvCompareValue, tvRateInfo, tvSingleRateManager;

    public HistoryRateCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryRateCompareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setLayoutResource() {
        return R.layout.view_history_rate_compare;
    }

    @Override
    public void onBinderView() {
        imgCompareA = findViewById(R.id.img_compare_a);
        imgCompareB = findViewById(R.id.img_compare_b);
        tvCompareValue = findViewById(R.id.tv_compare_value);
        tvRateInfo = findViewById(R.id.tv_rate_info);
        tvSingleRateManager = findViewById(R.id.tv_go_single_rate_manager);
    }

    /**
     * The listener goes on the text view bound from tv_go_single_rate_manager, so a tap on that
     * text triggers it.
     */
    public void setSingleRateManagerClickListener(View.OnClickListener l) {
        tvSingleRateManager.setOnClickListener(l);
    }

    public void setCompareValue(String value) {
        tvCompareValue.setText(value);
    }

    public void setRateInfo(String info) {
        tvRateInfo.setText(info);
    }

    /**
     * Sets both images in one call. Bitmap a goes to img_compare_a and bitmap b to img_compare_b.
     */
    public void setCompareImages(Bitmap a, Bitmap b) {
        imgCompareA.setImageBitmap(a);
        imgCompareB.setImageBitmap(b);
    }

}
