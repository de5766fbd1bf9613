// Stand-in for Minecraft (com.mojang.blaze3d.platform.Window): only the members this mod calls.
package com.mojang.blaze3d.platform;

public class Window {
}
