package com.melberel.jjk.econ;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.world.InnateSeals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Cursed seals: per-level saved data binding blocks to the player who sealed them, so that nobody
 * else can use them. Sealed blocks survive explosions and can only be broken by creative players.
 * The other half of a double chest, a bed or a door counts together with the sealed half.
 */
@EventBusSubscriber(modid = "jjk")
public final class CursedSeals extends SavedData {

    /**
     * Keyed by BlockPos.asLong(). Only the half that was clicked when sealing is stored; its
     * partner half is found when the seal is looked up.
     */
    private final Map<Long, UUID> seals = new HashMap<>();

    /**
     * Saved as a compound tag with decimal position keys and UUID strings as values.
     */
    public static final SavedDataType<CursedSeals> TYPE = new SavedDataType<>(
            JJK.id("cursed_seals"), CursedSeals::new,
            CompoundTag.CODEC.xmap(CursedSeals::load, CursedSeals::save));

    static CursedSeals get(ServerLevel level) {
        // Creates empty data the first time a level asks for it.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static CursedSeals load(CompoundTag t) {
        CursedSeals s = new CursedSeals();
        for (String k : t.keySet()) {
            try {
                // Entries whose key is not a long or whose value is not a UUID are dropped on
                // load.
                s.seals.put(Long.parseLong(k), UUID.fromString(t.getStringOr(k, "")));
            } catch (IllegalArgumentException ignored) {}
        }
        return s;
    }

    private CompoundTag save() {
        CompoundTag t = new CompoundTag();
        seals.forEach((k, v) -> t.putString(Long.toString(k), v.toString()));
        return t;
    }

    /** Blocks with a block entity, beds, doors, trapdoors and fence gates can be sealed. */
    public static boolean sealable(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return s.hasBlockEntity() || s.getBlock() instanceof BedBlock || s.getBlock() instanceof DoorBlock
                || s.getBlock() instanceof TrapDoorBlock || s.getBlock() instanceof FenceGateBlock;
    }

    /** The block that travels with the clicked block: the other half of a double chest, bed or door.
     *  Null for single blocks. */
    @Nullable
    static BlockPos partner(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // Only a double chest has a partner. A single chest has none.
        if (s.getBlock() instanceof ChestBlock && s.hasProperty(ChestBlock.TYPE)
                && s.getValue(ChestBlock.TYPE) != ChestType.SINGLE)
            return pos.relative(ChestBlock.getConnectedDirection(s));
        if (s.getBlock() instanceof BedBlock)
            return pos.relative(BedBlock.getConnectedDirection(s));
        if (s.getBlock() instanceof DoorBlock)
            return s.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        return null;
    }

    /** Who sealed this block (or its partner half), or null when it is not sealed. */
    @Nullable
    public static UUID sealer(ServerLevel level, BlockPos pos) {
        CursedSeals s = get(level);
        // Shortcut so levels with no seals skip the partner lookup.
        if (s.seals.isEmpty()) return null;
        BlockPos p2 = partner(level, pos);
        // The clicked block's own seal is checked before its partner's.
        for (BlockPos p : p2 == null ? new BlockPos[]{pos} : new BlockPos[]{pos, p2}) {
            UUID who = s.seals.get(p.asLong());
            if (who == null) continue;
            // Stale seals are pruned lazily, only when a lookup reaches them.
            if (!sealable(level, p)) { // the block is gone: drop its stale seal
                s.seals.remove(p.asLong());
                s.setDirty();
                continue;
            }
            return who;
        }
        return null;
    }

    /** Seals the block to the player. Fails when already sealed or unsealable. */
    public static boolean seal(ServerLevel level, BlockPos pos, ServerPlayer by) {
        // The sealer check covers the partner half too, so a double block only ever holds one
        // entry.
        if (!sealable(level, pos) || sealer(level, pos) != null) return false;
        CursedSeals s = get(level);
        s.seals.put(pos.asLong(), by.getUUID());
        s.setDirty();
        var c = Vec3.atCenterOf(pos);
        Fx.glyphs(level, c.add(0, -0.45, 0), 0xC81E1E, 0.9, 8, 30);
        Fx.spawn(level, new DustParticleOptions(0xC81E1E, 0.8f), c, 20, 0.35, 0.01);
        Fx.sound(level, c, SoundEvents.BOOK_PAGE_TURN, 1f, 0.7f);
        Fx.sound(level, c, SoundEvents.ENCHANTMENT_TABLE_USE, 0.6f, 0.6f);
        return true;
    }

