// Stand-in for the Siemens phone API com.siemens.mp.game.Light, which no registry serves: it
// only remembers whether the display light was asked to be on, since the emulator has no light.
package com.siemens.mp.game;

public class Light
{
	public static boolean on;

	public static void setLightOn()
	{
		on = true;
	}

	public static void setLightOff()
	{
		on = false;
	}
}
