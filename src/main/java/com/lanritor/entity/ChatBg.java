/*
 * Pairs a drawable resource id with a selected flag, so one background choice can be drawn and
 * marked.
 */
package com.lanritor.entity;

/**
 * 聊天背景
 */
public class ChatBg {
    private int resId;
    private boolean selected;

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
