// Stand-in for the Motorola handset's full-screen canvas, which can't be had here:
// a plain MIDP Canvas, since the game uses only Canvas members through it.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
}
