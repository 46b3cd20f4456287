// Stand-in for the printer library's OLEPOSCommand, which no registry serves:
// turns a UnifiedPOS printNormal string (text with "ESC |" sequences) into ESC/POS requests on the queue.
// Handled: N normal, bC bold, uC underline, 1C-4C size, cA/rA alignment, #lF feed lines, #P cut; other
// sequences are dropped.
package com.norvazo.jpos.printer;

import com.norvazo.jpos.command.ESCPOS;
import com.norvazo.jpos.request.RequestQueue;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OLEPOSCommand {

    private static final Pattern SEQUENCE = Pattern.compile("\u001b\\|(\\d*)([a-z]*[A-Z])");
    private static final int[] SIZES = {0, 0, 0x20, 0x10, 0x30}; // 1C normal, 2C wide, 3C high, 4C both
    private final String charSet;
    private final ESCPOS escpos = new ESCPOS();
    private final RequestQueue rq = RequestQueue.getInstance();
    private int mode; // the ESC ! bits in effect

    public OLEPOSCommand(String charSet) {
        this.charSet = charSet;
    }

    public void parseJposCMD(String data) throws UnsupportedEncodingException {
        Matcher m = SEQUENCE.matcher(data);
        int from = 0;
        while (m.find()) {
            text(data.substring(from, m.start()));
            command(m.group(1).isEmpty() ? -1 : Integer.parseInt(m.group(1)), m.group(2));
            from = m.end();
        }
        text(data.substring(from));
    }

    private void text(String text) throws UnsupportedEncodingException {
        if (!text.isEmpty()) rq.addRequest(text.getBytes(charSet));
    }

    private void command(int n, String code) {
        switch (code) {
            case "N":
                mode = 0;
                rq.addRequest(escpos.ESC_a(0));
                break;
            case "bC":
                mode |= 0x08;
                break;
            case "uC":
                mode |= 0x80;
                break;
            case "C":
                if (n < 1 || n > 4) return;
                mode = (mode & ~0x30) | SIZES[n];
                break;
            case "cA":
                rq.addRequest(escpos.ESC_a(1));
                return;
            case "rA":
                rq.addRequest(escpos.ESC_a(2));
                return;
            case "lF":
                rq.addRequest(escpos.ESC_d(n < 0 ? 1 : n));
                return;
            case "P":
                rq.addRequest(escpos.GS_V(n < 0 || n >= 100 ? 0 : 1));
                return;
            default:
                return;
        }
        rq.addRequest(escpos.ESC_EXCLAMATION(mode));
    }
}
