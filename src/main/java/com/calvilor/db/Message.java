package com.calvilor.db;

import java.util.Date;

/**
 * One row of the messages table, as MessageDataSource.selectAllMessages reads it. The address is
 * set only when its column is not NULL.
 */
public class Message {

    long messageId;
    String messageText;
    String fromContact;
    long messageDate;
    int messageDisplayed;
    String address = null;

    public Message(long messageId, String messageText, String fromContact, long messageDate, int messageDisplayed) {
        this.messageId = messageId;
        this.messageText = messageText;
        this.fromContact = fromContact;
        this.messageDate = messageDate;
        this.messageDisplayed = messageDisplayed;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getFromContact() {
        return fromContact;
    }

    /**
     * The stored epoch milliseconds as a Date.
     */
    public Date getMessageDate() {
        return new Date(messageDate);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public boolean hasAddress() {
        return address != null && address.length() > 0;
    }
}
