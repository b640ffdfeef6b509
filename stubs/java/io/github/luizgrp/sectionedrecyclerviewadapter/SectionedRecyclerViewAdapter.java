// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp), which no registry serves: a
// RecyclerView adapter that lays out the added sections one after another, each with its own
// header and item view types, and maps adapter positions to a section and a position in it.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's adapter also gives sections footers, visibility and loading, failed and empty
 * states; here every section is always shown with only its header and items.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    /**
     * The library hands each section six view types, one for each kind of row; here only header
     * and item get one.
     */
    private static final int VIEW_TYPES_PER_SECTION = 2;

    private final Map<String, StatelessSection> sections = new LinkedHashMap<>();
    /** Sections in the order their view types were handed out: the type is index * 2 + kind. */
    private final List<StatelessSection> sectionsByViewType = new ArrayList<>();

    /** Adds section after the existing ones under tag; a section added again under a new tag keeps its view types. */
    public String addSection(String tag, StatelessSection section) {
        sections.put(tag, section);
        if (!sectionsByViewType.contains(section)) {
            sectionsByViewType.add(section);
        }
        return tag;
    }

    /** Rebinds the header row of the section added under tag. */
    public void notifyHeaderChangedInSection(String tag) {
        StatelessSection section = sections.get(tag);
        if (section == null) {
            throw new IllegalArgumentException("Invalid tag: " + tag);
        }
        if (!section.hasHeader()) {
            throw new IllegalStateException("Section " + tag + " has no header");
        }
        notifyItemChanged(getSectionPosition(section));
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        StatelessSection section = getSectionForPosition(position);
        int base = sectionsByViewType.indexOf(section) * VIEW_TYPES_PER_SECTION;
        boolean header = section.hasHeader() && position == getSectionPosition(section);
        return base + (header ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StatelessSection section = sectionsByViewType.get(viewType / VIEW_TYPES_PER_SECTION);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType % VIEW_TYPES_PER_SECTION == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StatelessSection section = getSectionForPosition(position);
        int positionInSection = position - getSectionPosition(section);
        if (section.hasHeader()) {
            if (positionInSection == 0) {
                section.onBindHeaderViewHolder(holder);
                return;
            }
            positionInSection--;
        }
        section.onBindItemViewHolder(holder, positionInSection);
    }

    private StatelessSection getSectionForPosition(int position) {
        int start = 0;
        for (StatelessSection section : sections.values()) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                return section;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** Adapter position of the section's first row (its header if it has one). */
    private int getSectionPosition(StatelessSection section) {
        int start = 0;
        for (StatelessSection s : sections.values()) {
            if (s == section) {
                return start;
            }
            start += s.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Section is not in this adapter");
    }
}
