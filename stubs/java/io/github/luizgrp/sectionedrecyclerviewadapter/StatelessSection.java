// Stand-in for SectionedRecyclerViewAdapter's StatelessSection (io.github.luizgrp), which no
// registry serves: one section of a SectionedRecyclerViewAdapter, an optional header row followed
// by getContentItemsTotal() item rows.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class StatelessSection {

    private final SectionParameters parameters;

    public StatelessSection(SectionParameters parameters) {
        this.parameters = parameters;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position counts from the section's first item, the header excluded. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /**
     * The library's section can also switch its header with setHasHeader; here hasHeader follows
     * only whether a header layout was given.
     */
    boolean hasHeader() {
        return parameters.headerResourceId != null;
    }

    int getHeaderResourceId() {
        return parameters.headerResourceId;
    }

    int getItemResourceId() {
        return parameters.itemResourceId;
    }

    /** Rows this section takes in the adapter: its header (if any) and its items. */
    int getSectionItemsTotal() {
        return (hasHeader() ? 1 : 0) + getContentItemsTotal();
    }
}
