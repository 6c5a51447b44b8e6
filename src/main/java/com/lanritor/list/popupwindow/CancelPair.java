/*
 * A popup row with no device, built as type 10; setTag can give it another type.
 */
package com.lanritor.list.popupwindow;

import com.lanritor.list.ListItem;

/**
 * 弹出框普通选项，tag 10 清除记录，11 设置背景
 */
public class CancelPair extends ListItem {

    public CancelPair() {
        super(10, null);
    }
}
