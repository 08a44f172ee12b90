package cn.torraria.jialian.medicalathomeheart.view.titlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torraria.jialian.medicalathomeheart.R;

/**
 * A simple title bar with a back button, a cancel text, a finish text and a title.
 */
@SuppressWarnings("unused")
public class SimpleTitleBar extends RelativeLayout {

    /**
     * Passed to OnTitleBarClickedListener when the back image or the cancel text is clicked.
     */
    public static final int CLICK_TYPE_BACK = 0;
    public static final int CLICK_TYPE_FINISH = 1;
    //button widget
    private ImageView imgBack;
    private TextView tvCancel;
    private TextView tvFinish;
    private TextView tvTitleName;

    //listener
    private final OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // No listener is set by default, so clicks are ignored until
            // setOnTitleBarClickedListener is called.
            if (onTitleBarClickedListener != null) {
                onTitleBarClickedListener.onTitleBarClicked(CLICK_TYPE_BACK);
            }
        }
    };
    private final OnClickListener finishListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onTitleBarClickedListener != null) {
                onTitleBarClickedListener.onTitleBarClicked(CLICK_TYPE_FINISH);
            }
        }
    };
    /**
     * Stays null until setOnTitleBarClickedListener is called.
     */
    private OnTitleBarClickedListener onTitleBarClickedListener = null;

    /**
     * Constructor
     */

    public SimpleTitleBar(Context context) {
        this(context, null);
    }

    public SimpleTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * When attrs is null (code-only construction), visibilities and title stay as the inflated
     * layout defines them.
     */
    public SimpleTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflate view
        View view = LayoutInflater.from(context).inflate(R.layout.view_simple_title_bar, null, false);
        // Find view
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tvFinish = (TextView) view.findViewById(R.id.tv_finish);
        tvTitleName = (TextView) view.findViewById(R.id.tv_title_name);
        // Add view
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Set attrs
        if (attrs != null) {
            // Both booleans default to false, so by default the back image and finish text are
            // hidden, the cancel text is shown and the title is empty.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SimpleTitleView);
            boolean isShowBackButton = typedArray.getBoolean(R.styleable.SimpleTitleView_isShowBackButton, false);
            String titleName = typedArray.getString(R.styleable.SimpleTitleView_titleName);
            boolean isShowRightText = typedArray.getBoolean(R.styleable.SimpleTitleView_isShowRightText, false);

            imgBack.setVisibility(isShowBackButton ? VISIBLE : GONE);
            // The cancel text is shown exactly when the back image is hidden; both report
            // CLICK_TYPE_BACK.
            tvCancel.setVisibility(isShowBackButton ? GONE : VISIBLE);
            tvFinish.setVisibility(isShowRightText ? VISIBLE : GONE);
            tvTitleName.setText(titleName);

            // Recycled only after every attribute has been read; the array must not be used
            // afterwards.
            typedArray.recycle();
        }
        //set up listener
        imgBack.setOnClickListener(backListener);
        // Cancel shares the back listener, so callers cannot tell the two apart.
        tvCancel.setOnClickListener(backListener);
        tvFinish.setOnClickListener(finishListener);
    }

    /**
     * Set title.
     *
     * @param title Text of title bar
     */
    public void setTitle(String title) {
        tvTitleName.setText(title);
    }

    /**
     * Set the listener which will be called when one of the button on SimpleTitleBar is clicked.
     * Set null to clear this listener. There is no default listener.
     *
     * @param listener Listener
     */
    public void setOnTitleBarClickedListener(OnTitleBarClickedListener listener) {
        this.onTitleBarClickedListener = listener;
    }

    /**
     * Interface definition for a callback invoked when SimpleTitleBar is clicked.
     */
    public interface OnTitleBarClickedListener {
        /**
         * Callback invoked when SimpleTitleBar is clicked.
         *
         * @param type Type of clicked button, can be CLICK_TYPE_BACK or CLICK_TYPE_FINISH.
         */
        void onTitleBarClicked(int type);
    }

}
