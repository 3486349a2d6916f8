/*
 * Connects over plain TCP. connect() opens a Socket to the stored host and port, and the stream
 * getters and close() act on that socket. The getters need connect() first, and close() before
 * connect() does nothing.
 */
package jp.co.tortezo.printerlibrary.api.connectivity;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP でプリンターに接続する
 */
public class NetworkConnector extends AbstractConnector {
    private final String mHost;
    private final int mPort;
    private Socket mSocket;

    public NetworkConnector(Context context, String host, int port) {
        mHost = host;
        mPort = port;
    }

    @Override
    public void connect() throws IOException {
        // The Socket constructor resolves the host and connects at once, throwing IOException if
        // that fails.
        mSocket = new Socket(mHost, mPort);
    }

    @Override
    public InputStream getInputStream() throws IOException {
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
