/*
 * Each alignment's value matches its declaration order.
 */
package jp.co.tortezo.printerlibrary.api;

/** プリント内容の水平方向位置を設定する */
public enum HorizontalAlignment {
	Left(0),
	Center(1),
	Right(2),
	;
	private HorizontalAlignment(int _value) {
		value = _value;
	}

	public final int value;
}
