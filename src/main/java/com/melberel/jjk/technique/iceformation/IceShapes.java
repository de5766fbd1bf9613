package com.melberel.jjk.technique.iceformation;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The ICE SHAPES — temporary sculpted forms built not of blocks but of {@link Display.BlockDisplay} entities,
 * spawned from NBT: they need no support, can't grief, and go away with {@link #remove}.
 *
 * <p>UPKEEP: {@link #onJoin} cancels tagged displays that aren't in the live registry (e.g. restored on world load)
 * and {@link #onStop} discards every live one.
 */
@EventBusSubscriber(modid = "jjk")
public final class IceShapes {

	/** Marker on OUR displays only — used to cull saved ones on load. */
	static final String TAG = "jjk_ice_shape";

	/**
	 * Weak keys let the registry drop entities that are no longer referenced anywhere; identity
	 * comes from the Entity's equals method.
	 */
	private static final Set<Entity> LIVE = Collections.newSetFromMap(new WeakHashMap<>());

	private IceShapes() {}

	// ====================================================================================================
	// BUILD
	// ====================================================================================================

	/**
	 * A transformed block display at {@code pos}, scaled by {@code sx/sy/sz} and rotated by {@code rot}. The anchor
	 * ({@code ax/ay/az} in block units, scaled, then rotated) is translated onto {@code pos}.
	 *
	 * @param smooth {@code teleport_duration} ticks of interpolation, clamped to 0..59
	 */
	@Nullable
	public static Display.BlockDisplay spawn(ServerLevel level, Vec3 pos, BlockState state,
		float sx, float sy, float sz, Quaternionf rot, float ax, float ay, float az, int smooth) {
		// The anchor is scaled first and then rotated, matching the display's own order of scale
		// then left_rotation. The translation is the negated result, so the anchor point ends up
		// at pos.
		Vector3f anchor = new Vector3f(ax * sx, ay * sy, az * sz);
		rot.transform(anchor);
		CompoundTag t = new CompoundTag();
		t.putString("id", "minecraft:block_display");
		t.put("block_state", NbtUtils.writeBlockState(state));
		CompoundTag tr = new CompoundTag();
		tr.put("translation", floats(-anchor.x, -anchor.y, -anchor.z));
		tr.put("left_rotation", floats(rot.x, rot.y, rot.z, rot.w));
		tr.put("scale", floats(sx, sy, sz));
		tr.put("right_rotation", floats(0, 0, 0, 1));
		t.put("transformation", tr);
		// The value is clamped to the 0..59 range that the display's teleport_duration accepts.
		t.putInt("teleport_duration", Math.max(0, Math.min(59, smooth)));
		t.putFloat("view_range", 2.5f);
		t.putFloat("shadow_radius", Math.max(sx, sz) * 0.45f);
		t.putFloat("shadow_strength", 0.6f);
		// Fixed brightness taken from the world at spawn: sky light from the top of the shape (or the cell above),
		// block light at least 4.
		BlockPos lp = BlockPos.containing(pos.x, pos.y + Math.max(1, sy), pos.z);
		CompoundTag br = new CompoundTag();
		br.putInt("sky", Math.max(level.getBrightness(LightLayer.SKY, lp), level.getBrightness(LightLayer.SKY, lp.above())));
		br.putInt("block", Math.max(4, level.getBrightness(LightLayer.BLOCK, lp)));
		t.put("brightness", br);
		try {
			Entity e = EntityType.loadEntityRecursive(
				net.minecraft.world.level.storage.TagValueInput.create(ProblemReporter.DISCARDING,
					level.registryAccess(), t), level, EntitySpawnReason.LOAD, EntityProcessor.NOP);
			if (!(e instanceof Display.BlockDisplay d)) return null;
			// The tag is added and the entity registered in LIVE before addFreshEntity. Otherwise
			// onJoin would see a tagged display that is not in the registry and cancel it.
			d.addTag(TAG);
			d.snapTo(pos.x, pos.y, pos.z, 0, 0);
			LIVE.add(d);
			level.addFreshEntity(d);
			return d;
		} catch (RuntimeException ex) {
			JJK.LOGGER.warn("Ice Formation: could not spawn an ice shape", ex);
			return null;
		}
	}

	/** A rotation pointing +Y at {@code dir}, then spun {@code spinDeg} about Y. A degenerate dir points up. */
	public static Quaternionf pointing(Vec3 dir, float spinDeg) {
		// A direction with length squared under 1e-6 falls back to Fx.UP, so normalize() is never
		// called on a near-zero vector.
		Vec3 d = dir.lengthSqr() < 1e-6 ? Fx.UP : dir.normalize();
		Quaternionf q = new Quaternionf().rotationTo(0, 1, 0, (float) d.x, (float) d.y, (float) d.z);
		return q.rotateY((float) Math.toRadians(spinDeg));
	}

	/** A random 3-axis rotation. */
	public static Quaternionf random(RandomSource r) {
		return new Quaternionf().rotationXYZ((float) (r.nextDouble() * Math.PI * 2),
			(float) (r.nextDouble() * Math.PI * 2), (float) (r.nextDouble() * Math.PI * 2));
	}

	private static ListTag floats(float... v) {
		ListTag l = new ListTag();
		for (float f : v) l.add(FloatTag.valueOf(f));
		return l;
	}

	/** MOVE a shape (interpolated over its teleport_duration). */
	public static void move(@Nullable Entity e, Vec3 to) {
		// Setting the position of a display with teleport_duration slides it over that many ticks
		// instead of jumping.
		if (e != null && !e.isRemoved()) e.setPos(to.x, to.y, to.z);
	}

	/** Discard one shape (out of the registry). */
	public static void remove(@Nullable Entity e) {
		if (e == null) return;
		LIVE.remove(e);
		e.discard();
	}

	// ====================================================================================================
	// UPKEEP
	// ====================================================================================================

	/** A tagged display that isn't in our registry is an orphan (e.g. loaded from a save) — don't let it join. */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		Entity e = event.getEntity();
		// Only server-side joins are checked. A shape from this session passes because it was
		// added to LIVE before it joined.
		if (!event.getLevel().isClientSide() && e instanceof Display && e.entityTags().contains(TAG)
			&& !LIVE.contains(e)) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onStop(ServerStoppingEvent event) {
		// The set is copied before iterating because discard() may cause LIVE to change while the
		// loop runs.
		for (Entity e : List.copyOf(LIVE)) e.discard(); // any that were saved anyway are cancelled by onJoin
		LIVE.clear();
	}
}
