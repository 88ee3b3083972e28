/*
 * Turns two scroll positions into a direction, STOP when they are equal.
 */
package com.appyet.view.observablescrollview;

/** The direction of the last scroll: UP when the content moved up (towards the list's end). */
public enum ScrollState {
    STOP, UP, DOWN;

    /** The direction from the scroll position at the touch's start to the one at its end. */
    public static ScrollState of(int from, int to) {
        // From 100 to 250 gives UP, from 250 to 100 gives DOWN, and from 100 to 100 gives STOP.
        return to > from ? UP : to < from ? DOWN : STOP;
    }
}
