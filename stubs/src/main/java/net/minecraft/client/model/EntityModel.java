// Stand-in for Minecraft (net.minecraft.client.model.EntityModel): only the members this mod calls.
package net.minecraft.client.model;

public class EntityModel<T> {
}
