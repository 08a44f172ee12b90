package cn.torraria.jialian.medicalathomeheart.view.assembly.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.torraria.jialian.medicalathomeheart.observer.UpdateObservable;

import java.util.Observable;
import java.util.Observer;

/**
 * 自定义组合控件
 * 这样只要够编写LayoutResource和onBinderView两个方法就可以拼装出页面效果
 */

public abstract class AbsContainer extends LinearLayout implements Observer {

    public AbsContainer(Context context) {
        this(context,null);
    }

    public AbsContainer(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * Order matters: the layout is inflated before onBinderView so findViewById finds the
     * children. Both run inside the superclass constructor, before subclass field initializers.
     * Fields set in onBinderView must not have initializers, or those would overwrite them.
     */
    public AbsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //布局设置
        LayoutInflater.from(context).inflate(setLayoutResource(),this,true);
        //View绑定
        onBinderView();
        /**
         * 添加观察者
         * 收到更新通知后，刷新用户信息
         */
        UpdateObservable.getInstance().addObserver(this);
    }

    /**
     * Called for every UpdateObservable notification. The observer is added in the constructor and
     * removed when the view leaves its window and added again when it is attached once more.
     */
    @Override
    public void update(Observable observable, Object o) {

        onAccountInfoUpdate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UpdateObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        UpdateObservable.getInstance().deleteObserver(this);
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

    /**
     * 更新账号信息
     */
    public abstract void onAccountInfoUpdate();

    /**
     * 获取View
     * @return 当前View
     */
    public abstract View getView();
}
