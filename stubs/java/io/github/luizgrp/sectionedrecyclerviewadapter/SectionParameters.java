// Stand-in for SectionedRecyclerViewAdapter's SectionParameters (io.github.luizgrp), which no
// registry serves: the layouts of a section's header and items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {

    /** Layout of each item row. */
    public final int itemResourceId;
    /** Layout of the header row, or null for a section without a header. */
    public final Integer headerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The library's builder also takes footer, loading, failed and empty layouts; only item and
     * header are here.
     */
    public static final class Builder {
        private int itemResourceId;
        private Integer headerResourceId;

        private Builder() {
        }

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
