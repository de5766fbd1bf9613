// Stand-in for Minecraft (net.minecraft.client.model.animal.wolf.WolfModel): only the members this mod calls.
package net.minecraft.client.model.animal.wolf;

public class WolfModel {
}
