/*
 * Opens an RFCOMM socket to the device with the standard Serial Port Profile UUID and passes its
 * streams through. The socket is created only in connect(), so the stream getters need connect()
 * to have run first, while close() does nothing before it.
 */
package jp.co.tortezo.printerlibrary.api.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth SPP (RFCOMM) でプリンターに接続する
 */
public class BluetoothSppConnector extends AbstractConnector {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice mDevice;
    private BluetoothSocket mSocket;

    public BluetoothSppConnector(Context context, BluetoothAdapter bluetoothAdapter, BluetoothDevice device) {
        mDevice = device;
    }

    @Override
    public void connect() throws IOException {
        mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        mSocket.connect();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // mSocket is null until connect() has run, so calling this getter earlier throws
        // NullPointerException.
        return mSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        if (mSocket != null)
            mSocket.close();
    }
}
