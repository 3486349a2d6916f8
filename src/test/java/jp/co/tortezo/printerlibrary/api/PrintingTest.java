/*
 * Checks byte for byte what PrinterDevice writes for each call, by reading the loopback peer's end
 * of the network connection. setUp connects and accepts a fresh socket per test, so each test
 * first consumes INIT before its own bytes line up. Any extra or missing byte shifts every later
 * assertion. The status test also answers from the peer side, on a separate thread that must read
 * the request first.
 */
package jp.co.tortezo.printerlibrary.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** Printing through the network connector: the bytes that reach the printer's end. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private static final byte ESC = 0x1b, FS = 0x1c, GS = 0x1d, DLE = 0x10, STX = 0x02, ETX = 0x03;

    private ServerSocket server;
    private Socket peer;
    private InputStream sent;
    private PrinterDevice printer;

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        printer = new PrinterDevice(RuntimeEnvironment.getApplication());
        printer.connectPrinter("127.0.0.1", server.getLocalPort());
        peer = server.accept();
        // Peer reads time out after 5 s, so a missing byte fails with SocketTimeoutException
        // instead of hanging.
        peer.setSoTimeout(5000);
        sent = peer.getInputStream();
    }

    @After
    public void tearDown() throws IOException {
        printer.disconnectPrinter();
        peer.close();
        server.close();
    }

    private void assertSent(int... expected) throws IOException {
        byte[] bytes = new byte[expected.length];
        for (int i = 0; i < expected.length; i++)
            bytes[i] = (byte) expected[i];
        assertArrayEquals(bytes, ConnectivityTest.read(sent, expected.length));
    }

    private void assertSent(byte[] expected) throws IOException {
        assertArrayEquals(expected, ConnectivityTest.read(sent, expected.length));
    }

    @Test
    public void initialisesOnConnectAndOnRequest() throws IOException {
        assertSent(ConnectivityTest.INIT);
        printer.initPrinter();
        assertSent(ConnectivityTest.INIT);
    }

    @Test
    public void printsTextInShiftJisOrANamedCharset() throws IOException {
        assertSent(ConnectivityTest.INIT);
        printer.printString("印字");
        // Default text goes out as Shift_JIS, 印字 being four bytes, between FS C 1 and FS C 0. A
        // named charset changes only the encoding, é becoming C3 A9 in UTF-8.
        assertSent(FS, 'C', 1, 0x88, 0xf3, 0x8e, 0x9a, FS, 'C', 0);
        printer.printString("é", "UTF-8");
        assertSent(FS, 'C', 1, 0xc3, 0xa9, FS, 'C', 0);
    }

    @Test
    public void setsTheTextStyleAndKeepsTheOtherFontBits() throws IOException {
        assertSent(ConnectivityTest.INIT);
        printer.setFontType(true);
        assertSent(ESC, '!', 0x01);
        printer.setFontStyle(true, true, true, 2);
        // Bit 0x01 from setFontType survives setFontStyle: the style adds 0x88 to give 0x89,
        // turning the style off gives 0x01 back, and only setFontType(false) clears it.
        assertSent(ESC, '!', 0x89, ESC, '4', ESC, '-', 2, FS, '-', 2);
        printer.setFontStyle(false, false, false);
        assertSent(ESC, '!', 0x01, ESC, '5', ESC, '-', 0, FS, '-', 0);
        printer.setFontType(false);
        assertSent(ESC, '!', 0x00);
        printer.setFontMagnification(2, 3);
        // Each factor minus one fills a nibble: (2-1)<<4 | (3-1) = 0x12. The accepted range is 1
        // to 8.
        assertSent(GS, '!', 0x12);
        printer.setFontColor(true);
        assertSent(GS, 'B', 1);
        printer.setFontSmoothing(false);
        assertSent(GS, 'b', 0);
    }

    @Test
    public void setsAlignmentCodePageAndInternationalCharset() throws IOException {
        assertSent(ConnectivityTest.INIT);
        printer.setAlignment(HorizontalAlignment.Right);
        assertSent(ESC, 'a', 2);
        printer.setCodePage(CodePage.PC1253);
        assertSent(ESC, 't', 20);
        printer.setInternationalChar(InternationalCharset.Japan);
        assertSent(ESC, 'R', 8);
    }

    @Test
    public void printsBarcodesOfEveryLengthRuleQrAndPdf417() throws IOException {
        assertSent(ConnectivityTest.INIT);
        printer.setBarcodeModification(HRI.Under, 2, 80);
        assertSent(GS, 'H', 2, GS, 'h', 80, GS, 'w', 2);
        for (BarcodeSystem system : BarcodeSystem.values()) {
            for (int length : new int[]{system.minSize, system.maxSize}) {
                byte[] data = new byte[length];
                Arrays.fill(data, (byte) '1');
                printer.printBarcode(system, data);
                // Every system is tried at its shortest and longest allowed length. The length
                // byte follows the system value, and the data follows the length byte.
                assertSent(GS, 'k', system.value, length);
                assertSent(data);
            }
            // The out-of-range calls must throw before writing anything, or the QR bytes expected
            // next would be misaligned.
            assertThrows(IllegalArgumentException.class, () -> printer.printBarcode(system, new byte[system.minSize - 1]));
            assertThrows(IllegalArgumentException.class, () -> printer.printBarcode(system, new byte[system.maxSize + 1]));
        }
        printer.printQR(3, 2, "abc");
        // The data length goes as two bytes, low first, so 3 becomes 3, 0.
        assertSent(GS, 'Q', 6, 3, 2, 3, 0, 'a', 'b', 'c');
        printer.printPDF417(true, false, 1, 2, "abc");
        assertSent(GS, 'Q', 2, 1, 0, 1, 2, 3, 0, 'a', 'b', 'c');
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printsBitImagesRasterImagesAndAndroidFonts() throws IOException {
        assertSent(ConnectivityTest.INIT);
        final int black = Color.BLACK, white = Color.WHITE;
        printer.printBitmap(new int[]{black, white, white, black}, 2, 2, HorizontalAlignment.Center, false);
        // A 2×2 image fits in one 24-dot band after the width 2, 0. Each column is 3 bytes with
        // the top pixel at bit 0x80, so column 0 (black top-left) gives 0x80, 0, 0 and column 1
        // (black bottom-right) gives 0x40, 0, 0.
        assertSent(ESC, '3', 24, ESC, 'a', 1, ESC, '*', 33, 2, 0, 0x80, 0, 0, 0x40, 0, 0, '\n');

        // the white last row is cropped
        printer.printBitmapRaster(new int[]{black, white, white, white, black, white, white, white, white},
                3, 3, HorizontalAlignment.Right, false, true);
        // Two rows remain, each 3-pixel row packed into one byte from the high bit. Row 0, black
        // at x=0, gives 0x80, and row 1, black at x=1, gives 0x40.
        assertSent(ESC, 'a', 2, ESC, 'b', 1, 2, 0, 0x80, 0x40);

        // mid grey dithers to white, then black with the error carried on
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff808080);
        printer.printBitmap(bitmap);
        assertSent(ESC, '3', 24, ESC, 'a', 0, ESC, '*', 33, 2, 0, 0, 0, 0, 0x80, 0, 0, '\n');

        Paint paint = new Paint();
        paint.setTextSize(24);
        printer.printStringAndroidFont("Total", 0, 0, paint);
        assertSent(ESC, '3', 24, ESC, 'a', 0, ESC, '*', 33);
        byte[] size = ConnectivityTest.read(sent, 2);
        // The text width is not fixed, so the two width bytes (low first) are read, then 3 bytes
        // per column. Any set bit shows that text was drawn.
        byte[] dots = ConnectivityTest.read(sent, 3 * ((size[0] & 0xff) + 256 * size[1]));
        assertTrue("no text drawn", new java.math.BigInteger(1, dots).signum() > 0);
    }

    @Test
    public void feedsPaperForwardAndBack() throws IOException {
        assertSent(ConnectivityTest.INIT);
        printer.lineFeed(3);
        assertSent(ESC, 'd', 3);
        printer.paperFeed(5);
        assertSent(ESC, 'J', 5);
        printer.paperFeed(-5);
        // A negative feed switches to ESC j with the absolute value.
        assertSent(ESC, 'j', 5);
    }

    @Test
    public void printsInPageMode() throws IOException {
        assertSent(ConnectivityTest.INIT);
        printer.startPageMode();
        assertSent(ESC, 'L');
        printer.setPageAttribute(10, 20, 300, 400, PageDirection.Clockwise90);
        // Each number goes as two bytes, low first: 300 = 44 + 256 gives 44, 1, and 400 = 144 +
        // 256 gives 144, 1.
        assertSent(ESC, 'W', 10, 0, 20, 0, 44, 1, 144, 1, ESC, 'T', 3);
        printer.endPageMode();
        assertSent(0x0c);
    }

    @Test
    public void readsTheStatusOrNullOnSilenceAndBadFrames() throws Exception {
        assertSent(ConnectivityTest.INIT);
        Thread answer = answerStatusRequest(new byte[]{DLE, STX, 'E', '3', '0', '0', DLE, ETX});
        PrinterStatus status = printer.getStatus();
        answer.join();
        assertEquals(PrinterStatus.STATUS_1_ERROR, status.status1);
        assertEquals(PrinterStatus.STATUS_2_HEAD_OPEN, status.status2);
        assertEquals(PrinterStatus.STATUS_3_NO_ERROR, status.status3);
        assertEquals('0', status.status4);

        // With no answer it gives null after the timeout, yet the request was still sent. It is
        // consumed here so that the next thread reads the following request.
        assertNull(printer.getStatus(100));
        assertSent(DLE, STX, DLE, ETX);

        // The frame ends with DLE DLE instead of DLE ETX, and getStatus must reject it.
        answer = answerStatusRequest(new byte[]{DLE, STX, 'R', '0', '0', '0', DLE, DLE});
        assertNull(printer.getStatus(1000));
        answer.join();
    }

    /** The printer's side: reads the status request, then answers it. */
    private Thread answerStatusRequest(byte[] reply) {
        // Reading the request first ties each reply to one getStatus call and keeps the peer's
        // input aligned.
        Thread answer = new Thread(() -> {
            try {
                assertSent(DLE, STX, DLE, ETX);
                peer.getOutputStream().write(reply);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        answer.start();
        return answer;
    }

    @Test
    public void sendsAndReceivesRawDataWithDebugOutput() throws IOException {
        assertSent(ConnectivityTest.INIT);
        PrintStream out = System.out;
        ByteArrayOutputStream debug = new ByteArrayOutputStream();
        System.setOut(new PrintStream(debug, true));
        try {
            printer.setDebug(true);
            printer.outputRawData(new byte[]{1, 2, 3}, 1, 2);
        } finally {
            // System.out is restored in finally, so a failure does not leave later output going
            // into the buffer.
            System.setOut(out);
        }
        assertSent(2, 3);
        assertTrue(debug.toString(), debug.toString().contains("<PrinterDevice> >> 02 03  (2)"));

        // With nothing received, the single-byte form returns -1 and the array form 0 after the 50
        // ms wait.
        assertEquals(-1, printer.inputRawData(50));
        assertEquals(0, printer.inputRawData(new byte[4], 50));
        peer.getOutputStream().write(new byte[]{7, 8});
        // The two bytes come back one per call: 7 from the single-byte form, then 8 through the
        // array form.
        assertEquals(7, printer.inputRawData(1000));
        byte[] input = new byte[4];
        assertEquals(1, printer.inputRawData(input, 1000));
        assertEquals(8, input[0]);
    }

    @Test
    public void rejectsOutOfRangeInput() {
        // Each call has one argument just outside its accepted range, or empty data, and must
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> printer.setBarcodeModification(HRI.None, 5, 80));
        assertThrows(IllegalArgumentException.class, () -> printer.setBarcodeModification(HRI.None, 2, 0));
        assertThrows(IllegalArgumentException.class, () -> printer.printQR(41, 2, "a"));
        assertThrows(IllegalArgumentException.class, () -> printer.printQR(3, 0, "a"));
        assertThrows(IllegalArgumentException.class, () -> printer.printQR(3, 2, ""));
        assertThrows(IllegalArgumentException.class, () -> printer.printPDF417(false, false, 8, 2, "a"));
        assertThrows(IllegalArgumentException.class, () -> printer.printPDF417(false, false, 1, 16, "a"));
        assertThrows(IllegalArgumentException.class, () -> printer.printPDF417(false, false, 1, 2, new byte[449]));
        assertThrows(IllegalArgumentException.class, () -> printer.setFontMagnification(0, 1));
        assertThrows(IllegalArgumentException.class, () -> printer.setFontMagnification(1, 9));
        assertThrows(IllegalArgumentException.class, () -> printer.lineFeed(256));
        assertThrows(IllegalArgumentException.class, () -> printer.paperFeed(-256));
        assertThrows(IllegalArgumentException.class, () -> printer.printBitmap(new int[0], 0, 1, HorizontalAlignment.Left, false));
        assertThrows(IllegalArgumentException.class, () -> printer.printBitmapRaster(new int[0], 1, 0, HorizontalAlignment.Left, false, false));
    }
}
