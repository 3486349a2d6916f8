package jp.co.tortezo.printerlibrary.api;

/**
 * プリンターライブラリーのリスナーインタフェース
 */
public interface PrinterListener {
    /**
     * プリンターとの通信にエラーが起動したときに呼び出される
     * @param error
     */
    public void onStreamError(Exception error);

}
