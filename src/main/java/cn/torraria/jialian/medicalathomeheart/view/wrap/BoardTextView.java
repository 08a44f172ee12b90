/*
 * A tag-like text view drawn with a board background and white text. When it holds a listener, a
 * click switches it to the selected background and reports its tagId to that listener. Every
 * constructor ends in the three-argument one, which sets the default look and installs the click
 * handler before tagId and text are assigned.
 */
package cn.torraria.jialian.medicalathomeheart.view.wrap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import cn.torraria.jialian.medicalathomeheart.R;

/**
 * 自定义的TextView
 */
@SuppressWarnings("unused")
public class BoardTextView extends AppCompatTextView {
    //标签ID
    private int tagId;
    private String text;
    private OnTagClickListener onTagClickListener;

    public int getTagId() {
        return tagId;
    }

    public BoardTextView(int tagId, OnTagClickListener onTagClickListener, String text) {
        // The listener must be non-null, because its getContext() supplies the Context; a null
        // listener throws before any field is set.
        this(onTagClickListener.getContext(), null);
        this.onTagClickListener = onTagClickListener;

        this.tagId = tagId;
        this.text = text;

        this.setText(text);
    }

    public BoardTextView(Context context, int tagId, String text) {
        this(context, null);
        // Without a listener, clicks do nothing and the tag never takes the selected look.
        onTagClickListener = null;

        this.tagId = tagId;
        this.text = text;

        this.setText(text);
    }

    public BoardTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public BoardTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources res = getResources();
        setBackgroundDrawable(res.getDrawable(R.drawable.shape_text_view_board_bg));
        setTextColor(res.getColor(android.R.color.white));

        // The handler reads onTagClickListener and tagId only at click time, so the values
        // assigned after this constructor returns are the ones used.
        setOnClickListener(new OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Nothing in this class restores the unselected background after a click.
                if (onTagClickListener != null) {
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.shape_text_view_board_bg_sel);
                    setTextColor(res.getColor(R.color.white));
                    setBackgroundDrawable(drawable);
                    // Reports tagId, not a list position.
                    onTagClickListener.onTagClicked(tagId);
                }
            }
        });
    }

    public interface OnTagClickListener {
        Context getContext();

        void onTagClicked(int tagId);
    }
}
