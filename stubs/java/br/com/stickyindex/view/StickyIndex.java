// Stand-in for StickyIndex's StickyIndex view (br.com.stickyindex), which no registry serves: the
// letter index beside a contact list, showing the index letter of the first visible row of the
// bound RecyclerView and following it as the list scrolls.
package br.com.stickyindex.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class StickyIndex extends FrameLayout {

    private final TextView letterView;
    private char[] indexList = new char[0];
    private RecyclerView recyclerView;

    public StickyIndex(Context context) {
        this(context, null);
    }

    public StickyIndex(Context context, AttributeSet attrs) {
        super(context, attrs);
        letterView = new TextView(context);
        letterView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(letterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Follows the list's scrolling from now on. */
    public void bindRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                update();
            }
        });
        update();
    }

    /** One index character per row of the list, in row order. */
    public void refresh(char[] indexList) {
        this.indexList = indexList;
        update();
    }

    private void update() {
        int first = 0;
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            first = Math.max(0, ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
        }
        letterView.setText(first < indexList.length ? String.valueOf(indexList[first]) : "");
    }
}
