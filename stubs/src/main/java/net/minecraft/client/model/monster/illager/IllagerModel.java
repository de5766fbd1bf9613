// Stand-in for Minecraft (net.minecraft.client.model.monster.illager.IllagerModel): only the members this mod calls.
package net.minecraft.client.model.monster.illager;

public class IllagerModel {
}
