/*
 * A type-0 header row with no device that carries only its heading text.
 */
package com.lanritor.list;

/**
 * 分组标签
 */
public class GroupTagItem extends ListItem {
    private String mTag;

    public GroupTagItem(String tag) {
        super(0, null);
        this.mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
