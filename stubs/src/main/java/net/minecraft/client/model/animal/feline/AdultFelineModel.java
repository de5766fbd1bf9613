// Stand-in for Minecraft (net.minecraft.client.model.animal.feline.AdultFelineModel): only the members this mod calls.
package net.minecraft.client.model.animal.feline;

public class AdultFelineModel {
}
