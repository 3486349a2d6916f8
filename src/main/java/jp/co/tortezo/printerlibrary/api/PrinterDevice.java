/*
 * Drives a printer over Bluetooth SPP, USB or a network socket by building command byte sequences
 * and writing them to the streams of whichever AbstractConnector is connected. Discovery methods
 * poll the USB manager or the bonded Bluetooth devices and filter them against the supported
 * vendor and name lists. connectPrinter then opens a connector, starts a DataReceiver thread that
 * copies incoming bytes into a shared queue, and sends initPrinter. Every print and formatting
 * method goes through outputRawData, which refuses to write unless the receiver thread is alive,
 * while getStatus and inputRawData consume the queue the receiver fills. Bitmaps are converted to
 * gray, optionally dithered and cropped, then packed into either 24-dot bands or one raster block.
 */
package jp.co.tortezo.printerlibrary.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.tortezo.printerlibrary.api.connectivity.AbstractConnector;
import jp.co.tortezo.printerlibrary.api.connectivity.BluetoothSppConnector;
import jp.co.tortezo.printerlibrary.api.connectivity.NetworkConnector;
import jp.co.tortezo.printerlibrary.api.connectivity.UsbDeviceConnector;

/**
 * この I/F は同期メソッドのみです。非同期が必要な場合、例えば
 * new Thread(new Runnable(){ public void run(){
 *     // processing here
 * }}).start();
 * で囲ってください
 */
@SuppressWarnings("WeakerAccess")
public class PrinterDevice {

    /**
     * Timeout in milliseconds, used as the USB output timeout and as the default wait of
     * getStatus().
     */
    private static final int DEFAULT_PRINTER_TIMEOUT = 5000;

    /**
     * Framing bytes of the status request and of the eight-byte status reply checked in
     * getStatus().
     */
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int DLE = 0x10;

    /**
     * Command prefix bytes; each command below is one of these followed by a letter and its
     * parameters.
     */
    private static final int ESC = 0x1b;
    private static final int FS = 0x1c;
    private static final int GS = 0x1d;

    /**
     * Kept for building connectors in the connectPrinter overloads.
     */
    final private Context mContext;
    /**
     * May be null on a device without Bluetooth or when the second constructor is given null; both
     * discovery methods then return an empty array.
     */
    final private BluetoothAdapter mBtAdapter;
    /**
     * Looked up once in the constructor; discoverUsbPrinter() returns nothing when it is null.
     */
    final private UsbManager mUsbManager;


    // ****************** 周辺機器I/O関連 ******************

    // オプション：デバイス名の一部を指定する
    private final static String[] SUPPORTED_BTH_DEVICES = {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
    };

    /**
     * A USB device is accepted when its vendor ID appears here; see
     * isSupportedPrinterDevice(UsbDevice).
     */
    private final static Integer[] SUPPORTED_USB_VENDORS = {
            0x10C5,  // USB-VID
    };

    private final static Integer[] SUPPORTED_USB_PRODUCTS = {
    };

    /**
     * Connector of the current or last connection. A non-null value alone does not mean connected,
     * since isPrinterConnected() also needs a live receiver thread.
     */
    private AbstractConnector mConnector;

    /**
     * Streams taken from the connector in connectPrinter(); disconnectPrinter() closes them and
     * sets each to null once its close succeeds.
     */
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * Thread that fills mInputBuffer; whether it is still alive is part of the connected test.
     */
    private DataReceiver mDataReceiver;

    /**
     * Read by the receiver thread when its stream fails; the callback runs on a new thread.
     */
    private PrinterListener mListener;

    /**
     * Mirror of the last byte sent with ESC !, so setFontType and setFontStyle can each change
     * their own bits without resetting the other's. It is reset to 0 on connect and in
     * initPrinter, matching the ESC ! 0 that initPrinter sends.
     */
    private int mFontBits;

    private boolean mDebug;

    /**
     * Queue of bytes received but not yet read, and also the monitor for the receiver's notify and
     * the readers' wait; every access holds its lock.
     */
    private final LinkedList<Byte> mInputBuffer = new LinkedList<>();

