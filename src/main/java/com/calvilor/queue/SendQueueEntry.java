package com.calvilor.queue;

/**
 * An entry of the send queue. SendFileAppendTransaction only holds a reference to one, which
 * stays null, so the entry carries no members yet.
 */
public class SendQueueEntry {
}
