// Stand-in for Minecraft (net.minecraft.util.FormattedCharSequence): only the members this mod calls.
package net.minecraft.util;

public class FormattedCharSequence {
}
