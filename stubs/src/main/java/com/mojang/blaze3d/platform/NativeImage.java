// Stand-in for Minecraft (com.mojang.blaze3d.platform.NativeImage): only the members this mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
