/*
 * Prints a sample receipt on a network printer, found by host and port from system properties, and
 * asserts nothing. It sets alignment and font state, prints text, a CODE128 barcode, a QR code and
 * a drawn bitmap, feeds paper, and prints the status. Font and alignment are stateful, so each is
 * set back before the next text.
 */
package jp.co.tortezo.printerlibrary.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example: prints a short receipt on a network printer, by default the stand-in
 * stubs/NetworkPrinter.java on localhost:9100. Run it with
 * mvn -B test -Dtest=PrintExample -Dprinter.host=localhost -Dprinter.port=9100
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintExample {
    @Test
    public void printReceipt() throws Exception {
        final String host = System.getProperty("printer.host", "localhost");
        // localhost and 9100 apply when the properties are absent, and a non-numeric port fails in
        // parseInt.
        final int port = Integer.parseInt(System.getProperty("printer.port", "9100"));

        PrinterDevice printer = new PrinterDevice(RuntimeEnvironment.getApplication());
        printer.setDebug(true);
        printer.connectPrinter(host, port);
        try {
            printer.setAlignment(HorizontalAlignment.Center);
            printer.setFontStyle(true, false, false);
            printer.setFontMagnification(2, 2);
            printer.printString("RECEIPT\n");
            printer.setFontMagnification(1, 1);
            printer.setFontStyle(false, false, false);
            printer.setAlignment(HorizontalAlignment.Left);
            printer.printString("Coffee            350\n");
            printer.printString("合計              350\n");

            printer.printBarcode(BarcodeSystem.CODE128, "{B12345678");
            printer.printQR(4, 2, "https://example.com/receipt/1");

            // NATIVE graphics mode makes Robolectric really draw into the bitmap, so the circle
            // reaches printBitmap as black pixels on white.
            Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawCircle(32, 16, 14, paint);
            printer.printBitmap(bitmap, HorizontalAlignment.Center, false);
            printer.lineFeed(3);

            // getStatus gives null when no valid reply arrives, so this may print null.
            System.out.println("Status: " + printer.getStatus());
        } finally {
            // Disconnecting in finally closes the socket even when a print call throws.
            printer.disconnectPrinter();
        }
    }
}
