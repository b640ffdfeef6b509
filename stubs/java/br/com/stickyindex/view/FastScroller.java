// Stand-in for StickyIndex's FastScroller view (br.com.stickyindex), which no registry serves: a
// strip beside a RecyclerView; touching or dragging along it scrolls the list to the matching
// share of its rows and shows that row's label from the adapter (a FastScrollerLabelPublisher).
package br.com.stickyindex.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Maps a touch's height on the strip to a row of the bound list: at 200 px tall with 50 rows,
 * y=100 scrolls to row 25. The label bubble shows only for a FastScrollerLabelPublisher adapter
 * and hides on release.
 */
public class FastScroller extends FrameLayout {

    private final TextView bubble;
    private RecyclerView recyclerView;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER);
        bubble.setVisibility(INVISIBLE);
        addView(bubble, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void bindRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int count = recyclerView.getAdapter().getItemCount();
                if (count > 0 && getHeight() > 0) {
                    float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                    int position = Math.min(count - 1, (int) (fraction * count));
                    recyclerView.scrollToPosition(position);
                    if (recyclerView.getAdapter() instanceof FastScrollerLabelPublisher) {
                        bubble.setText(((FastScrollerLabelPublisher) recyclerView.getAdapter()).getLabel(position));
                        bubble.setY(Math.max(0f, Math.min(getHeight() - bubble.getHeight(), event.getY() - bubble.getHeight() / 2f)));
                        bubble.setVisibility(VISIBLE);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bubble.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
