// Stand-in for Minecraft (net.minecraft.client.model.QuadrupedModel): only the members this mod calls.
package net.minecraft.client.model;

public class QuadrupedModel {
}