    /** Removes the seal from this block and its partner half. */
    static void lift(ServerLevel level, BlockPos pos) {
        CursedSeals s = get(level);
        BlockPos p2 = partner(level, pos);
        // Clears both halves, so lifting from either half frees the whole double block.
        boolean any = s.seals.remove(pos.asLong()) != null;
        if (p2 != null) any |= s.seals.remove(p2.asLong()) != null;
        if (!any) return;
        s.setDirty();
        var c = Vec3.atCenterOf(pos);
        Fx.spawn(level, ParticleTypes.WHITE_ASH, c, 24, 0.4, 0.02);
        Fx.spawn(level, ParticleTypes.SMALL_FLAME, c, 6, 0.3, 0.01);
        Fx.sound(level, c, SoundEvents.FIRECHARGE_USE, 0.5f, 1.4f);
    }

    /** Tears innate seals, then lifts every cursed seal within the radius of the center. */
    public static void tearWithin(ServerLevel level, Vec3 center, double radius) {
        InnateSeals.tearWithin(level, center, radius);
        CursedSeals s = get(level);
        if (s.seals.isEmpty()) return;
        // Compare squared distances. A radius of 4 means 16.
        double r2 = radius * radius;
        // Iterate over a copy, because lift removes entries, sometimes the partner's as well,
        // during the loop.
        for (Long k : new ArrayList<>(s.seals.keySet())) {
            BlockPos p = BlockPos.of(k);
            if (Vec3.atCenterOf(p).distanceToSqr(center) <= r2) lift(level, p);
        }
    }

    /** The sealer lifts the seal by sneaking and right-clicking with an empty main hand; anyone else is denied. */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof ServerPlayer p)) return;
        UUID who = sealer(level, e.getPos());
        if (who == null) return;
        if (who.equals(p.getUUID())) {
            // Lifting needs sneaking, an empty main hand, and the main-hand event. The off-hand
            // event passes untouched.
            if (p.isSecondaryUseActive() && p.getMainHandItem().isEmpty()
                    && e.getHand() == InteractionHand.MAIN_HAND) {
                lift(level, e.getPos());
                // Cancel so the click that lifts the seal does not also open or toggle the block.
                e.setCanceled(true);
            }
            return; // the sealer uses their own blocks untouched
        }
        // Everyone else is blocked with either hand.
        e.setCanceled(true);
        denied(level, e.getPos());
    }

    /** Sealed blocks can't be broken; a creative player's break lifts the seal instead. */
    @SubscribeEvent
    public static void onBreak(BreakBlockEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        UUID who = sealer(level, e.getPos());
        if (who == null) return;
        // The event is not cancelled here, so the creative break goes ahead and the seal is
        // cleared with it.
        if (e.getPlayer().isCreative()) {
            lift(level, e.getPos());
            return;
        }
        e.setCanceled(true);
        denied(level, e.getPos());
    }

    /** Explosions spare sealed blocks. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate e) {
        if (!(e.getLevel() instanceof ServerLevel level) || get(level).seals.isEmpty()) return;
        // Sealed positions are removed from the blast list. The sealer lookup also prunes stale
        // entries as it goes.
        e.getAffectedBlocks().removeIf(p -> sealer(level, p) != null);
    }

    /** Every 40 ticks, shows each player faint dust on sealed blocks near them. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Adding the entity id staggers players, so they don't all send particles on the same
        // tick.
        if (!(e.getEntity() instanceof ServerPlayer p) || (p.tickCount + p.getId()) % 40 != 0) return;
        CursedSeals s = get(p.level());
        if (s.seals.isEmpty()) return;
        var at = p.blockPosition();
        for (long k : s.seals.keySet()) {
            BlockPos b = BlockPos.of(k);
            // A squared distance of 256 means within 16 blocks.
            if (b.distSqr(at) > 256) continue; // within 16 blocks
            var c = Vec3.atCenterOf(b);
            // Sent to this player only, so each player sees just the seals near them.
            p.level().sendParticles(p, new DustParticleOptions(0xB81818, 0.6f), false, false,
                    c.x, c.y + 0.1, c.z, 3, 0.3, 0.3, 0.3, 0);
        }
    }

    private static void denied(ServerLevel level, BlockPos pos) {
        var c = Vec3.atCenterOf(pos);
        Fx.spawn(level, new DustParticleOptions(0xC81E1E, 1f), c, 12, 0.35, 0.02);
        Fx.sound(level, c, SoundEvents.CHAIN_HIT, 0.8f, 0.6f);
    }

    /**
     * Package-private constructor, used by TYPE and by load.
     */
    CursedSeals() {}
}
