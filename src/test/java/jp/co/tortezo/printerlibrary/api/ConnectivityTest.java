/*
 * Robolectric tests of PrinterDevice's discovery and its four ways to connect: Bluetooth SPP, USB,
 * TCP and a caller's own AbstractConnector. Each connect test checks that INIT reaches the device
 * side, feeds REPLY back through inputRawData, then disconnects. The helpers read,
 * assertReplyReachesInput and assertDisconnects carry that shared path, and PrintingTest reuses
 * read. Robolectric shadows and a loopback ServerSocket play the device side.
 */
package jp.co.tortezo.printerlibrary.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.tortezo.printerlibrary.api.connectivity.AbstractConnector;
import jp.co.tortezo.printerlibrary.api.connectivity.NetworkConnector;

/** Discovery, the connectors and the connection's state. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    /** What initPrinter sends, on every connect. */
    static final byte[] INIT = {0x1b, '!', 0, 0x1b, 0x35, 0x1d, '!', 0, 0x1d, 'B', 0, 0x1d, 'b', 0,
            0x1b, 'a', 0, 0x1b, '-', 0, 0x1c, '-', 0, 0x1c, 'C', 0};
    /**
     * A reply framed DLE STX … DLE ETX, the shape NetworkPrinter answers a status request with.
     * Here it is only passed back through inputRawData, all 8 bytes.
     */
    private static final byte[] REPLY = {0x10, 0x02, 'R', '0', '0', '0', 0x10, 0x03};

    private Context context;
    private PrinterDevice printer;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        // Granted through the shadow application, so any BLUETOOTH_CONNECT check in the code under
        // test passes.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        context = application;
        printer = new PrinterDevice(context);
    }

    private static UsbDevice usbDevice(String name, int vendorId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // One bulk OUT endpoint (address 0x01) and one bulk IN endpoint (0x81, direction bit set),
        // type 2 being bulk, each with an 8-byte max packet. This is the pair
        // UsbDeviceConnector.connect() searches for.
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, 2, 8, 0), new UsbEndpoint(0x81, 2, 8, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    private static BluetoothDevice bondedDevice(String address, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Printer " + address);
        shadowOf(device).setType(type);
        return device;
    }

    /** Reads exactly n bytes, failing when they don't come in time. */
    static byte[] read(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        // readFully blocks until all n bytes arrive and throws EOFException if the stream ends
        // first. The time limit comes from the stream itself, such as the 5000 ms socket timeout
        // PrintingTest sets.
        new DataInputStream(in).readFully(data);
        return data;
    }

    private void assertReplyReachesInput() throws IOException {
        byte[] input = new byte[REPLY.length];
        int received = 0;
        // inputRawData may return fewer bytes than asked, for example one USB packet at a time, so
        // the loop keeps reading at the next offset. Each call waits up to 2000 ms, and a return
        // of 0 or less fails.
        while (received < input.length) {
            int n = printer.inputRawData(input, received, input.length - received, 2000);
            assertTrue("no reply", n > 0);
            received += n;
        }
        assertArrayEquals(REPLY, input);
    }

    private void assertDisconnects() {
        printer.disconnectPrinter();
        assertFalse(printer.isPrinterConnected());
    }

    @Test
    public void discoversUsbPrintersOfTheVendorAndBondedBluetoothPrintersByType() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice supported = usbDevice("/dev/bus/usb/001/002", 0x10C5);
        shadowOf(usbManager).addOrUpdateUsbDevice(supported, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x1234), true);

        BluetoothDevice classic = bondedDevice("00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice le = bondedDevice("00:11:22:33:44:66", BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        // Classic and LE devices are expected to split between discoverBthPrinter and
        // discoverBlePrinter by type, and the device with no name to appear in neither.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(classic, le, unnamed)));

        assertArrayEquals(new UsbDevice[]{supported}, printer.discoverUsbPrinter(0));
        assertArrayEquals(new BluetoothDevice[]{classic}, printer.discoverBthPrinter(0));
        assertArrayEquals(new BluetoothDevice[]{le}, printer.discoverBlePrinter(0));
        assertFalse(PrinterDevice.isSupportedPrinterDevice((UsbDevice) null));
        assertFalse(PrinterDevice.isSupportedPrinterDevice(unnamed));
    }

    @Test
    public void connectsOverBluetoothSpp() throws Exception {
        BluetoothDevice device = bondedDevice("00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        printer.connectPrinter(device);
        assertTrue(printer.isPrinterConnected());

        // The shadow's socket is one pipe pair; its read ends only when the thread that wrote to it ends.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // This relies on the shadow device handing out a socket that shares the connector's
        // streams whatever UUID is asked, so INIT shows up on its output sink.
        assertArrayEquals(INIT, read(shadowOf(socket).getOutputStreamSink(), INIT.length));
        CountDownLatch replied = new CountDownLatch(1);
        // The writer stays blocked on replied until assertReplyReachesInput has finished.
        Thread peer = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(REPLY);
                replied.await();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        peer.start();
        try {
            assertReplyReachesInput();
        } finally {
            // Released in finally so the peer thread ends even when the assertion fails.
            replied.countDown();
        }
        assertDisconnects();
    }

    @Test
    public void connectsOverUsb() throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usbDevice("/dev/bus/usb/001/002", 0x10C5);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        printer.connectPrinter(device);
        assertTrue(printer.isPrinterConnected());

        // Reads the connector's private mConnection by reflection, so renaming that field breaks
        // this test. Its shadow records bulk OUT data and serves IN data.
        ShadowUsbDeviceConnection shadow = shadowOf(
                (UsbDeviceConnection) ReflectionHelpers.getField(printer.getConnector(), "mConnection"));
        byte[] sent = new byte[INIT.length];
        shadow.readOutgoingData(sent);
        assertArrayEquals(INIT, sent);
        shadow.writeIncomingData(REPLY);
        assertReplyReachesInput();
        assertDisconnects();
    }

    @Test
    public void usbWithoutPermissionIsRefused() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usbDevice("/dev/bus/usb/001/002", 0x10C5);
        // Added without permission, so connect() fails at the hasPermission check with
        // IOException.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        assertThrows(IOException.class, () -> printer.connectPrinter(device));
        assertFalse(printer.isPrinterConnected());
    }

    @Test
    public void connectsOverTheNetwork() throws Exception {
        // Port 0 picks a free port. With a backlog of 1 on loopback, connectPrinter completes, and
        // INIT waits in the socket buffers, before accept is called.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            printer.connectPrinter("127.0.0.1", server.getLocalPort());
            try (Socket peer = server.accept()) {
                assertTrue(printer.getConnector() instanceof NetworkConnector);
                assertArrayEquals(INIT, read(peer.getInputStream(), INIT.length));
                peer.getOutputStream().write(REPLY);
                assertReplyReachesInput();
                assertDisconnects();
                // After a normal disconnect getConnector gives null, whereas after the stream
                // error in the last test it still returns the dead connector.
                assertNull(printer.getConnector());
            }
        }
    }

    @Test
    public void connectsWithTheCallersOwnConnector() throws Exception {
        // A ByteArrayOutputStream collects output synchronously, so INIT can be checked right
        // after connectPrinter. The pipe feeds REPLY in as the printer's input.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        PipedOutputStream device = new PipedOutputStream();
        PipedInputStream input = new PipedInputStream(device);
        AbstractConnector connector = new AbstractConnector() {
            @Override public void connect() {}
            @Override public InputStream getInputStream() { return input; }
            @Override public OutputStream getOutputStream() { return sent; }
            @Override public void close() throws IOException { device.close(); }
        };
        printer.connectPrinter(connector);
        assertSame(connector, printer.getConnector());
        assertArrayEquals(INIT, sent.toByteArray());
        device.write(REPLY);
        assertReplyReachesInput();
        assertDisconnects();
    }

    @Test
    public void refusesASecondConnectionAndReportsTheEndOfTheStream() throws Exception {
        CountDownLatch error = new CountDownLatch(1);
        // The latch is counted down by the error the library reports once the peer closes.
        printer.setPrinterListener(e -> error.countDown());
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            printer.connectPrinter("127.0.0.1", server.getLocalPort());
            try (Socket peer = server.accept()) {
                // A second connect while one is live must throw. The peer socket then closes at
                // the end of this try, ending the library's input stream.
                assertThrows(IOException.class, () -> printer.connectPrinter("127.0.0.1", server.getLocalPort()));
            }
            assertTrue("onStreamError not called", error.await(5, TimeUnit.SECONDS));
            assertFalse(printer.isPrinterConnected());
            assertThrows(IOException.class, () -> printer.outputRawData(1));
            // The dead connector's socket is read by reflection to check that the next
            // connectPrinter closes it.
            Socket dead = ReflectionHelpers.getField(printer.getConnector(), "mSocket");
            // Connects to the same server again; the backlog queues this connection although the
            // test never accepts it.
            printer.connectPrinter("127.0.0.1", server.getLocalPort());
            assertTrue("the dead connection was not closed", dead.isClosed());
            printer.disconnectPrinter();
        }
    }
}
