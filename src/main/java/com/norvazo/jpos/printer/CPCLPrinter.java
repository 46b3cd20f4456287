/*
 * Builds CPCL forms in the inherited buffer, encodes them in the chosen charset and queues the
 * bytes on the shared RequestQueue. Status and sensor queries go out through the same queue, and
 * the reply is then read from the port's input stream after a short sleep. status() only reflects
 * the last successful printerCheck(). During a sensor read, a helper thread re-sends the query if
 * the read has not finished.
 */
package com.norvazo.jpos.printer;

import com.norvazo.jpos.command.CPCL;
import com.norvazo.jpos.image.ImageLoader;
import com.norvazo.jpos.image.MobileImageConverter;
import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 操作citizen打印机,使用CPCL打印语言.
 */
public class CPCLPrinter extends CPCL {

    private static final String defaultCharset = "ISO-8859-1"; // 默认字符类型编码 ISO-8859-1
    private int statusVal;
    private String charSet; // 当前字符类型编码
    private RequestQueue rq;

    /** 构造函数.
     * 字符类型编码默认为ISO-8859-1
     */
    public CPCLPrinter() {
        this(defaultCharset);
    }

    /**
     * @param charSet 设置字符类型编码
     */
    public CPCLPrinter(String charSet) {
        this.charSet = charSet;
        rq = RequestQueue.getInstance();
    }

    /** 生成表单并按当前字符类型编码发送到打印机,然后清除缓冲区 */
    @Override
    public void printForm() throws UnsupportedEncodingException {
        super.printForm();
        // An unsupported charset throws here, before anything is queued, and the buffer is then
        // left uncleared.
        rq.addRequest(getBuffer().toString().getBytes(charSet));
        // Clearing only after queueing makes the next form start from an empty buffer.
        clearBuffer(); // 清除内部操作缓冲区
    }

    /** 打印机状态检测
     * @return int 返回-1表示出错,返回0时通过status() 查看状态值.
     * */
    public int printerCheck() {
        byte[] statusBuffer = new byte[1];
        InputStream input = PortMediator.getInstance().getIs();
        rq.addRequest(new byte[]{0x1b, 0x66}); // 状态查询命令
        try {
            // Gives the printer 100 ms to answer before the single-byte read.
            Thread.sleep(100);
            input.read(statusBuffer);
            statusVal = statusBuffer[0];
            // Keeps the low four bits, then copies bit 0x2 to 0x20 and bit 0x4 to 0x10. For
            // example, reply 0x36 becomes 0x6, then 0x26, then 0x36.
            statusVal &= 0xf;
            if ((statusVal & 0x2) > 0) statusVal |= 0x20;
            if ((statusVal & 0x4) > 0) statusVal |= 0x10;
        } catch (Exception e) {
            // statusVal may hold an older value here.
            return -1;
        }

        return 0;
    }

    /**  打印机状态
     * @return int 打印机状态码
     * @see #printerCheck()
     */
    public int status() {
        return statusVal;
    }

    /** 读取电池电压或机器内部温度的原始值.
     * @param tmp 0 电压, 1 温度; 大于1时返回0
     * @return 原始值,如果返回负数表示读失败
     */
    private double checkTmpBat(int tmp) {
        byte[] cmd = {0x1b, 0x60}; // 查询命令
        byte[] dst = new byte[8];
        if(tmp>1) return 0;

        InputStream input = PortMediator.getInstance().getIs();

        rq.addRequest(cmd);
        try {
            Thread.sleep(100);
            // The checker measures 300 ms from its construction, after the 100 ms sleep, and
            // queues one extra query if the read is still blocked by then.
            Thread timeChecker = new Thread(new TimeoutChecker());
            timeChecker.start();
            input.read(dst);
            // Interrupting stops the checker, so no extra query is sent after a timely read.
            if(timeChecker.isAlive())
                timeChecker.interrupt();
        } catch (Exception e) {
            return -1;
        }

        // The reply is returned as a signed byte, so raw values of 0x80 and above come out
        // negative.
        return dst[tmp];
    }

    public double temperature() {
        double val = checkTmpBat(1);
        // A raw value of 57 gives 25; zero or a negative value gives 0.
        return val>0?val-32:0;
    }

    public double voltage() {
        double val = checkTmpBat(0);
        // A raw value of 152 gives (152-32)/10 = 12.0.
        return val>0?(val-32)/10:0;
    }

    /**  打印位图图像
     * @param fileName 完整 图片路径名
     * @param x X坐标
     * @param y Y坐标
     * @return 0 正常 -1 出错
     * @throws IOException 读取图片出错时抛出
     */
    public int printBitmap(String fileName, int x, int y) throws IOException {
        ImageLoader imgWrap = new ImageLoader();
        MobileImageConverter binaryConverter = new MobileImageConverter();
        int[][] bitimg = imgWrap.imageLoad(fileName);
        if (bitimg != null) {
            byte[] MonoImg = binaryConverter.convertBitImage(bitimg, imgWrap.getThresHoldValue());
            // The width comes from the first array dimension and the height from bitimg[0].length.
            super.printGraphic(binaryConverter.getByteWidth(bitimg.length), bitimg[0].length, x, y, MonoImg);
        } else {
            return -1;
        }

        return 0;
    }

    /** 线程计时器,超过300毫秒未被中断则再次发送查询命令 */
    class TimeoutChecker implements Runnable {
        final String TAG = "TimeChecker";
        long rTime;
        public TimeoutChecker() {
            rTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            byte[] cmd = {0x1b, 0x60}; // 查询命令
            RequestQueue rq;
            boolean isRunning = true;

            while (isRunning) {
                try {
                    long cTime = System.currentTimeMillis();
                    if (Thread.currentThread().isInterrupted()) break;
                    // Sends once, then the loop ends.
                    if (cTime - rTime > 300) {
                        rq = RequestQueue.getInstance();
                        rq.addRequest(cmd);
                        isRunning = false;
                        continue;
                    }
                    Thread.sleep(25);
                } catch (Exception e) {
                    break;
                }
            }
        }
    }

    /**
     * Has no effect, since printForm() already queues the form.
     */
    @Deprecated
    public void sendPrinter() throws UnsupportedEncodingException {
        // do nothing
    }
}
