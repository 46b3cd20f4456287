package com.norvazo.jpos.printer;

import com.norvazo.jpos.command.ESCPOS;
import com.norvazo.jpos.image.ImageLoader;
import com.norvazo.jpos.image.MobileImageConverter;
import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 操作citizen打印机,使用ESC/POS打印语言.
 */
public class ESCPOSPrinter {

    private static final byte[] LF = {0x0a};    // 换行符
    private static final String defaultCharset = "ISO-8859-1"; // 默认字符类型编码 ISO-8859-1
    private String charSet;    // 当前字符类型编码
    private int statusVal;
    protected RequestQueue rq;
    protected InputStream is;
    protected ESCPOS escpos;
    private OLEPOSCommand olepos;
    private boolean isCodeC; // for condition of "{C" at the head of parsing

    /**
     * @param charSet 设置字符类型编码
     */
    public ESCPOSPrinter(String charSet) {
        this.charSet = charSet;
        escpos = new ESCPOS();
        olepos = new OLEPOSCommand(charSet);
        rq = RequestQueue.getInstance();
        is = PortMediator.getInstance().getIs();
    }

    /**
     * 构造方法
     * 字符编码为ISO-8859-1
     */
    public ESCPOSPrinter() {
        this(defaultCharset);
    }

    public void printNormal(String string) throws UnsupportedEncodingException {
        olepos.parseJposCMD(string);
    }

    /**
     * 根据当前字符编码类型打印文字.
     *
     * @param text
     * @throws UnsupportedEncodingException
     */
    public void printString(String text) throws UnsupportedEncodingException {
        rq.addRequest(text.getBytes(charSet));
    }

    /**
     * 根据当前字符编码类型打印文字,打印后恢复默认格式和左对齐.
     * @param text 打印的内容
     * @param align 对齐方式 (ESC a)
     * @param bold 打印模式 (ESC !)
     * @param font 字符大小 (GS !)
     * @throws UnsupportedEncodingException
     */
    public void printText(String text, int align, int bold, int font) throws UnsupportedEncodingException {
        // Alignment and print mode are reset to 0 afterwards, but the GS ! character size stays in
        // effect for later text.
        rq.addRequest(escpos.ESC_a(align));
        rq.addRequest(escpos.ESC_EXCLAMATION(bold));
        rq.addRequest(escpos.GS_EXCLAMATION(font));
        rq.addRequest(text.getBytes(charSet));
        rq.addRequest(escpos.ESC_EXCLAMATION(0));
        rq.addRequest(escpos.ESC_a(0));
    }

    /**
     * 打印图片(Mode 0)
     *
     * @param strImgPath 图片路径
     * @return 0 good, -1 fail.
     * @throws IOException 读取图片出错时抛出
     */
    public int printBitmap(String strImgPath, int align) throws IOException {
        return printBitmap(strImgPath, align, 0/*Mode Normal*/, 0);
    }
    /**
     * 打印图片
     *
     * @param strImgPath 图片路径
     * @param mode 打印Mode
     * @return 0 good, -1 fail.
     * @throws IOException 读取图片出错时抛出
     */
    public int printBitmap(String strImgPath, int align, int mode) throws IOException {
        return printBitmap(strImgPath, align, mode, 0);
    }
    private int printBitmap(String strImgPath, int align, int mode, int t) throws IOException {
        ImageLoader imgWrap = new ImageLoader();
        int[][] bitimg = imgWrap.imageLoad(strImgPath);
        if (bitimg != null) {
            MobileImageConverter binaryConverter = new MobileImageConverter();
            byte[] MonoImg = binaryConverter.convertBitImage(bitimg, imgWrap.getThresHoldValue());
            // The alignment is left as given after the image.
            rq.addRequest(escpos.ESC_a(align));
            rq.addRequest(escpos.GS_v(mode, binaryConverter.getxL(), binaryConverter.getxH(),
                    binaryConverter.getyL(), binaryConverter.getyH(), MonoImg));
        } else {
            return -1;
        }

        return 0;
    }