    /**
     * Formats length bytes from offset as upper-case hex pairs, each followed by a space: {0x1B,
     * 0x40} gives "1B 40 ". The mask after the shift keeps sign-extended bytes in 0..15, so (byte)
     * 0xFF prints as FF. Used only for debug output.
     */
    private static String byteArrayToHexString(byte[] b, int offset, int length){
        final char table[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char buf[] = new char[length * 3];
        int offs = 0;
        for (int i = 0; i < length; i++) {
            buf[offs++] = table[(b[offset + i] >> 4) & 0x0f];
            buf[offs++] = table[ b[offset + i] & 0x0f];
            buf[offs++] = ' ';
        }
        return new String(buf, 0, offs);
    }

    /**
     * Returns true for a USB device whose vendor ID is in SUPPORTED_USB_VENDORS; a null device
     * returns false.
     */
    public static boolean isSupportedPrinterDevice(/*@Nullable*/ UsbDevice device) {
        if (device != null) {
            for (int vendor : SUPPORTED_USB_VENDORS) {
                if (device.getVendorId() == vendor) {
                    for (int product : SUPPORTED_USB_PRODUCTS) {
                        if (device.getProductId() == product)
                            return true;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true for a Bluetooth device whose name contains any entry of SUPPORTED_BTH_DEVICES;
     * a null device or a device with no name returns false.
     */
    public static boolean isSupportedPrinterDevice(/*@Nullable*/ BluetoothDevice device) {
        if (device != null) {
            String bluetoothName = device.getName();
            for (String name : SUPPORTED_BTH_DEVICES) {
                if (bluetoothName != null && bluetoothName.contains(name))
                    return true;
            }
        }
        return false;
    }

    /**
     * Basic constructor
     * @param context application context
     */
    public PrinterDevice(Context context) {
        // Uses the system default Bluetooth adapter; the USB manager comes from the given context.
        mContext = context;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Constructor to specify custom Bluetooth adapter
     * @param context application context
     * @param bluetoothAdapter bluetooth adapter
     */
    public PrinterDevice(Context context, BluetoothAdapter bluetoothAdapter) {
        // Same as the basic constructor but with a caller-chosen adapter, which the Bluetooth
        // discovery and connect methods then use.
        mContext = context;
        mBtAdapter = bluetoothAdapter;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Sets enable of debug output
     * @param debug if true then enables debug output
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    private void debug(String message) {
        if (mDebug)
            System.out.println("<PrinterDevice> " + message);
    }

    /**
     * The hex string is built only when debug output is on, so large payloads cost nothing
     * otherwise.
     */
    private void debug(String message, byte[] data, int offset, int length) {
        if (mDebug) {
            debug(message + byteArrayToHexString(data, offset, length) + " (" + length + ")");
        }
    }

    /**
     * Called before every raw read or write, so I/O on a closed or failed connection fails with an
     * IOException instead of touching stale streams.
     */
    private void throwOnSocketError() throws IOException {
        if (!isPrinterConnected()) {
            throw new IOException("Device is not connected");
        }
    }

    public void setPrinterListener(PrinterListener printerListener) {
        mListener = printerListener;
    }

    /**
     * Polls the USB device list every 10 ms until at least one supported device appears or the
     * timeout ends. The do-while always scans once, so a timeout of 0 still returns devices that
     * are already attached. An empty array means none were found or there is no USB manager.
     */
    public UsbDevice[] discoverUsbPrinter(int timeoutMillis) {
        List<UsbDevice> result = new ArrayList<UsbDevice>();

        debug("discoverUsbPrinter() timeoutMillis=" + timeoutMillis);

        final long toTime = System.currentTimeMillis() + timeoutMillis;
        do {
            if (mUsbManager == null) {
                debug("Invalid USB manager (null)");
                break;
            }
            final HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
            for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
                final UsbDevice device = entry.getValue();
                if (device != null)
                    debug("USB device found: VID=" + device.getVendorId() + ", PID=" + device.getProductId());
                if (device != null && isSupportedPrinterDevice(device)) {
                    result.add(device);
                }
            }
            // Sleeps only when nothing matched, since a match ends the loop anyway.
            if (result.size() == 0)
                SystemClock.sleep(10);
        } while (result.size() == 0 && toTime > System.currentTimeMillis());

        debug("Total USB devices found: " + result.size());

        return result.toArray(new UsbDevice[0]);
    }

    /**
     * Returns bonded devices, not newly scanned ones, whose names match and that report the
     * classic type. The loop repeats until there is a match or the timeout passes, and it always
     * runs at least once.
     */
    public BluetoothDevice[] discoverBthPrinter(int timeoutMillis) {
        List<BluetoothDevice> result = new ArrayList<BluetoothDevice>();

        debug("discoverBthPrinter() timeoutMillis=" + timeoutMillis);

        final long toTime = System.currentTimeMillis() + timeoutMillis;
        do {
            if (mBtAdapter == null) {
                debug("Invalid BluetoothAdapter (null)");
                break;
            }
            final Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                if (isSupportedPrinterDevice(device)) {
                    // getType() needs API 18, so older systems skip the type filter and accept any
                    // matching name. A device reporting the dual type passes neither this filter
                    // nor the LE one in discoverBlePrinter().
                    if (Build.VERSION.SDK_INT >= 18 && device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        debug("Unsupported device: invalid device type class " + device.getType());
                        continue;
                    }

                    debug("BTH device found: " + device.getName() + ", Address=" + device.getAddress());
                     result.add(device);
                }
            }
        } while (result.size() == 0 && toTime > System.currentTimeMillis());

        debug("Total BTH devices found: " + result.size());

        return result.toArray(new BluetoothDevice[0]);
    }

    /**
     * Same polling over bonded devices as discoverBthPrinter(), but on API 18 and later it keeps
     * only devices reporting the LE type.
     */
    public BluetoothDevice[] discoverBlePrinter(int timeoutMillis) {
        List<BluetoothDevice> result = new ArrayList<BluetoothDevice>();

        debug("discoverBlePrinter() timeoutMillis=" + timeoutMillis);

        final long toTime = System.currentTimeMillis() + timeoutMillis;
        do {
            if (mBtAdapter == null) {
                debug("Invalid BluetoothAdapter (null)");
                break;
            }
            final Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                if (isSupportedPrinterDevice(device)) {
                    if (Build.VERSION.SDK_INT >= 18 && device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                        debug("Unsupported device: invalid device type class " + device.getType());
                        continue;
                    }

                    debug("BLE device found: " + device.getName() + ", Address=" + device.getAddress());
                    result.add(device);
                }
            }
        } while (result.size() == 0 && toTime > System.currentTimeMillis());

        debug("Total BTH devices found: " + result.size());

        return result.toArray(new BluetoothDevice[0]);
    }

    /**
     * Opens the connector, takes its streams, starts a fresh receiver on an emptied queue and
     * sends initPrinter(). If connector.connect() throws, no field has changed yet and the
     * exception propagates.
     */
    public synchronized void connectPrinter(AbstractConnector connector) throws IOException {
        debug("connectPrinter() connector=" + connector.getClass().getName());

        if (isPrinterConnected())
            throw new IOException("Printer is already connected");
        // A connector left over after its receiver died is released first, so its streams do not
        // stay open.
        if (mConnector != null)
            disconnectPrinter();

        connector.connect();

        mConnector = connector;
        mInputStream = connector.getInputStream();
        mOutputStream = connector.getOutputStream();

        // Drops bytes from an earlier connection before the new receiver starts adding to the
        // queue.
        mInputBuffer.clear();
        mDataReceiver = new DataReceiver(mInputStream);
        mDataReceiver.start();

        mFontBits = 0;

        // A failed init is only logged; the connection stays up and the method returns normally.
        try {
            initPrinter();
        } catch (Exception e) {
            debug("Failed to init printer: " + e.getMessage());
        }
    }

    public synchronized void connectPrinter(BluetoothDevice device) throws IOException {
        final AbstractConnector connector = new BluetoothSppConnector(mContext, mBtAdapter, device);
        connectPrinter(connector);
    }

    public synchronized void connectPrinter(UsbDevice device) throws IOException {
        final UsbDeviceConnector connector = new UsbDeviceConnector(mContext, mUsbManager, device);
        // USB output gets the default 5000 ms timeout before the connection is opened.
        connector.setOutputTimeout(DEFAULT_PRINTER_TIMEOUT);
        connectPrinter(connector);
    }

    public synchronized void connectPrinter(String host, int port) throws IOException {
        final AbstractConnector connector = new NetworkConnector(mContext, host, port);
        connectPrinter(connector);
    }

    /**
     * Tears down in an order that keeps the receiver quiet. Error callbacks are turned off first,
     * so a read failure during teardown is not reported to the listener. The streams and the
     * connector are closed next. join() comes last because the receiver exits only after its read
     * fails or reaches end of stream. When nothing was ever connected, each step finds null and is
     * skipped.
     */
    public synchronized void disconnectPrinter() {
        debug("disconnectPrinter()");

        if (mDataReceiver != null)
            mDataReceiver.notifyOnError(false);

        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mOutputStream != null) {
            try {
                mOutputStream.close();
                mOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The field is cleared even if close fails, so isPrinterConnected() becomes false.
        if (mConnector != null) {
            try {
                mConnector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mConnector = null;
        }

        // Blocks the caller, which holds this object's monitor, until the receiver thread ends.
        if (mDataReceiver != null) {
            try {
                mDataReceiver.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public AbstractConnector getConnector() {
        return mConnector;
    }

    /**
     * True only while a connector is set and the receiver thread is still running. A receiver that
     * hit a stream error makes this false even though mConnector remains set.
     */
    public synchronized boolean isPrinterConnected() {
        return mConnector != null && mDataReceiver != null && mDataReceiver.isAlive();
    }

    /**
     * Sends one batch of resets. ESC ! 0 matches mFontBits = 0. ESC 0x35 is the byte pair
     * setFontStyle sends for non-italic. GS ! 0 is magnification 1 by 1. GS B 0 and GS b 0 equal
     * setFontColor(false) and setFontSmoothing(false). ESC a gets 0, both underline widths get 0,
     * and FS C 0 is the state that printString restores.
     */
    public void initPrinter() throws IOException {
        debug("initPrinter()");

        mFontBits = 0;

        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // 文字モード設定（ESC ! n）
        buffer.write(ESC);
        buffer.write('!');
        buffer.write(0);
        buffer.write(ESC);
        buffer.write(0x35);
        buffer.write(GS);
        buffer.write('!');
        buffer.write(0);
        buffer.write(GS);
        buffer.write('B');
        buffer.write(0);
        buffer.write(GS);
        buffer.write('b');
        buffer.write(0);
        // 文字位置設定（ESC a n）
        buffer.write(ESC);
        buffer.write('a');
        buffer.write(0);
        buffer.write(ESC);
        buffer.write('-');
        buffer.write(0);
        buffer.write(FS);
        buffer.write('-');
        buffer.write(0);
        // 漢字コード設定
        buffer.write(FS);
        buffer.write('C');
        buffer.write(0);

        // Sent as a single write, so the whole reset goes out in one flush.
        outputRawData(buffer.toByteArray());
    }

    /**
     * Defaults to Shift-JIS encoding.
     */
    public void printString(String data) throws IOException {
        printString(data, "Shift-JIS");
    }

    /**
     * Encodes the text with the named charset and places it between FS C 1 and FS C 0, so the
     * printer is back in the FS C 0 state afterwards. An unknown charset name makes getBytes throw
     * UnsupportedEncodingException, an IOException, before anything is sent. No line feed is
     * appended.
     */
    public void printString(String data, String charsetName) throws IOException {
        debug("printString() charsetName=" + charsetName);

        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(FS);
        buffer.write('C');
        buffer.write(0x01);
        buffer.write(data.getBytes(charsetName));
        buffer.write(FS);
        buffer.write('C');
        buffer.write(0x00);
        outputRawData(buffer.toByteArray());
    }

    /**
     * Changes only bit 0 of the ESC ! byte. Example: with bold already set (0x08),
     * setFontType(true) sends 0x09 and setFontType(false) sends 0x08 again.
     */
    public void setFontType(boolean compact) throws IOException {
        debug("setFontType() compact=" + compact);

        int bits = mFontBits & 0xfe;
        if (compact)
            bits |= 0x01;

        outputRawData(new byte[]{ESC, '!', (byte) bits});

        // Recorded only after the write succeeds, so a failed send leaves the mirror unchanged.
        mFontBits = bits;
    }

    /**
     * Underline width defaults to 2.
     */
    public void setFontStyle(boolean bold, boolean italic, boolean underline) throws IOException {
        setFontStyle(bold, italic, underline, 2);
    }

    /**
     * The 0x77 mask clears bits 3 and 7 of the ESC ! byte, which are then set for bold and
     * underline; bit 0 from setFontType is kept. The same write sends ESC 4 for italic or ESC 5
     * otherwise, and the underline width n to both ESC - and FS -. n is forced to 0 when underline
     * is off. Example: bold and underline with compact mode on gives 0x89 and n = 2.
     */
    public void setFontStyle(boolean bold, boolean italic, boolean underline, int dotPitch) throws IOException {
        debug("setFontStyle() bold=" + bold + ", italic=" + italic + ", underline=" + underline + ", dotPitch=" + dotPitch);

        int bits = mFontBits & 0x77;

        if (bold)
            bits |= 0x08;
        if (underline)
            bits |= 0x80;

        final byte n = (byte) (underline ? dotPitch : 0);
        outputRawData(new byte[]{ESC, '!', (byte) bits, ESC, (byte) (italic ? '4' : '5'), ESC, '-', n, FS, '-', n});

        mFontBits = bits;
    }

    /**
     * Packs both ratios, each 1 to 8, into one byte: the high nibble is the horizontal ratio minus
     * one and the low nibble is the vertical ratio minus one. Example: 2 wide and 3 tall gives
     * 0x12; 1 by 1 gives 0, the value initPrinter sends.
     */
    public void setFontMagnification(int horizontalRatio, int verticalRatio) throws IOException {
        debug("setFontMagnification() horizontalRatio=" + horizontalRatio + ", verticalRatio" + verticalRatio);

        if (horizontalRatio < 1 || horizontalRatio > 8)
            throw new IllegalArgumentException("Invalid horizontal direction magnification ratio");
        if (verticalRatio < 1 || verticalRatio > 8)
            throw new IllegalArgumentException("Invalid vertical direction magnification ratio");

        outputRawData(new byte[] {GS, '!', (byte) (((horizontalRatio - 1) << 4) | (verticalRatio - 1))});
    }

    public void setFontColor(boolean reverse) throws IOException {
        debug("setFontColor() reverse=" + reverse);

        outputRawData(new byte[] {GS, 'B', (byte) (reverse ? 1 : 0)});
    }

    public void setFontSmoothing(boolean on) throws IOException {
        debug("setFontSmoothing() on=" + on);

        outputRawData(new byte[] {GS, 'b', (byte) (on ? 1 : 0)});
    }

    /**
     * Sends the enum's value field as the ESC a parameter.
     */
    public void setAlignment(HorizontalAlignment alignment) throws IOException {
        debug("setAlignment() setAlignment=" + alignment.value);

        outputRawData(new byte[]{ESC, 'a', (byte) alignment.value});
    }

    /**
     * The enum's value field is cast to one parameter byte without a range check.
     */
    public void setCodePage(CodePage codePage) throws IOException {
        debug("setCodePage() codePage=" + codePage.value);

        outputRawData(new byte[]{ESC, 't', (byte) codePage.value});
    }

    public void setInternationalChar(InternationalCharset internationalCharset) throws IOException {
        debug("setInternationalChar() internationalCharset=" + internationalCharset.value);

        outputRawData(new byte[]{ESC, 'R', (byte) internationalCharset.value});
    }


    /**
     * Sets the HRI value, the bar height (1 to 255) and the module width (1 to 4) in one write, in
     * the order GS H, GS h, GS w.
     */
    public void setBarcodeModification(HRI hri, int width, int height) throws IOException {
        debug("setBarcodeModification() hri=" + hri.value + ", width=" + width + ", height=" + height);

        if (width < 1 || width > 4)
            throw new IllegalArgumentException("Invalid width");
        if (height < 1 || height > 255)
            throw new IllegalArgumentException("Invalid height");

        final byte[] cmd = new byte[]{GS, 'H', (byte) hri.value, GS, 'h', (byte) height, GS, 'w', (byte) width};
        outputRawData(cmd);
    }

    /**
     * Checks the length against the limits of the chosen system, then sends GS k, the system
     * value, a single length byte and the data. Example: 12 digits go out as GS k m 12 followed by
     * the 12 bytes.
     */
    public void printBarcode(BarcodeSystem barcodeSystem, byte[] barcode) throws IOException {
        debug("printBarcode() barcodeSystem=" + barcodeSystem.value + ", barcode=", barcode, 0, barcode.length);

        if (barcode.length < barcodeSystem.minSize || barcode.length > barcodeSystem.maxSize)
            throw new IllegalArgumentException("Invalid barcode length");

        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(GS);
        buffer.write('k');
        buffer.write(barcodeSystem.value);
        buffer.write(barcode.length);
        buffer.write(barcode);

        outputRawData(buffer.toByteArray());
    }

    /**
     * Encodes with the platform default charset through getBytes().
     */
    public void printBarcode(BarcodeSystem barcodeSystem, String barcode) throws IOException {
        printBarcode(barcodeSystem, barcode.getBytes());
    }

    /**
     * Size must be 1 to 40, ECC level 1 to 4 and data 1 to 7089 bytes. The command is GS Q 6, then
     * size, level, a two-byte length with the low byte first, and the data: 300 bytes become 0x2C
     * 0x01.
     */
    public void printQR(int size, int eccLevel, byte[] barcode) throws IOException {
        debug("printQR() size=" + size + ", eccLevel=" + eccLevel + ", barcode=", barcode, 0, barcode.length);

        if (size < 1 || size > 40)
            throw new IllegalArgumentException("Invalid size");
        if (eccLevel < 1 || eccLevel > 4)
            throw new IllegalArgumentException("Invalid ECC level");
        if (barcode.length < 1 || barcode.length > 7089)
            throw new IllegalArgumentException("Invalid barcode length");

        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(GS);
        buffer.write('Q');
        buffer.write(6);
        buffer.write(size);
        buffer.write(eccLevel);
        buffer.write(barcode.length);
        buffer.write(barcode.length >> 8);
        buffer.write(barcode);

        outputRawData(buffer.toByteArray());
    }

    /**
     * Encodes with the platform default charset.
     */
    public void printQR(int size, int eccLevel, String barcode) throws IOException {
        printQR(size, eccLevel, barcode.getBytes());
    }

    /**
     * @param eccLevel distinct levels 0 to 7
     * @param size 0 to 15
     */
    public void printPDF417(boolean truncate, boolean binaryEncode, int eccLevel, int size, byte[] barcode) throws IOException {
        // Sends GS Q 2, then the truncate and binary flags as 0 or 1, the ECC level, the size, a
        // two-byte length with the low byte first, and the data. Length is limited to 1 to 448
        // bytes; 20 bytes gives 0x14 0x00.
        debug("printPDF417() truncate=" + truncate + ", binaryEncode=" + binaryEncode + ", eccLevel=" + eccLevel + ", size=" + size + ", barcode=", barcode, 0, barcode.length);

        if (eccLevel < 0 || eccLevel > 7)
            throw new IllegalArgumentException("Invalid ECC level");
        if (size < 0 || size > 15)
            throw new IllegalArgumentException("Invalid size");
        if (barcode.length < 1 || barcode.length > 448)
            throw new IllegalArgumentException("Invalid barcode length");

        final ByteArrayOutputStream printPDF417Cmd = new ByteArrayOutputStream();
        printPDF417Cmd.write(GS);
        printPDF417Cmd.write('Q');
        printPDF417Cmd.write(2);
        printPDF417Cmd.write(truncate ? 1 : 0);
        printPDF417Cmd.write(binaryEncode ? 1 : 0);
        printPDF417Cmd.write(eccLevel);
        printPDF417Cmd.write(size);
        printPDF417Cmd.write(barcode.length);
        printPDF417Cmd.write(barcode.length >> 8);
        printPDF417Cmd.write(barcode);

        outputRawData(printPDF417Cmd.toByteArray());
    }

    public void printPDF417(boolean truncate, boolean binaryEncode, int eccLevel, int size, String barcode) throws IOException {
        printPDF417(truncate, binaryEncode, eccLevel, size, barcode.getBytes());
    }

    // ****************** ビットほか変換関連 ******************

    /**
     * Convert the image from color to gray scale (0 - 255).
     */
    private static void convertARGBToGrayScale(int[] img, int width, int height) {
        // Overwrites each ARGB pixel in place with a gray value using weights 19, 38 and 7. These
        // sum to 64, so the shift by 6 divides by 64 and white stays 255. Example: pure red gives
        // 255 * 19 >> 6 = 75. Alpha is ignored, so a pixel is judged by its color bits alone.
        final int cnt = width * height;
        for (int i = 0; i < cnt; i++) {
            final int r = (img[i] >> 16) & 0xff;
            final int g = (img[i] >>  8) & 0xff;
            final int b = (img[i]      ) & 0xff;
            final int color = ((r * 19 + g * 38 + b * 7) >> 6) & 0xff;
            img[i]= color;
        }
    }

    /**
     * Dither the image by Floyd Steinberg
     */
    private static void ditherImageByFloydSteinberg(int[] img, int width, int height) {
        // Thresholds each gray pixel at 128 to 0 or 255 in raster order and spreads the error to
        // neighbours not yet visited: 7/16 to the right, and 3/16, 5/16 and 1/16 to the
        // lower-left, lower and lower-right pixels, each clamped to 0..255. Integer division
        // truncates toward zero. Example: u = 100 makes the pixel 0 with error 100 and adds 43 to
        // its right neighbour; u = 200 gives error -55 and subtracts 24.
        final int WP2 = width - 1;
        final int HP2 = height - 1;
        final int coef[] = new int[] {3, 5, 1};

        for (int ptrOfs = 0, y = 0; y < height; y++) {
            for (int x = 0; x < width; x++, ptrOfs++) {
                final int u = img[ptrOfs];
                final int err;
                if (u < 128) {
                    img[ptrOfs] = 0;
                    err = u;
                } else {
                    img[ptrOfs] = 255;
                    err = u - 255;
                }
                // The last column has no right neighbour.
                if (x != WP2) {
                    final int ed = img[ptrOfs + 1] + err * 7 / 16;
                    img[ptrOfs + 1] = ed < 0 ? 0 : ((ed > 255) ? 255 : ed);
                }
                if (y != HP2) {
                    for (int i = -1, idx = 0; i <= 1; i++, idx++) {
                        // Skips the lower-left pixel on column 0 and the lower-right pixel on the
                        // last column.
                        if (x + i >= 0 && x + i < width) {
                            final int ed = img[ptrOfs + width + i] + err * coef[idx] / 16;
                            img[ptrOfs + width + i] = ed < 0 ? 0 : ((ed > 255) ? 255 : ed);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts light pixels (>= 128) backward from the last pixel until it meets the first dark one,
     * and returns the height minus the whole rows in that run. Example: width 100, height 50 and
     * 250 trailing light pixels give 50 - 2 = 48, so a partly light row is kept. An image with no
     * dark pixel returns 0.
     */
    private static int cropImage(int[] img, int width, int height) {
        final int len = width * height;
        int offs = 0;
        while (offs < len && img[len - 1 - offs] >= 128)
            offs++;
        return height - offs / width;
    }

    /**
     * Prints in 24-dot bands and overwrites the caller's array with gray, possibly dithered
     * values. After ESC 3 24 sets the line spacing, each band repeats ESC a with the alignment's
     * ordinal and ESC * 33 with the width as low and high bytes, then three bytes per column and a
     * newline. Width 384 gives nL 128 and nH 1.
     */
    private void printBitmap(final int[] argb, int width, int height, HorizontalAlignment align, boolean dither, boolean crop) throws IOException {
        debug("printBitmap() width=" + width + ", height=" + height + ", align=" + align.value + ", dither=" + dither + ", crop=" + crop);

        byte[] buf = null;
        int bufOffs = 0;

        if (argb == null)
            throw new NullPointerException("The argb is null");

        if (width < 1 || height < 1)
            throw new IllegalArgumentException("The size of image is illegal");

        // グレースケールに変換
        convertARGBToGrayScale(argb, width, height);

        // FSディザ
        if (dither)
            ditherImageByFloydSteinberg(argb, width, height);

        // 末尾の白い領域をトリミング
        if (crop) {
            height = cropImage(argb, width, height);
        }

        // 画像を変換
        buf = new byte[width * 3 + 9];  // (横幅x3) + アライメント3 + モード指定5 + 改行1

        // The monitor is held across all bands, so connectPrinter and disconnectPrinter, which are
        // synchronized, cannot run between them.
        synchronized (this) {

            bufOffs = 0;

            // 改行量設定
            // ESC 3 n  (n = 24)
            buf[bufOffs++] = ESC;
            buf[bufOffs++] = '3';
            buf[bufOffs++] = 24;

            outputRawData(buf, 0, bufOffs);

            bufOffs = 0;

            // アライメント
            buf[bufOffs++] = ESC;
            buf[bufOffs++] = 'a';
            buf[bufOffs++] = (byte) align.ordinal();

            // ESC *でビットモードを開始
            // ESC * m nL nH (m = 33)
            buf[bufOffs++] = ESC;
            buf[bufOffs++] = '*';
            buf[bufOffs++] = 33;
            buf[bufOffs++] = (byte) (width % 256); // nL = width % 256
            buf[bufOffs++] = (byte) (width / 256); // nH = width / 256
            // The newline sits in the last slot and is never cleared, so every band written ends
            // with it.
            buf[buf.length - 1] = '\n';

            // 変換を行う
            int offs = 0;
            for (int j = 0; j < height; j++) {
                // Every 24 rows the filled band is sent and only its data bytes are zeroed; the
                // header and the newline stay for the next band. The last band, which may be
                // partial, is sent after the loop with its missing rows as zero bits.
                if (j > 0 && (j % 24) == 0) {
                    // 24ラインを出力
                    outputRawData(buf);
                    for (int i = bufOffs; i < buf.length - 1; i++)
                        buf[i] = 0;
                }
                for (int i = 0; i < width; i++) {
                    // Each column holds 24 vertical dots in 3 bytes, top byte first, with the top
                    // dot in the high bit. Example: row 10 of a band in column 5 lands in byte 8 +
                    // 15 + 1 = 24 at bit 5.
                    final int off1 = 3 * i + j % 24 / 8;
                    // Values below 128 become dots; |= works because the band bytes start at zero.
                    buf[bufOffs + off1] |= (argb[offs] < 128 ? 1 : 0) << (7 - j % 8);
                    offs++;
                }
            }
            outputRawData(buf);
        }
    }

    /**
     * Same preprocessing as printBitmap, and it also overwrites the caller's array, but the whole
     * image goes out as one raster block. That block is ESC a with the alignment's value, then ESC
     * b with the bytes per row, the row count low and high, and the rows from top to bottom.
     */
    public void printBitmapRaster(final int[] argb, int width, int height, HorizontalAlignment align, boolean dither, boolean crop) throws IOException {
        debug("printBitmapRaster() width=" + width + ", height=" + height + ", align=" + align.value + ", dither=" + dither + ", crop=" + crop);

        if (argb == null)
            throw new NullPointerException("The argb is null");

        if (width < 1 || height < 1)
            throw new IllegalArgumentException("The size of image is illegal");

        // グレースケールに変換
        convertARGBToGrayScale(argb, width, height);

        // FSディザ
        if (dither)
            ditherImageByFloydSteinberg(argb, width, height);

        // 末尾の白い領域をトリミング
        if (crop) {
            height = cropImage(argb, width, height);
        }

        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // アライメント
        buffer.write(ESC);
        buffer.write('a');
        buffer.write(align.value);

        // ラスタイメージ出力
        buffer.write(ESC);
        buffer.write('b');
        // Rows are padded to whole bytes: width 10 needs 2 bytes, with the last 6 bits zero.
        buffer.write((width + 7) / 8);  // 横方向のバイト数
        buffer.write(height);           // 縦方向のライン数
        buffer.write(height >> 8);

        // 画像を変換
        for (int j = 0; j < height; j++) {
            // Each row starts zeroed so the unused tail bits stay blank; pixel i sets bit 7 - i %
            // 8 of byte i / 8.
            final byte[] line = new byte[(width + 7) / 8];
            for (int i = 0; i < width; i++) {
                final int off = j * width + i;
                final int val = argb[off] < 128 ? 1 : 0;
                line[i / 8] |= val << (7 - i % 8);
            }
            buffer.write(line);
        }

        // Output data
        outputRawData(buffer.toByteArray());

    }

    /**
     * Prints without cropping.
     */
    public void printBitmap(final int[] argb, int width, int height, HorizontalAlignment align, boolean dither) throws IOException {
        printBitmap(argb, width, height, align, dither, false);
    }

    /**
     * Copies the bitmap's pixels into a new array, so the in-place conversion leaves the bitmap
     * itself unchanged.
     */
    public void printBitmap(Bitmap bitmap, HorizontalAlignment align, boolean dither) throws IOException {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        printBitmap(argb, width, height, align, dither);
    }

    /**
     * Left-aligned and dithered.
     */
    public void printBitmap(Bitmap bitmap) throws IOException {
        printBitmap(bitmap, HorizontalAlignment.Left, true);
    }

    /**
     * Sends ESC d with 0 to 255 lines.
     */
    public void lineFeed(int lines) throws IOException {
        debug("lineFeed() lines=" + lines);
        if (lines < 0 || lines > 255)
            throw new IllegalArgumentException("Invalid lines number");

        outputRawData(new byte[] {ESC, 'd', (byte) lines});
    }

    /**
     * Negative values feed backward with ESC j and the magnitude; zero or positive values feed
     * forward with ESC J. Example: -10 sends ESC j 10.
     */
    public void paperFeed(int lines) throws IOException {
        debug("paperFeed() lines=" + lines);
        if (lines < -255 || lines > 255)
            throw new IllegalArgumentException("Invalid lines number");

        if (lines < 0) {
            outputRawData(new byte[] {ESC, 'j', (byte) -lines});
        } else {
            outputRawData(new byte[] {ESC, 'J', (byte) lines});
        }
    }

    /**
     * Draws the text with an Android Paint onto a white bitmap and prints it through
     * printBitmap(Bitmap), so it is left-aligned and dithered. The width is the text bounds plus
     * x, capped at 832 pixels, and the height is the bounds plus bounds.bottom plus y. The
     * baseline sits at y plus the bounds height. A zero size, such as empty text at x = 0, makes
     * createBitmap throw IllegalArgumentException. The bitmap is recycled even if printing fails.
     */
    public void printStringAndroidFont(String text, int x, int y, Paint paint) throws IOException {
        debug("printStringAndroidFont() x=" + x + "" + y);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(
                Math.min(bounds.width() + bounds.left + x, 832),
                bounds.height() + bounds.bottom + y, conf);

        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(text, x, y + bounds.height(), paint);
        try {
            printBitmap(bmp);
        } finally {
            bmp.recycle();
        }
    }

    // ****************** ページモード関連(ページモード対応時のみ) ******************


    public void startPageMode() throws IOException {
        // Sends ESC L; the page methods only send bytes and keep no record of whether page mode is
        // on.
        debug("startPageMode()");

        byte[] startPageModeCmd = new byte[]{ESC, 'L'};

        outputRawData(startPageModeCmd);
    }

    /**
     * Sends the area command and then the direction command as two separate writes.
     */
    public void setPageAttribute(int x, int y, int width, int height, PageDirection pageDirection) throws IOException {
        setPageAttribute(x, y, width, height);
        setPageAttribute(pageDirection);
    }

    /**
     * Sends ESC W with x, y, width and height, each as two bytes with the low byte first; width
     * 384 becomes 0x80 0x01. Only the low 16 bits of each value are sent.
     */
    public void setPageAttribute(int x, int y, int width, int height) throws IOException {
        debug("setPageAttribute() x=" + x + "" + y + ", width=" + width + ", height=" + height);

        byte[] defPrintAreaAndDirectionCmd = new byte[]{ESC, 'W', (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8)};

        outputRawData(defPrintAreaAndDirectionCmd);
    }

    /**
     * Sends ESC T with the enum's ordinal, not its value field.
     */
    public void setPageAttribute(PageDirection pageDirection) throws IOException {
        debug("setPageAttribute() direction=" + pageDirection.value);

        byte[] defPrintAreaAndDirectionCmd = new byte[]{ESC, 'T', (byte) pageDirection.ordinal()};

        outputRawData(defPrintAreaAndDirectionCmd);
    }


    /**
     * Sends one byte and does not check that startPageMode() was called.
     */
    public void endPageMode() throws IOException {
        debug("endPageMode()");

        byte[] endPageModeCmd = new byte[]{0x0c};

        outputRawData(endPageModeCmd);
    }

    /**
     * Sends DLE STX DLE ETX and expects an eight-byte reply: DLE 2 s1 s2 s3 s4 DLE 3. Returns null
     * if no DLE arrives, if a later byte takes over 100 ms, or if the framing is wrong. Throws
     * IOException when not connected.
     */
    public PrinterStatus getStatus(int timeoutMillis) throws IOException {
        debug("getStatus() timeoutMillis=" + timeoutMillis);

        // 古いデータを破棄
        synchronized (mInputBuffer) {
            mInputBuffer.clear();
        }

        // ステータス要求を送信
        byte[] checkPrinterStatusCmd = new byte[]{DLE, STX, DLE, ETX};

        outputRawData(checkPrinterStatusCmd);

        // レスポンスを期待
        int[] response = new int[8];
        // Bytes before the first DLE are discarded. Each read gets the full timeout, so the total
        // wait can exceed timeoutMillis while other bytes keep arriving.
        while ((response[0] = inputRawData(timeoutMillis)) != DLE) {
            if (response[0] == -1) {
                debug("Status receive timeout");
                return null;
            }
        }

        // The remaining seven bytes must each arrive within 100 ms.
        for (int i = 1; i < response.length; i++) {
            response[i] = inputRawData(100);
            if (response[i] == -1) {
                debug("Status receive timeout");
                return null;
            }
        }

        if (response[0] == DLE && response[1] == 2 && response[6] == DLE && response[7] == 3) {
            PrinterStatus status = new PrinterStatus(response[2], response[3], response[4], response[5]);
            debug("Status received: " + status.status1 + ", " + status.status2 + ", " + status.status3 + ", " + status.status4);
            return status;
        } else {
            debug("Invalid status response");
            return null;
        }
    }

    /**
     * Waits up to 5000 ms.
     */
    public PrinterStatus getStatus() throws IOException {
        return getStatus(DEFAULT_PRINTER_TIMEOUT);
    }

    /**
     * Writes and flushes on the caller's thread without a lock. The stream field is read once
     * before the connection check, so a disconnect that nulls it concurrently yields an
     * IOException rather than a null dereference.
     */
    public void outputRawData(byte[] output, int offset, int length)
            throws IOException {
        debug("outputRawData() offset=" + offset + ", length=" + length);

        final OutputStream outputStream = mOutputStream;
        throwOnSocketError();

        if (outputStream != null) {
            outputStream.write(output, offset, length);
            outputStream.flush();
            // Logged after the write, so data from a failed write does not appear in the dump.
            debug(">> ", output, offset, length);
        } else
            throw new IOException("The output stream is null");
    }

    public void outputRawData(byte[] output) throws IOException {
        outputRawData(output, 0, output.length);
    }

    /**
     * Sends the low 8 bits of b.
     */
    public void outputRawData(int b) throws IOException {
        outputRawData(new byte[]{(byte) b});
    }

    /**
     * Waits until at least one byte is queued, then copies as many as are available, up to length,
     * and returns that count; it does not wait to fill the buffer. Returns 0 when the timeout
     * passes with nothing received. The receiver's notify can end each 10 ms wait early. An
     * interrupt is printed and the loop continues.
     */
    public int inputRawData(byte[] input, int offset, int length, int timeoutMillis) throws IOException {
        debug("inputRawData() offset=" + offset + ", length=" + length + ", timeoutMillis=" + timeoutMillis);

        final long toTime = System.currentTimeMillis() + timeoutMillis;
        int numberOfBytesReceived = 0;
        do {
            throwOnSocketError();
            synchronized (mInputBuffer) {
                if (!mInputBuffer.isEmpty()) {
                    while(!mInputBuffer.isEmpty() && numberOfBytesReceived < length) {
                        final byte value = mInputBuffer.getFirst();
                        mInputBuffer.removeFirst();
                        input[offset + numberOfBytesReceived++] = value;
                    }
                    break;
                } else {
                    try {
                        mInputBuffer.wait(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } while (toTime > System.currentTimeMillis());

        debug("inputRawData() returns " + numberOfBytesReceived);
        return numberOfBytesReceived;
    }

    public int inputRawData(byte[] input, int timeoutMillis) throws IOException {
        return inputRawData(input, 0, input.length, timeoutMillis);
    }

    /**
     * Returns the next byte as 0 to 255, or -1 after timeoutMillis with nothing queued. The 0xff
     * mask keeps a received 0xFF from reading as -1.
     */
    public int inputRawData(int timeoutMillis) throws IOException {
        debug("inputRawData() timeoutMillis=" + timeoutMillis);

        final long toTime = System.currentTimeMillis() + timeoutMillis;
        int result = -1/*EOF*/;
        do {
            throwOnSocketError();
            synchronized (mInputBuffer) {
                if (!mInputBuffer.isEmpty()) {
                    byte value = mInputBuffer.getFirst();
                    mInputBuffer.removeFirst();
                    result = value & 0xff;
                    break;
                } else {
                    try {
                        mInputBuffer.wait(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } while (toTime > System.currentTimeMillis());

        debug("inputRawData() returns " + result);
        return result;
    }

    // ****************** 周辺機器I/O部 ******************

    private class DataReceiver extends Thread {
        /**
         * The receiver reads the connector's input stream in a loop, appends every byte to
         * mInputBuffer and wakes waiting readers. It runs until the stream fails or ends, and its
         * ending is what makes isPrinterConnected() false.
         */
        private final InputStream inputStream;
        /**
         * Cleared by disconnectPrinter() before it closes the streams; volatile because it is
         * written on the caller's thread and read on this one.
         */
        private volatile boolean mNotifyOnError = true;

        DataReceiver(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            debug("Receiver thread started");
            final byte[] buffer = new byte[2048];
            try {
                for (;;) {
                    final int length = inputStream.read(buffer);
                    // A negative read is turned into an exception so end of stream takes the same
                    // exit as a failure; a read of 0 bytes sleeps 10 ms instead of spinning.
                    if (length < 0)
                        throw new IOException("The end of stream is reached");
                    if (length > 0) {
                        debug("<< ", buffer, 0, length);
                        // Appends and notifies under the queue lock, pairing with the waits in
                        // inputRawData.
                        synchronized (mInputBuffer) {
                            for (int i = 0; i < length; i++)
                                mInputBuffer.addLast(buffer[i]);
                            mInputBuffer.notify();
                        }
                    } else {
                        SystemClock.sleep(10);
                    }
                }
            } catch (final Exception e) {
                debug("Receiver stream error: " + e.getMessage());
                // The listener is read once and called on a new thread. This lets the callback
                // call disconnectPrinter(), whose join() would never return if it ran on this
                // thread.
                final PrinterListener listener = mListener;
                if (listener != null && mNotifyOnError) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStreamError(e);
                        }
                    }).start();
                }
            }
            debug("Receiver thread stopped");
        }

        /**
         * false stops the error callback. Nothing here sets it back to true, but each connection
         * gets a new receiver that starts with true.
         */
        void notifyOnError(boolean notifyOnError) {
            mNotifyOnError = notifyOnError;
        }
    }
}
