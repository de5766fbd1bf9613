// Stand-in for Minecraft (net.minecraft.world.entity.vehicle.VehicleEntity): only the members this mod calls.
package net.minecraft.world.entity.vehicle;

public class VehicleEntity {
}
