package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a Canvas that
 * covers the whole screen from its constructor on.
 */
public abstract class FullCanvas extends Canvas {
	/**
	 * Nokia's FullCanvas throws IllegalStateException on addCommand; this stub doesn't.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
