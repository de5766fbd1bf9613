// Stand-in for Minecraft (net.minecraft.world.damagesource.DamageType): only the members this mod calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
