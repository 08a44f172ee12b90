/*
 * Supplies BaseWebActivity with the page title and address from the starting Intent's extras; a
 * missing extra yields null.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import cn.torraria.jialian.medicalathomeheart.activity.base.BaseWebActivity;

/**
 * 网页界面
 * 标题和网址通过Intent的 "title"、"url" 参数传入
 */
public class WebActivity extends BaseWebActivity {
    /**
     * These keys equal the literal strings read below.
     */
    public static String INTENT_TITLE = "title";
    public static String INTENT_URL = "url";

    @Override
    public String setupActTitle() {
        return getIntent().getStringExtra("title");
    }

    @Override
    public String setupUrl() {
        return getIntent().getStringExtra("url");
    }
}
