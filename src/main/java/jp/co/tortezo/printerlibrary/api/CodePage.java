/*
 * Maps each code page to its integer value.
 */
package jp.co.tortezo.printerlibrary.api;

public enum CodePage {
	PC437(0),			// 0
	Katakana(1),		// 1
	PC850(2), 			// 2
	PC852(3), 			// 3
	PC857(4), 			// 4
	PC858(5), 			// 5	
	PC863(6), 			// 6
	PC865(7), 			// 7
	PC866(8), 			// 8
	WPC1252(9), 		// 9
	PC860(10), 			// 10
	WPC1252_2(11), 		// 11
	PC862(12), 			// 12
	WPC1254(13), 		// 13
	WPC1250(14), 		// 14
	WPC1251(15), 		// 15
	PC864(16), 			// 16
	/**
	 * Values skip 17 and 19, so from here on ordinal() no longer equals value.
	 */
	PC737(18),			// 18
	PC1253(20), 		// 20
	;
	
	private CodePage(int _value) {
		value = _value;
	}
	
	public final int value;
}