    /**
     * 打印条形码
     *
     * @param data     条形码数据
     * @param type     条形码类型 101 - 111, 见 getBarCodeSymbol
     * @param height   条形码高度
     * @param width    条形码宽度
     * @param align    对齐方式
     * @param position 号码文字(HRI)位置
     */
    public void printBarCode(String data, int type, int height, int width,
                             int align, int position) {
        type = getBarCodeSymbol(type);
        byte[] bs;
        // Only CODE128 data is scanned for "{C" runs. Other types use the platform default
        // charset, not charSet.
        if (type == 73) {
            bs = parseCode128(data);
        } else {
            bs = data.getBytes();
        }
        rq.addRequest(escpos.ESC_a(align));
        rq.addRequest(escpos.GS_w(width));
        rq.addRequest(escpos.GS_h(height));
        rq.addRequest(escpos.GS_H(position));
        // The length is taken after packing, so Code C runs count as fewer bytes than the input
        // chars.
        rq.addRequest(escpos.GS_k(type, bs.length, bs));
        rq.addRequest(escpos.ESC_a(0));
    }

    /**
     * 走纸
     * @param lineCount 走的行数
     */
    public void lineFeed(int lineCount) {
        // A count of zero or less queues nothing. Each line is a separate request.
        for (int i = 0; i < lineCount; i++) {
            rq.addRequest(LF);
        }
    }

    /**
     * 检查打印机状态.发送查询后等待200毫秒再读取一个字节的状态值.
     * @return int 0表示good,-1出错.
     */
    public int printerCheck() {
        byte[] statusBuffer = new byte[1];
        InputStream input = PortMediator.getInstance().getIs();
        rq.addRequest(escpos.DLE_EOT(5));
        try {
            Thread.sleep(200);
            input.read(statusBuffer);
        } catch (Exception e) {
            return -1;
        }

        // Unlike the CPCL variant, the raw byte is stored unmasked and sign-extended. It is set
        // only when sleep and read succeed.
        statusVal = statusBuffer[0];
        return 0;
    }

    /**
     * 返回打印机状态值.
     * @return 状态值
     * @see #printerCheck()
     */
    public int status() {
        return statusVal;
    }

    public void printNVBitmap(int nv_Idx) {
        rq.addRequest(escpos.FS_p(nv_Idx, 0));
    }

    public void printNVBitmap(int nv_Idx, int mode) {
        rq.addRequest(escpos.FS_p(nv_Idx, mode));
    }

