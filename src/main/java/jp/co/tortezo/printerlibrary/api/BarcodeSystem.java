/*
 * Pairs each barcode system with an integer code and the allowed length range of its data.
 */
package jp.co.tortezo.printerlibrary.api;

public enum BarcodeSystem {
	UPCA(0x41, 11),
	UPCE(0x42, 7),
	JAN13(0x43, 12),
	JAN8(0x44, 7),
	CODE39(0x45, 1, 255),
	ITF(0x46, 1, 255),
	CODABAR(0x47, 1, 255),
	CODE93(0x48, 1, 255),
	CODE128(0x49, 2, 255),
	;

	/**
	 * Fixed-length systems use one size for both bounds, so UPCA accepts exactly 11 items.
	 */
	private BarcodeSystem(int _value, int itemSize) {
		value = _value;
		minSize = itemSize;
		maxSize = itemSize;
	}

	private BarcodeSystem(int _value, int minSize, int maxSize) {
		value = _value;
		this.minSize = minSize;
		this.maxSize = maxSize;
	}

	public final int value;

	/** プリンターに送るデータ数に含めるデータ長最小値 */
	public final int minSize;
	/** プリンターに送るデータ数に含めるデータ長最大値 */
	public final int maxSize;
}
