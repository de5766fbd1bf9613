// Stand-in for Minecraft (net.minecraft.world.food.FoodData): only the members this mod calls.
package net.minecraft.world.food;

public class FoodData {
	private int foodLevel = 20;
	private float saturationLevel = 5.0f;
	private float exhaustionLevel;

	public int getFoodLevel() { return foodLevel; }
	public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
	public float getSaturationLevel() { return saturationLevel; }
	public void setSaturation(float saturation) { this.saturationLevel = saturation; }
	public void addExhaustion(float exhaustion) { this.exhaustionLevel += exhaustion; }
}
