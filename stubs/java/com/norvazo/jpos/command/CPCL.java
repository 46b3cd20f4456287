// Stand-in for the printer library's CPCL form builder (com.norvazo.jpos.command.CPCL), which the first
// commit lacks and no registry serves: each call appends one CPCL line to the form buffer; CPCLPrinter
// sends the buffer.
package com.norvazo.jpos.command;

import java.io.UnsupportedEncodingException;

public class CPCL {

    private static final String CRLF = "\r\n";
    private final StringBuffer buffer = new StringBuffer();

    /** Form header "! offset hRes vRes height qty" */
    public void setForm(int offset, int hRes, int vRes, int height, int qty) {
        line("! " + offset + " " + hRes + " " + vRes + " " + height + " " + qty);
    }

    /** Media sensing: 1 gap between labels, 2 black bar; anything else continuous (no command). */
    public void setMedia(int media) {
        if (media == 1) line("GAP-SENSE");
        else if (media == 2) line("BAR-SENSE");
    }

    public void setJournalMode() {
        line("JOURNAL");
    }

    /** Starts a multi-line block whose lines are lineHeight dots apart. */
    public void setMultiLine(int lineHeight) {
        line("ML " + lineHeight);
    }

    /** The text command of the multi-line block; rotation 0, 90, 180 or 270 degrees. */
    public void multiLineText(int rotation, int font, int size, int x, int y) {
        line((rotation == 0 ? "TEXT" : "TEXT" + rotation) + " " + font + " " + size + " " + x + " " + y);
    }

    /** The lines of the multi-line block, CR LF separated. */
    public void multiLineData(String data) {
        buffer.append(data);
        if (!data.endsWith("\n")) buffer.append(CRLF);
    }

    public void resetMultiLine() {
        line("ENDML");
    }

    /** "EG" expanded graphics: byteWidth bytes by height dots at x, y, one row after another, in hex. */
    public void printGraphic(int byteWidth, int height, int x, int y, byte[] data) {
        buffer.append("EG ").append(byteWidth).append(' ').append(height).append(' ')
                .append(x).append(' ').append(y).append(' ');
        for (byte b : data) buffer.append(String.format("%02X", b & 0xff));
        buffer.append(CRLF);
    }

    /** Ends the form; the printer prints it on PRINT. */
    public void printForm() throws UnsupportedEncodingException {
        line("PRINT");
    }

    public StringBuffer getBuffer() {
        return buffer;
    }

    public void clearBuffer() {
        buffer.setLength(0);
    }

    private void line(String command) {
        buffer.append(command).append(CRLF);
    }
}
