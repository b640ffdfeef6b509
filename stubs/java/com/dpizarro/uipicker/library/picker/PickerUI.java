// Stand-in for UIPicker's PickerUI view (com.dpizarro.uipicker), which no registry serves: a
// panel listing items that slides in from the bottom, reports the item tapped to its listener and
// (with auto-dismiss) slides out again.
package com.dpizarro.uipicker.library.picker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts hidden; slide() toggles it in or out with a 250 ms translation, and setItems rebuilds one
 * centered text row per item. A tapped row, when items are clickable, reports list id 0, its
 * position and text to the listener, then slides out if auto-dismiss is on. setSettings applies
 * both flags before the items; useBlur is not read.
 */
public class PickerUI extends LinearLayout {

    public interface PickerUIItemClickListener {
        /** which is the list id (0 for lists set with setItems(context, items)); position indexes items. */
        void onItemClickPickerUI(int which, int position, String valueResult);
    }

    private List<String> items = new ArrayList<>();
    private boolean autoDismiss = true;
    private boolean itemsClickable = true;
    private PickerUIItemClickListener listener;

    public PickerUI(Context context) {
        this(context, null);
    }

    public PickerUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        setVisibility(GONE);
    }

    public void setSettings(PickerUISettings settings) {
        autoDismiss = settings.autoDismiss;
        itemsClickable = settings.itemsClickable;
        setItems(getContext(), settings.items);
    }

    public void setItems(Context context, List<String> items) {
        this.items = new ArrayList<>(items);
        removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        for (int i = 0; i < this.items.size(); i++) {
            final int position = i;
            TextView row = new TextView(context);
            row.setText(this.items.get(i));
            row.setGravity(Gravity.CENTER);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(position);
                }
            });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnClickItemPickerUIListener(PickerUIItemClickListener listener) {
        this.listener = listener;
    }

    /** Slides the panel in when hidden, out when shown. */
    public void slide() {
        if (getVisibility() == VISIBLE) {
            slideOut();
        } else {
            setVisibility(VISIBLE);
            TranslateAnimation in = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            in.setDuration(250);
            startAnimation(in);
        }
    }

    private void slideOut() {
        TranslateAnimation out = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        out.setDuration(250);
        startAnimation(out);
        setVisibility(GONE);
    }

    private void onItemClicked(int position) {
        if (!itemsClickable) {
            return;
        }
        if (listener != null) {
            listener.onItemClickPickerUI(0, position, items.get(position));
        }
        if (autoDismiss) {
            slideOut();
        }
    }
}
