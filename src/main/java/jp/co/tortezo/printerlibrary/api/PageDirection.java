/*
 * Maps page rotations to integers; note that Clockwise270 is 1 and Clockwise90 is 3.
 */
package jp.co.tortezo.printerlibrary.api;

public enum PageDirection {
    Normal(0),
    Clockwise270(1),
    Clockwise180(2),
    Clockwise90(3),
    ;
    private PageDirection(int _value) {
        value = _value;
    }

    public final int value;
}
