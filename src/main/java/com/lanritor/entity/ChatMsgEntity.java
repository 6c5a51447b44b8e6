/*
 * Carries one chat message as plain fields: its time as text, its content, a direction flag and
 * the peer's device class as an int. It holds no logic, so the fields mean only what the callers
 * who fill and read them make of them.
 */
package com.lanritor.entity;

/**
 * 聊天消息，msgType true 为收到的消息，false 为发出的消息
 */
public class ChatMsgEntity {
    private String date;
    private String text;
    private boolean msgType;
    private int deviceClass;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getMsgType() {
        return msgType;
    }

    public void setMsgType(boolean msgType) {
        this.msgType = msgType;
    }

    public int getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(int deviceClass) {
        this.deviceClass = deviceClass;
    }
}
