// Stand-in for UIPicker's PickerUISettings (com.dpizarro.uipicker), which no registry serves: the
// options a PickerUI is set up with.
package com.dpizarro.uipicker.library.picker;

import java.util.ArrayList;
import java.util.List;

public class PickerUISettings {

    final List<String> items;
    final boolean autoDismiss;
    final boolean itemsClickable;
    /** Kept for the call; the stand-in draws no blur behind the picker. */
    final boolean useBlur;

    private PickerUISettings(Builder builder) {
        this.items = builder.items;
        this.autoDismiss = builder.autoDismiss;
        this.itemsClickable = builder.itemsClickable;
        this.useBlur = builder.useBlur;
    }

    public static class Builder {
        private List<String> items = new ArrayList<>();
        private boolean autoDismiss = true;
        private boolean itemsClickable = true;
        private boolean useBlur = false;

        public Builder withItems(List<String> items) {
            this.items = new ArrayList<>(items);
            return this;
        }

        public Builder withAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder withItemsClickables(boolean itemsClickable) {
            this.itemsClickable = itemsClickable;
            return this;
        }

        public Builder withUseBlur(boolean useBlur) {
            this.useBlur = useBlur;
            return this;
        }

        public PickerUISettings build() {
            return new PickerUISettings(this);
        }
    }
}
