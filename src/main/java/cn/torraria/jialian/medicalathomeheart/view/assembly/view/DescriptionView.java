/*
 * Container that shows one BoardTextView per string in desText, laid out by WrapLayout, together
 * with a description text. The tags are built once, in the constructor. Any account-update
 * notification clears them, and nothing here rebuilds them.
 */
package cn.torraria.jialian.medicalathomeheart.view.assembly.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.view.assembly.base.AbsContainer;
import cn.torraria.jialian.medicalathomeheart.view.wrap.BoardTextView;
import cn.torraria.jialian.medicalathomeheart.view.wrap.WrapLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述情况
 */
public class DescriptionView extends AbsContainer {

    private ArrayList<BoardTextView> boardTextViews ;

    private WrapLayout wrapLayout;

    private TextView tvDesc;

    public DescriptionView(Context context,List<String> desText,String description) {
        super(context);
        boardTextViews = new ArrayList<>();
        // Each tag gets its list index along with its text; an empty list adds no tags, and
        // desText must not be null.
        for(int i = 0 ; i<desText.size();i++){
            BoardTextView boardTextView = new BoardTextView(context,i,desText.get(i));

            boardTextViews.add(boardTextView);
        }

        // wrapLayout and tvDesc were set by onBinderView inside super(context), so they can be
        // used here.
        wrapLayout.addViews(boardTextViews);

        tvDesc.setText(description);
    }

    @Override
    public void onAccountInfoUpdate() {

        wrapLayout.removeAllViews();
    }

    @Override
    public int setLayoutResource() {
        return R.layout.container_description;
    }

    @Override
    public void onBinderView() {

        wrapLayout = findViewById(R.id.wrapLayout);

        tvDesc = findViewById(R.id.tvDescription);
    }

    @Override
    public View getView() {

        return this;
    }
}
