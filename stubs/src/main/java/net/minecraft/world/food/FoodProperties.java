// Stand-in for Minecraft (net.minecraft.world.food.FoodProperties): only the members this mod calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
	public static class Builder {
		private int nutrition;
		private float saturationModifier;
		private boolean canAlwaysEat;

		public Builder nutrition(int nutrition) { this.nutrition = nutrition; return this; }
		public Builder saturationModifier(float modifier) { this.saturationModifier = modifier; return this; }
		public Builder alwaysEdible() { this.canAlwaysEat = true; return this; }
		public FoodProperties build() { return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0f, canAlwaysEat); }
	}
}
