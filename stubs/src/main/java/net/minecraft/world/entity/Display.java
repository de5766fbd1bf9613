// Stand-in for Minecraft (net.minecraft.world.entity.Display): only the members this mod calls.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A display stays where it is put (no motion, no gravity). From saved data (or a summon's compound) it takes its
 * transformation (translation, left rotation, scale, right rotation), teleport duration, brightness and view range.
 */
public abstract class Display extends Entity {
	private final Matrix4f transformation = new Matrix4f();
	private int teleportDuration;
	private int brightnessOverride = -1;
	private float viewRange = 1.0f;

	public Display(EntityType<?> type, Level level) {
		super(type, level);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// Only the split form is read here, where Minecraft also takes the transformation as a
		// list of sixteen matrix floats.
		input.read("transformation", CompoundTag.CODEC).ifPresent(t -> {
			Vector3f translation = vector(t.read("translation", Codec.FLOAT.listOf()), 0f);
			Quaternionf left = rotation(t.read("left_rotation", Codec.FLOAT.listOf()));
			Vector3f scale = vector(t.read("scale", Codec.FLOAT.listOf()), 1f);
			Quaternionf right = rotation(t.read("right_rotation", Codec.FLOAT.listOf()));
			transformation.identity().translate(translation).rotate(left).scale(scale).rotate(right);
		});
		teleportDuration = input.getIntOr("teleport_duration", teleportDuration);
		input.read("brightness", CompoundTag.CODEC).ifPresent(b ->
				brightnessOverride = b.getIntOr("block", 0) << 4 | b.getIntOr("sky", 0) << 20);
		viewRange = input.getFloatOr("view_range", viewRange);
	}

	private static Vector3f vector(Optional<List<Float>> v, float fallback) {
		List<Float> f = v.filter(l -> l.size() == 3).orElse(List.of(fallback, fallback, fallback));
		return new Vector3f(f.get(0), f.get(1), f.get(2));
	}

	private static Quaternionf rotation(Optional<List<Float>> q) {
		List<Float> f = q.filter(l -> l.size() == 4).orElse(List.of(0f, 0f, 0f, 1f));
		return new Quaternionf(f.get(0), f.get(1), f.get(2), f.get(3));
	}

	public static class BlockDisplay extends Display {
		public BlockDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}
	}

	/** Shows one item stack, drawn as in the given context ({@code item_display}: none, fixed, ground, ...). */
	public static class ItemDisplay extends Display {
		private ItemStack item = ItemStack.EMPTY;
		private String itemTransform = "none";

		public ItemDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}

		@Override
		protected void readAdditionalSaveData(ValueInput input) {
			super.readAdditionalSaveData(input);
			item = input.read("item", ItemStack.CODEC).orElse(item);
			itemTransform = input.getStringOr("item_display", itemTransform);
		}
	}
}
