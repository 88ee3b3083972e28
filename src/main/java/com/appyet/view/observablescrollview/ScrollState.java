package com.appyet.view.observablescrollview;

/** The direction of the last scroll: UP when the content moved up (towards the list's end). */
public enum ScrollState {
    STOP, UP, DOWN
}
