/*
 * Base for compound views built on RelativeLayout. Construction inflates the layout id from
 * setLayoutResource() straight into this view. It then calls onBinderView() so the subclass can
 * look up its child views.
 */
package cn.velnebex.core.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

/**
 * 自定义组合控件基类
 * 子类提供布局(setLayoutResource)和View绑定(onBinderView)
 */
public abstract class BaseRelativeLayout extends RelativeLayout {

    public BaseRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 先加载布局再绑定View; 两者都在子类字段初始化之前执行
     */
    public BaseRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // Both abstract calls run inside the super constructor chain. A subclass field with an
        // explicit initializer is therefore reassigned after onBinderView returns, so views bound
        // there should go into fields without initializers.
        super(context, attrs, defStyleAttr);
        //布局设置
        LayoutInflater.from(context).inflate(setLayoutResource(), this, true);
        //View绑定
        onBinderView();
    }

    /**
     * 设置布局
     * @return 布局id
     */
    public abstract int setLayoutResource();

    /**
     * View绑定
     */
    public abstract void onBinderView();
}
