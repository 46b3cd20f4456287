// Stand-in for the printer library's RequestQueue, which no registry serves:
// the one FIFO of printer requests (command bytes) that RequestHandler writes to the port.
package com.norvazo.jpos.request;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestQueue {

    private static final RequestQueue instance = new RequestQueue();
    private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

    public static RequestQueue getInstance() {
        return instance;
    }

    public void addRequest(byte[] request) {
        queue.add(request);
    }

    /** Waits for the oldest request and takes it off the queue. */
    public byte[] getRequest() throws InterruptedException {
        return queue.take();
    }
}
