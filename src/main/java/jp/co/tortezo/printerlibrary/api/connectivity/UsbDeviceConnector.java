/*
 * Drives a USB printer through Android's host API with bulk transfers. connect() checks
 * permission, takes the first interface that has both a bulk OUT and a bulk IN endpoint, opens and
 * claims it, and initialises one UsbRequest on the IN endpoint. Writes go out as blocking bulk
 * transfers, and each read queues that one shared request and waits for it. The streams use fields
 * that connect() sets, so they work only after it, and close() frees the request and then the
 * interface.
 */
package jp.co.tortezo.printerlibrary.api.connectivity;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * USB のバルク転送でプリンターに接続する
 */
public class UsbDeviceConnector extends AbstractConnector {
    private final UsbManager mUsbManager;
    private final UsbDevice mDevice;
    /**
     * Stays 0 unless setOutputTimeout is called, and is passed unchanged to every bulk transfer.
     */
    private int mOutputTimeout;

    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;
    private UsbRequest mRequest;

    public UsbDeviceConnector(Context context, UsbManager usbManager, UsbDevice device) {
        mUsbManager = usbManager;
        mDevice = device;
    }

    /**
     * @param timeoutMillis time-out of each bulk transfer to the printer
     */
    public void setOutputTimeout(int timeoutMillis) {
        mOutputTimeout = timeoutMillis;
    }

    @Override
    public void connect() throws IOException {
        if (!mUsbManager.hasPermission(mDevice))
            throw new IOException("No permission for the USB device");

        // バルク OUT と IN を持つインタフェースを探す
        for (int i = 0; i < mDevice.getInterfaceCount() && mInterface == null; i++) {
            final UsbInterface usbInterface = mDevice.getInterface(i);
            UsbEndpoint out = null, in = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                final UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                    out = endpoint;
                else
                    in = endpoint;
            }
            // Only an interface with both directions counts. Within it, a later bulk endpoint of
            // the same direction replaces an earlier one, and the outer loop condition stops at
            // the first match.
            if (out != null && in != null) {
                mInterface = usbInterface;
                mEndpointOut = out;
                mEndpointIn = in;
            }
        }
        if (mInterface == null)
            throw new IOException("No bulk interface on the USB device");

        mConnection = mUsbManager.openDevice(mDevice);
        if (mConnection == null)
            throw new IOException("Failed to open the USB device");
        // Passing true lets Android detach a kernel driver that holds the interface. If claiming
        // still fails, the opened connection is closed before throwing, so it is not left open.
        if (!mConnection.claimInterface(mInterface, true)) {
            mConnection.close();
            throw new IOException("Failed to claim the USB interface");
        }

        mRequest = new UsbRequest();
        mRequest.initialize(mConnection, mEndpointIn);
    }

    @Override
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                final byte[] b = new byte[1];
                return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // 1パケット分を要求し、完了を待つ（接続を閉じると終わる）
                final ByteBuffer buffer = ByteBuffer.allocate(Math.min(len, mEndpointIn.getMaxPacketSize()));
                // A read returns at most one packet, so callers must loop: with an 8-byte max
                // packet, a 100-byte request allocates 8 bytes and returns what arrived.
                // requestWait returns whichever queued request finished on this connection, so the
                // result is compared with mRequest. A refused queue or a different request reads
                // as end of stream (-1).
                if (!mRequest.queue(buffer) || mConnection.requestWait() != mRequest)
                    return -1;
                buffer.flip();
                final int length = buffer.remaining();
                buffer.get(b, off, length);
                return length;
            }
        };
    }

    @Override
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // bulkTransfer returns the byte count or a negative value, so a short or failed
                // transfer becomes IOException.
                if (mConnection.bulkTransfer(mEndpointOut, b, off, len, mOutputTimeout) != len)
                    throw new IOException("USB bulk transfer failed");
            }
        };
    }

    @Override
    public void close() {
        if (mRequest != null)
            mRequest.close();
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
    }
}
