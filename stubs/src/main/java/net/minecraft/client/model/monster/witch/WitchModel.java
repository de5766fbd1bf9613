// Stand-in for Minecraft (net.minecraft.client.model.monster.witch.WitchModel): only the members this mod calls.
package net.minecraft.client.model.monster.witch;

public class WitchModel {
}
