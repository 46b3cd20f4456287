// Stand-in for the printer library's PortMediator, which no registry serves:
// holds the streams of the port that is open now (null when none), for the printers and RequestHandler.
package com.norvazo.port;

import java.io.InputStream;
import java.io.OutputStream;

public class PortMediator {

    private static final PortMediator instance = new PortMediator();
    private volatile InputStream is;
    private volatile OutputStream os;

    public static PortMediator getInstance() {
        return instance;
    }

    public void setStreams(InputStream is, OutputStream os) {
        this.is = is;
        this.os = os;
    }

    public InputStream getIs() {
        return is;
    }

    public OutputStream getOs() {
        return os;
    }
}
