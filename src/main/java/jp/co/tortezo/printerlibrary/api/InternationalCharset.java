/*
 * Maps each country charset to an integer, 0 through 8 in declaration order.
 */
package jp.co.tortezo.printerlibrary.api;

public enum InternationalCharset {
	USA(0),
	France(1),
	Germany(2),
	England(3),
	Denmark(4),
	Sweden(5),
	Italy(6),
	Spain(7),
	Japan(8),
	;
	
	private InternationalCharset(int _value) {
		value = _value;
	}

	public final int value;
}
