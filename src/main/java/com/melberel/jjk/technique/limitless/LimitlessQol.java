package com.melberel.jjk.technique.limitless;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Passive conveniences for Infinity holders: standing on fluid surfaces, resisting pushes,
 * not trampling farmland, and ripples underfoot while standing on a fluid.
 */
public final class LimitlessQol {

    /** Whether {@code e} is an awakened, non-heavenly sorcerer with the Limitless technique. */
    public static boolean hasInfinity(@Nullable Entity e) {
        if (e instanceof LivingEntity le && le.hasData(ModAttachments.SORCERER)) {
            SorcererData d = le.getData(ModAttachments.SORCERER);
            return d.awakened() && !d.heavenly() && d.hasTechnique("limitless");
        }
        return false;
    }

    /**
     * Whether pushes should leave {@code e} in place: always while it builds Hollow Purple,
     * otherwise while its Infinity shield is up.
     */
    public static boolean unpushable(@Nullable Entity e) {
        // The purple check runs before the Infinity check, so a builder is unpushable even without
        // the Infinity conditions.
        if (e instanceof LivingEntity b && LimitlessTechnique.buildingPurple(
                b.getExistingDataOrNull(ModAttachments.SORCERER))) {
            return true;
        }
        if (!hasInfinity(e)) return false;
        LivingEntity le = (LivingEntity) e;
        // The client has no shield logic, so it trusts the synced state, where 0 means the shield
        // is up.
        if (le.level().isClientSide()) {
            // the client reads the synced shield state
            return le.getData(ModAttachments.SORCERER).infinityState() == 0;
        }
        return !InfinityShield.isDown(le);
    }

    /** Water travel on: Infinity holders that are not spectating, sneaking, riding or flying. */
    public static boolean walksOnWater(Entity e) {
        if (e.isSpectator() || e.isShiftKeyDown() || e.isPassenger()) return false;
        if (e instanceof Player p && p.getAbilities().flying) return false; // creative flyer owns Y
        return hasInfinity(e);
    }

    /**
     * Collision for a fluid block under an Infinity holder: a solid slab up to the fluid's surface
     * height when no fluid lies above it and the body is above the slab. Null leaves normal physics.
     */
    @Nullable
    public static VoxelShape waterSurface(BlockState state, BlockGetter level, BlockPos pos,
                                          EntityCollisionContext ctx) {
        Entity e = ctx.getEntity();
        // Descending (sneaking down) or an entity that cannot walk on water gets normal fluid
        // physics so it can sink.
        if (!(e instanceof LivingEntity) || ctx.isDescending() || !walksOnWater(e)) return null;
        FluidState fs = state.getFluidState();
        if (fs.isEmpty()) return null;
        // only the topmost fluid block carries the surface
        if (!level.getFluidState(pos.above()).isEmpty()) return null;
        // Adding 0.01 lifts the slab a hair above the visible surface; the result is clamped to a
        // full block.
        float h = Math.min(1.0f, fs.getHeight(level, pos) + 0.01f);
        // E.g. height 0.8889 plus 0.01 gives round(57.5) = 58, a slab 58/64 tall; k is kept in
        // 1..65, inside the 66-slot cache.
        int k = Math.max(1, Math.min(65, Math.round(h * 64.0f))); // 1/64 quantum, absorbs f32 noise
        VoxelShape shape = SURFACE[k];
        // Slabs are built lazily and shared; an unsynchronized race only rebuilds an equal shape.
        if (shape == null) SURFACE[k] = shape = Shapes.box(0, 0, 0, 1, k / 64.0, 1);
        // The slab only applies when the body is already above it, so a holder inside the fluid is
        // not pushed up.
        return ctx.isAbove(shape, pos, true) ? shape : null;
    }

    /** Cached surface slabs, indexed by height in 1/64ths of a block. */
    private static final VoxelShape[] SURFACE = new VoxelShape[66];

    /** Whether {@code e} ignores being stuck in blocks. */
    public static boolean ignoresStuck(Entity e) { return hasInfinity(e); }

    /** Whether {@code e} stays dry. */
    public static boolean keepsDry(Entity e) { return hasInfinity(e); }

    /**
     * Every fifth tick, draws a ripple ring under a grounded holder standing on the top block of a
     * fluid, with occasional splashes (smoke on lava) while moving.
     */
    static void tick(LivingEntity user, SorcererData d, ServerLevel level) {
        if (!user.onGround() || (user.tickCount % 5) != 0) return;
        // Sampling 0.05 below the feet finds the block stood on rather than the one the feet are
        // in.
        BlockPos below = BlockPos.containing(user.getX(), user.getY() - 0.05, user.getZ());
        FluidState under = level.getFluidState(below);
        if (under.isEmpty() || !level.getFluidState(below.above()).isEmpty()) return;
        Vec3 at = new Vec3(user.getX(), user.getY() + 0.02, user.getZ());
        // Either velocity or position change counts as moving, since a grounded walker can show
        // near-zero delta movement.
        boolean moving = user.getDeltaMovement().horizontalDistanceSqr() > 0.002
                || Math.abs(user.getX() - user.xo) + Math.abs(user.getZ() - user.zo) > 0.02;
        boolean lava = under.is(FluidTags.LAVA);
        int warm = lava ? 0xFFD8A0 : 0xDFF4FF;
        LimitlessFx.ringFlat(level, at, new Vec3(0, 1, 0), warm, 0x3E6F8C,
                0.15f, moving ? 0.9f : 0.6f, moving ? 16 : 24);
        if (moving && user.getRandom().nextInt(3) == 0) {
            Fx.spawn(level, lava ? ParticleTypes.SMOKE : ParticleTypes.SPLASH, at, 3, 0.2, 0.02);
        }
    }

    @EventBusSubscriber(modid = "jjk")
    public static final class Events {
        /** Infinity holders never trample farmland. */
        @SubscribeEvent
        public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
            if (LimitlessQol.hasInfinity(event.getEntity())) {
                event.setCanceled(true);
            }
        }

        private Events() {}
    }

    private LimitlessQol() {}
}