    /**
     * 打印PDF417 2D code
     * @param data number
     * @param count 数据长度, 0 表示使用data的长度
     * @param modulePoint point
     * @param align align
     */
    public void printPDF417(String data, int count, int modulePoint, int radio, int align) throws UnsupportedEncodingException {
        //取值
        byte[] mp = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x30, 0x41, (byte) modulePoint};
        //译码率
        byte[] ep = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x30, 0x43, (byte) radio};
        //保存
        byte[] cd = {0x1d, 0x28, 0x6b, 0x00, 0x00, 0x30, 0x50, 0x30};
        //打印
        byte[] tp = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x30, 0x51, 0x30};

        // A count of 0 takes the byte count of data in charSet, the bytes that are sent. The data
        // itself is always sent in full, whatever count is.
        int dataLen = count == 0?data.getBytes(charSet).length:count;
        // l counts the three bytes that follow pL/pH in cd, plus the data. For example, 300 bytes
        // give l = 303, pL = 47, pH = 1.
        int l = dataLen + 3;
        int pL = l % 256;
        int pH = l / 256;
        cd[3] = (byte) pL;
        cd[4] = (byte) pH;

        rq.addRequest(escpos.ESC_a(align));
        rq.addRequest(mp);
        rq.addRequest(ep);
        rq.addRequest(cd);
        rq.addRequest(data.getBytes(charSet));
        rq.addRequest(tp);
        rq.addRequest(escpos.ESC_a(0));
    }

    /**
     * 打印QR Code 2D code
     * @param data number
     * @param count 数据长度, 0 表示使用data的长度
     * @param model model
     * @param unit dots
     * @param align align
     * */
    public void printQRCode(String data, int count, int model, int unit, int align) throws UnsupportedEncodingException {
        //model
        byte[] md = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) model};
        //unit
        byte[] sp = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, (byte) (unit+0x30)};
        //打印
        byte[] tp = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30};
        //保存
        byte[] cd = {0x1d, 0x28, 0x6b, 0x00, 0x00, 0x31, 0x50, 0x30};

        int dataLen = count == 0?data.getBytes(charSet).length:count;
        // The length is worked out as in printPDF417: 300 bytes give pL = 47, pH = 1.
        int l = dataLen + 3;
        int pL = l % 256;
        int pH = l / 256;
        cd[3] = (byte) pL;
        cd[4] = (byte) pH;

        rq.addRequest(escpos.ESC_a(align));
        rq.addRequest(md);
        rq.addRequest(sp);
        rq.addRequest(cd);
        rq.addRequest(data.getBytes(charSet));
        rq.addRequest(tp);
        rq.addRequest(escpos.ESC_a(0));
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
            // Like the CPCL checker, this re-sends the battery and temperature query of checkTmpBat.
            byte[] cmd = {0x1b, 0x60}; // 查询命令
            RequestQueue rq;
            boolean isRunning = true;

            while (isRunning) {
                try {
                    long cTime = System.currentTimeMillis();
                    if (Thread.currentThread().isInterrupted()) break;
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
            // The checker is started before the blocking read so that a missing reply triggers
            // another query after about 300 ms.
            Thread timeChecker = new Thread(new TimeoutChecker());
            timeChecker.start();
            input.read(dst);
            if(timeChecker.isAlive())
                timeChecker.interrupt();
        } catch (Exception e) {
            return -1;
        }

        // The byte is signed, so the result is between -128 and 127. -1 is also returned on
        // failure.
        return dst[tmp];
    }

    protected double temperature() {
        double val = checkTmpBat(1);
        // A raw 57 gives 25. Zero, negative or failed reads give 0.
        return val>0?val-32:0;
    }

    protected double voltage() {
        double val = checkTmpBat(0);
        // A raw 112 gives (112-32)/10 = 8.0.
        return val>0?(val-32)/10:0;
    }

    /**
     * Read Socket or COM Port Function.
     * Waits until data is available, then reads with 100 ms pauses between reads.
     * @param data_in
     * @return count of the last read
     */
    protected int readBlock(byte[] data_in) throws IOException, InterruptedException {
        int count = -1, total = -1, length = data_in.length;
        while(is.available() == 0) Thread.sleep(17);
        while(is.available()>0 && length-total>0) {
            // The first read fills from index 0 and sets both count and total. Later reads append
            // at total.
            if(count<0) count = total = is.read(data_in);
            else {
                count = is.read(data_in, total, length-total);
                total += count;
            }
            // The pause lets more bytes arrive before available() is checked again. The loop stops
            // when nothing more is pending or the buffer is full.
            Thread.sleep(100);
        }
        // This returns the size of the last read, not the total number of bytes read.
        return count;
    }

    private void blackMarkON(int movebit) {

    }

    private int blackMarkSearch() {

        return 0;
    }

    private void printText2Image(String data, int xMul, int yMul, String fontName, int fontSize) {

    }

    /** Convert Code C function */
    private byte[] convertCodeC(String data) {
        int count = data.length();

        boolean isOdd = count%2>0;
        // The digits after "{C" are packed two per byte, plus one byte for an odd trailing digit.
        // "{C1234" (6 chars) gives 4 bytes; "{C123" (5 chars) gives 2+1+1 = 4 bytes, the last
        // holding 3.
        int ccLen = 2 + (isOdd?(count-2)/2+1:(count-2)/2);
        byte[] code = new byte[ccLen];
        count = code.length;
        int idx = 2;
        // These two bytes are ASCII '{' and 'C', so the prefix is kept in front of the packed
        // digits.
        code[0] = 0x7b;
        code[1] = 0x43;

        for(int i=2;i<count;i++) {
            if(i==count-1&&isOdd) {
                // Byte.parseByte throws NumberFormatException on any non-digit in the packed part.
                code[i] = Byte.parseByte(data.substring(idx,idx+1));
            } else {
                code[i] = Byte.parseByte(data.substring(idx,idx+2));
                idx += 2;
            }
        }

        return code;
    }

    private byte[] InnerParsingToken(String data) {
        byte[] ccData;
        // The chunk needs at least two chars, otherwise substring throws.
        if(data.substring(0,2).equals("{C")){
            int sIndex = data.indexOf("{",2);
            if(isCodeC) {
                if (sIndex > 0) {
                    // Only the text before the next '{' is packed; the rest is appended as raw
                    // bytes.
                    byte[] cost = convertCodeC(data.substring(0,sIndex));
                    byte[] bt128 = data.substring(sIndex,data.length()).getBytes();
                    ccData = new byte[cost.length + bt128.length];
                    System.arraycopy(cost, 0, ccData, 0, cost.length);
                    System.arraycopy(bt128, 0, ccData, cost.length, bt128.length);
                } else {
                    ccData = convertCodeC(data);
                }
            } else {
                ccData = data.getBytes();
            }
        } else {
            ccData = data.getBytes();
        }

        // A chunk ending in '{' turns packing off for the next "{C" chunk; any other ending turns
        // it back on.
        if(data.charAt(data.length()-1)=='{') {
            isCodeC = false;
        } else {
            isCodeC = true;
        }

        return ccData;
    }

    /**
     * 拆解data里面的字符，key为{C of code128
     * @param data {C000102030405060708098888888888
     * @return byte[]
     */
    private byte[] parseCode128(String data) {
        // Every chunk starting with "{C" is packed as Code C until a chunk ends with '{'. For
        // example, "{C1234{B12" becomes 7b 43 12 34 followed by the raw bytes of "{B12": 8 bytes
        // from 10 chars.
        isCodeC = true;
        // Packing never produces more bytes than chars, so this buffer is big enough and is
        // trimmed to idx plus the last chunk.
        byte[] ccData = new byte[data.length()];
        int cur, sIndex, eIndex, length = data.length(), idx = 0;
        cur = sIndex = 0;
        while(true) {
            // The search starts at cur+1, so the "{C" at the current start is skipped and a hit is
            // always above 0.
            sIndex = data.indexOf("{C",cur+1);
            if(sIndex<0) {
                eIndex = length;
                byte[] chunk = InnerParsingToken(data.substring(cur,eIndex));
                System.arraycopy(chunk, 0, ccData, idx, chunk.length);
                byte[] rData = new byte[idx+chunk.length];
                System.arraycopy(ccData,0,rData,0,rData.length);
                return rData;
            }
            if(sIndex>0) {
                eIndex = sIndex;
                byte[] chunk = InnerParsingToken(data.substring(cur, eIndex));
                System.arraycopy(chunk, 0, ccData, idx, chunk.length);
                idx += chunk.length;
            }
            cur = sIndex;
        }
    }

    protected int getBarCodeSymbol(int type) {
        switch (type) {
            case 101:
                type = 65;
                break;
            case 102:
                type = 66;
                break;
            case 103:
            case 105:
                type = 68;
                break;
            case 104:
            case 106:
                type = 67;
                break;
            case 107:
                type = 70;
                break;
            case 108:
                type = 71;
                break;
            case 109:
                type = 69;
                break;
            case 110:
                type = 72;
                break;
            case 111:	//CODE128
                type = 73;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }
}
