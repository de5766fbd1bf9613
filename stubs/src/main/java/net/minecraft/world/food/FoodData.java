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

	/** Its player's tick: each 4 exhaustion gathered costs a point of saturation while there is any, else of food. */
	public void tick() {
		// Unlike Minecraft's tick, this one never heals the player or hurts them when starving.
		if (exhaustionLevel < 4.0f) return;
		exhaustionLevel -= 4.0f;
		if (saturationLevel > 0.0f) saturationLevel = Math.max(saturationLevel - 1.0f, 0.0f);
		else foodLevel = Math.max(foodLevel - 1, 0);
	}
}
