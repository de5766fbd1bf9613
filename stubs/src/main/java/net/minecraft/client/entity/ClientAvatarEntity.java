// Stand-in for Minecraft (net.minecraft.client.entity.ClientAvatarEntity): only the members this mod calls.
package net.minecraft.client.entity;

public interface ClientAvatarEntity {
}
