package jp.co.tortezo.printerlibrary.api.connectivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * プリンターとの接続の基底クラス
 * PrinterDevice.connectPrinter(AbstractConnector) に独自の接続を渡すこともできる
 */
public abstract class AbstractConnector {
    /** プリンターに接続する */
    public abstract void connect() throws IOException;

    /** プリンターからの入力ストリーム */
    public abstract InputStream getInputStream() throws IOException;

    /** プリンターへの出力ストリーム */
    public abstract OutputStream getOutputStream() throws IOException;

    /** 接続を閉じる */
    public abstract void close() throws IOException;
}
