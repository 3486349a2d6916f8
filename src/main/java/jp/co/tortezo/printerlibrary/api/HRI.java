/*
 * Maps each HRI placement to an integer value.
 */
package jp.co.tortezo.printerlibrary.api;

public enum HRI {
	None(0),
	Above(1),
	Under(2),
	Both(3),
	;
	private HRI(int _value) {
		value = _value;
	}
	
	/** バーコード出力時のHRI位置値 */
	public final int value;
}
