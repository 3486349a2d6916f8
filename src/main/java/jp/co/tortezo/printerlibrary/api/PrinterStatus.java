/*
 * Holds four status integers fixed at construction, with character-code constants to compare them
 * against.
 */
package jp.co.tortezo.printerlibrary.api;

/**
 * プリンター動作状態を格納するデータクラス
 */
public class PrinterStatus {
    /**
     * Each constant is the character code of its quoted symbol, so STATUS_1_MOVING is 66 and
     * STATUS_2_NORMAL is 48.
     */
    public static final int STATUS_1_MOVING = 'B';
    public static final int STATUS_1_WAITING = 'R';
    public static final int STATUS_1_ERROR = 'E';
    public static final int STATUS_2_NORMAL = '0';
    public static final int STATUS_2_NEAR_END = '1';
    public static final int STATUS_2_PAPER_EMPTY = '2';
    public static final int STATUS_2_HEAD_OPEN = '3';
    public static final int STATUS_2_DEVICE_ERROR = '4';
    public static final int STATUS_2_AUTO_CUTTER_ERROR = '5';
    public static final int STATUS_2_LOW_BATTERY = '6';
    public static final int STATUS_2_PULL_OUT_THE_PAPER = '7';
    public static final int STATUS_2_PAPER_IN_BEZEL = '8';
    /**
     * These reuse the STATUS_2 digits, so STATUS_3_NO_ERROR equals STATUS_2_NORMAL (48), and a
     * value alone cannot tell which group it came from.
     */
    public static final int STATUS_3_NO_ERROR = '0';
    public static final int STATUS_3_VOLTAGE_ERROR = '1';
    public static final int STATUS_3_TEMPERATURE_ERROR = '2';
    public static final int STATUS_3_PAPER_JAM_ERROR = '3';
    public static final int STATUS_3_ANOTHER_ERROR = '4';

    /**
     * Package-private, so only this package creates instances; values are stored unchecked.
     */
    PrinterStatus(int status1, int status2, int status3, int status4) {
        this.status1 = status1;
        this.status2 = status2;
        this.status3 = status3;
        this.status4 = status4;
    }

    public final int status1;
    public final int status2;
    public final int status3;
    public final int status4;

    /**
     * Prints the raw integers, so a status of 'R' appears as 82.
     */
    @Override
    public String toString() {
        return "PrinterStatus[status1=" + status1 + ", status2=" + status2 +
                ", status3=" + status3 +
                ", status4=" + status4 + "]";
    }
}
