/*
 * Empty abstract Canvas subclass that GameCanvas extends for its screen.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
}
