// Stand-in for Minecraft (net.minecraft.world.entity.animal.golem.AbstractGolem): only the members this mod calls.
package net.minecraft.world.entity.animal.golem;

public class AbstractGolem {
}
