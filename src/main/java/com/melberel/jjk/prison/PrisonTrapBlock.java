/*
 * Implements a small trap block that polls, on the server only, a box around itself every
 * CHECK_TICKS ticks, starting from a tick scheduled at placement. Each poll reads the owner UUID
 * from the block's PrisonTrapBlockEntity and asks valid to filter nearby living entities. The
 * first match goes to spring, which turns the block into air, plays a dust burst and the UNFOLD
 * cue, and seals the victim through PrisonSealEntity. The owner, if found as a player in the same
 * level, becomes the sealer; otherwise the seal runs with a null sealer.
 */
package com.melberel.jjk.prison;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;

import java.util.Iterator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Trap block: polls its surroundings and seals the first valid living entity
 * that comes near, removing itself in the process.
 */
public class PrisonTrapBlock extends Block implements EntityBlock {
    /** Poll interval in ticks. */
    static final int CHECK_TICKS = 4;

    /** Small centered shape. */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 6, 11);

    public PrisonTrapBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    /**
     * Each placed trap gets a PrisonTrapBlockEntity, whose owner() is what tick reads to spare the
     * owner and choose the sealer.
     */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PrisonTrapBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Every state uses the same box, 6 pixels wide and deep (x and z from 5 to 11) and 6 tall,
        // standing on the floor.
        return SHAPE;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Only the server schedules; since tick reschedules itself, this first call starts the
        // whole polling chain, and without it the trap would never check.
        if (!level.isClientSide())
            level.scheduleTick(pos, this, CHECK_TICKS);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Rescheduling before the search keeps the trap polling every CHECK_TICKS ticks whenever
        // no entity qualifies.
        level.scheduleTick(pos, this, CHECK_TICKS);
        var be = level.getBlockEntity(pos);
        // A missing or foreign block entity leaves owner null; UUID.equals(null) is false, so no
        // entity is spared as owner and spring seals with a null sealer.
        UUID owner = be instanceof PrisonTrapBlockEntity t ? t.owner() : null;
        // new AABB(pos) is the unit cube; inflating by 1.0 on every side gives a 3x3x3 box, e.g.
        // pos (0,64,0) covers (-1,63,-1) to (2,66,2).
        AABB near = new AABB(pos).inflate(1.0); // this block + neighbors
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, near,
                e -> valid(e, owner))) {
            // Only the first entity the query yields is sealed; returning ends the loop because
            // spring has already removed the trap.
            spring(level, pos, e, owner);
            return;
        }
    }

    /** Living, not the owner, not already held, and not too large. */
    static boolean valid(LivingEntity e, @Nullable UUID owner) {
        // Already-held entities are skipped so one victim is not sealed twice.
        if (!e.isAlive() || e.getUUID().equals(owner) || PrisonSealEntity.isHeld(e))
            return false;
        // creative and spectator players never trigger it
        if (e instanceof Player pl && (pl.isCreative() || pl.isSpectator()))
            return false;
        // Inclusive size cap: a height of exactly 4.5 and a width of exactly 3.0 still pass,
        // anything larger in either is ignored.
        return e.getBbHeight() <= 4.5f && e.getBbWidth() <= 3.0f;
    }

    /** Removes the trap, plays the unfold effects and seals the victim on behalf of the owner, if online. */
    static void spring(ServerLevel level, BlockPos pos, LivingEntity victim,
            @Nullable UUID owner) {
        // The block becomes air with UPDATE_ALL before sealing, so the trap fires once and later
        // polls find no trap here.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // getPlayerByUUID looks only in this level, so an owner who is offline or elsewhere yields
        // a null sealer.
        Player sealer = owner == null ? null : level.getPlayerByUUID(owner);
        // Both the burst and the UNFOLD cue are centered on the block, not on the victim.
        Fx.burst(level, Fx.dust(0xA01020, 1.3f), Vec3.atCenterOf(pos), 20, 0.2f);
        Sfx.play(level, Vec3.atCenterOf(pos), PrisonSounds.UNFOLD, 1.1f);
        PrisonSealEntity.seal(level, sealer, victim, false);
        // Gated by the same jjk.autotest system property that PrisonSealing's DEBUG reads.
        if (Boolean.getBoolean("jjk.autotest"))
            JJK.LOGGER.info("[Prison] trap sprung on {}", victim.getName().getString());
    }
}
