// Stand-in for Minecraft (net.minecraft.world.food.FoodData): only the members this mod calls.
package net.minecraft.world.food;

public class FoodData {
}
