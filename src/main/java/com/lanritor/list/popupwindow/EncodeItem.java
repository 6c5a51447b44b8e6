/*
 * A charset choice in the popup. Its name is what the adapter's name lookup matches, and its
 * selected flag starts false and decides whether the check mark shows.
 */
package com.lanritor.list.popupwindow;

import com.lanritor.list.ListItem;

/**
 * 编码选项，type 9
 */
public class EncodeItem extends ListItem {
    private String mName;
    private boolean mSelected;

    public EncodeItem(String name) {
        super(9, null);
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }
}
