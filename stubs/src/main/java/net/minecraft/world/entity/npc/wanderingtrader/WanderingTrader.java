// Stand-in for Minecraft (net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader): only the members this mod calls.
package net.minecraft.world.entity.npc.wanderingtrader;

public class WanderingTrader {
}
