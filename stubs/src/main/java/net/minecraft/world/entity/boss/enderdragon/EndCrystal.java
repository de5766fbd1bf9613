// Stand-in for Minecraft (net.minecraft.world.entity.boss.enderdragon.EndCrystal): only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EndCrystal {
}
