// Stand-in for Minecraft (net.minecraft.client.model.animal.equine.AbstractEquineModel): only the members this mod calls.
package net.minecraft.client.model.animal.equine;

public class AbstractEquineModel {
}
