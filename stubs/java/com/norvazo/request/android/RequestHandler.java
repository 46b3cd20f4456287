// Stand-in for the printer library's RequestHandler, which no registry serves:
// run on its own thread, it takes the requests off RequestQueue in order and writes them to the open port
// until interrupted or the port fails.
package com.norvazo.request.android;

import android.util.Log;

import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.OutputStream;

public class RequestHandler implements Runnable {

    private static final String TAG = "RequestHandler";

    @Override
    public void run() {
        RequestQueue rq = RequestQueue.getInstance();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] request = rq.getRequest();
                OutputStream os = PortMediator.getInstance().getOs();
                if (os == null) throw new IOException("port not open");
                os.write(request);
                os.flush();
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            Log.w(TAG, "writing to the port failed", e);
        }
    }
}
