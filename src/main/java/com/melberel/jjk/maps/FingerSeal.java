package com.melberel.jjk.maps;

import com.melberel.jjk.JJK;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Sealed shrine barrels: the loot table is stashed away until a player uses the window report map
 * bound to that shrine, which unseals the barrel and burns the map.
 */
public final class FingerSeal {

    static final String KEY = "jjk_box";
    static final String CX = "cx";
    static final String CZ = "cz";

    static final String LOOT = "jjk_seal_loot";
    static final String SEED = "jjk_seal_seed";
    static final String OPEN = "jjk_unsealed";
    static final String OWN = "jjk_own_shrine";

    static final int BURN_FRAMES = 8;
    static final int BURN_STEP = 3;

    /**
     * Moves the container's loot table and seed into its persistent data and clears the table, so
     * nothing generates until the seal is lifted.
     */
    public static void stash(@Nullable BlockEntity be) {
        if ((be instanceof RandomizableContainerBlockEntity c) && (c.getLootTable() != null)) {
            c.getPersistentData().putString(LOOT, c.getLootTable().identifier().toString());
            c.getPersistentData().putLong(SEED, c.getLootTableSeed());
            c.setLootTable(null);
        }
    }

    /** Binds a map to the chunk of the given shrine position. */
    static void key(ItemStack map, BlockPos box) {
        var tag = new CompoundTag();
        // Block to chunk coordinate by arithmetic shift, so x = -1 gives chunk -1 and x = 35 gives
        // chunk 2.
        tag.putInt(CX, box.getX() >> 4);
        tag.putInt(CZ, box.getZ() >> 4);
        CustomData.update(DataComponents.CUSTOM_DATA, map, t -> t.put(KEY, tag));
    }

    /** The shrine chunk a map is bound to, or null if it is not bound. */
    @Nullable
    static ChunkPos keyOf(ItemStack map) {
        var custom = map.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return null;
        // A map with custom data but no bound key yields null, so it counts as unbound.
        var c = custom.copyTag().getCompound(KEY).orElse(null);
        return c == null ? null : new ChunkPos(c.getIntOr(CX, 0), c.getIntOr(CZ, 0));
    }

    /** Stamps the barrel with its own shrine key, taken from the chunk it stands in. */
    static void claimOwn(ServerLevel level, BlockPos barrel) {
        var be = level.getBlockEntity(barrel);
        if (be == null) return;
        var tag = new CompoundTag();
        tag.putInt(CX, barrel.getX() >> 4);
        tag.putInt(CZ, barrel.getZ() >> 4);
        be.getPersistentData().put(OWN, tag);
        be.setChanged();
    }

    /**
     * The shrine key of a barrel: its own stamped key if present, otherwise the start chunk of the
     * finger box structure it is part of.
     */
    @Nullable
    static ChunkPos shrineKey(ServerLevel level, BlockPos pos) {
        // Only barrels can be shrines; any other block returns null even if it stands inside the
        // structure.
        if (!level.getBlockState(pos).is(Blocks.BARREL)) return null;
        var be = level.getBlockEntity(pos);
        // A stamped own key takes precedence over the structure lookup, so a barrel outside any
        // finger box can still carry a shrine key.
        if ((be != null) && be.getPersistentData().contains(OWN)) {
            var t = be.getPersistentData().getCompoundOrEmpty(OWN);
            return new ChunkPos(t.getIntOr(CX, 0), t.getIntOr(CZ, 0));
        }
        var s = level.structureManager().getStructureWithPieceAt(pos, WindowReports.FINGER_BOXES);
        return ((s != null) && s.isValid()) ? s.getChunkPos() : null;
    }

    /** Whether the block is a shrine barrel that has not been unsealed yet. */
    public static boolean sealed(ServerLevel level, BlockPos pos) {
        if (shrineKey(level, pos) == null) return false;
        var be = level.getBlockEntity(pos);
        // A shrine barrel without a block entity is treated as not sealed.
        return (be != null) && !be.getPersistentData().getBooleanOr(OPEN, false);
    }

    /**
     * Using a sealed barrel with the matching map unseals it and burns the map (outside creative).
     * Without it the barrel stays shut; creative players without any bound map may open it.
     */
    static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer sp)) return;
        var pos = event.getPos();
        var shrine = shrineKey(level, pos);
        if (shrine == null) return;
        var be = level.getBlockEntity(pos);
        // Already unsealed barrels open normally and the event is left alone.
        if ((be == null) || be.getPersistentData().getBooleanOr(OPEN, false)) return;

        // A matching map anywhere in the inventory unlocks too.
        var held = sp.getItemInHand(event.getHand());
        var key = keyOf(held);
        if ((key == null) || !key.equals(shrine)) {
            // Falls back to the first matching stack in the inventory, and that stack, not the
            // held one, is the one burned.
            for (var st : sp.getInventory()) {
                var k = keyOf(st);
                if ((k != null) && k.equals(shrine)) {
                    held = st;
                    key = k;
                    break;
                }
            }
        }

        // Both key and shrine come from the same chunk derivation, so equality means the map was
        // bound to this barrel's chunk.
        if ((key != null) && key.equals(shrine)) {
            unseal(level, pos, be);
            if (!sp.isCreative()) burnAway(sp, held);
            JJK.devLog("[FingerSeal] {} unsealed the shrine at {} with its report", sp.getName().getString(), pos.toShortString());
            return;
        }

        // A creative player holding no bound map passes through, but a creative player with a map
        // for another shrine is still refused.
        if (!sp.isCreative() || (key != null)) {
            event.setCanceled(true);
            // The lower pitch marks having no map at all, the slightly higher one a map for
            // another shrine.
            level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 0.8f, (key != null) ? 0.9f : 0.6f);
            var c = Vec3.atCenterOf(pos);
            level.sendParticles(ParticleTypes.ENCHANT, c.x, c.y + 0.6, c.z, 12, 0.35, 0.2, 0.35, 0.2);
        }
    }

    /** Plays a burning animation on the map and then consumes it. */
    public static void burnAway(ServerPlayer sp, ItemStack map) {
        map.set(DataComponents.ITEM_MODEL, JJK.id("window_report_burning"));
        // Unbind the map right away so it cannot be used again while burning
        map.remove(DataComponents.CUSTOM_DATA);
        for (int f = 0; f < BURN_FRAMES; f++) {
            float frame = f;
            // Frames land at ticks 1, 4, 7 and so on up to 22 with BURN_FRAMES 8 and BURN_STEP 3;
            // the stack is captured, so the frames follow it wherever it moves.
            Scheduler.later(1 + (f * BURN_STEP), () -> {
                if (!map.isEmpty()) map.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(frame), List.of(), List.of(), List.of()));
            });
        }
        // Runs at tick 25, after the last frame at tick 22, so the final frame shows before the
        // map is consumed.
        Scheduler.later((BURN_FRAMES * BURN_STEP) + 1, () -> {
            if (!map.isEmpty()) map.shrink(1);
        });
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.5f, 1.4f);
    }

    /**
     * Marks the barrel unsealed, restores the stashed loot table and seed if the barrel is empty,
     * and plays the unsealing effects.
     */
    static void unseal(ServerLevel level, BlockPos pos, BlockEntity be) {
        var data = be.getPersistentData();
        data.putBoolean(OPEN, true);
        var loot = data.getStringOr(LOOT, "");
        // The stashed table is restored only into an empty container, so items already placed are
        // never mixed with fresh loot.
        if (!loot.isEmpty() && (be instanceof RandomizableContainerBlockEntity c) && c.isEmpty()) {
            c.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(loot)), data.getLongOr(SEED, 0L));
        }
        // The stash is dropped whether or not it was restored, so a later unseal cannot regenerate
        // loot.
        data.remove(LOOT);
        be.setChanged();
        var c1 = Vec3.atCenterOf(pos);
        level.playSound(null, pos, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1f, 0.7f);
        level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1f, 0.6f);
        level.sendParticles(ParticleTypes.ENCHANT, c1.x, c1.y + 0.4, c1.z, 30, 0.4, 0.4, 0.4, 0.6);
        level.sendParticles(ParticleTypes.SQUID_INK, c1.x, c1.y + 0.5, c1.z, 8, 0.3, 0.3, 0.3, 0.02);
    }

    /** Non-creative players cannot break a sealed barrel. */
    static void onBreak(BreakBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || event.getPlayer().isCreative()) return;
        if (sealed(level, event.getPos())) event.setCanceled(true);
    }

    /** Mobs cannot destroy a sealed barrel. */
    static void onEntityBreak(LivingDestroyBlockEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        if (sealed(level, event.getPos())) event.setCanceled(true);
    }

    static final Identifier NO_MINING = JJK.id("finger_seal");
    static final String KEPT = "jjk_kept_reports";

    /**
     * Starting to mine a sealed barrel zeroes the player's block break speed until they look away,
     * the barrel is unsealed, or the time runs out.
     */
    static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer sp) || sp.isCreative()) return;
        var pos = event.getPos();
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START || !sealed(level, pos)) return;
        var hp = sp.getAttribute(Attributes.BLOCK_BREAK_SPEED);
        // The existing-modifier check keeps repeated clicks from stacking modifiers or starting a
        // second repeat task.
        if ((hp == null) || hp.hasModifier(NO_MINING)) return;
        // ADD_MULTIPLIED_TOTAL with -1 multiplies the final speed by zero.
        hp.addTransientModifier(new AttributeModifier(NO_MINING, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 0.6f, 0.5f);
        // Lasts at most 60s, or until the player looks somewhere else
        Scheduler.repeat(60 * 20, t -> {
            var hit = Aim.block(sp, 6);
            boolean still = sp.isAlive() && !sp.isRemoved() && sp.level() == level
                    && (hit.getType() == HitResult.Type.BLOCK) && hit.getBlockPos().equals(pos) && sealed(level, pos);
            // The task also ends on its last tick, 60 * 20 - 1, so the modifier is always removed
            // before the repeat expires.
            if (still && (t < (60 * 20) - 1)) return true;
            hp.removeModifier(NO_MINING);
            return false;
        });
    }

    /** A filled map that is bound to a shrine. */
    public static boolean bound(ItemStack stack) {
        return stack.is(Items.FILLED_MAP) && (keyOf(stack) != null);
    }

    /** Bound maps cannot be thrown away outside creative; they go back into the inventory. */
    static void onToss(ItemTossEvent event) {
        var stack = event.getEntity().getItem();
        if (!bound(stack) || event.getPlayer().isCreative()) return;
        event.setCanceled(true);
        // Cancelling the toss alone would lose the stack, so it is put back; the fallback drops it
        // near the player if the inventory is full.
        if (!event.getPlayer().getInventory().add(stack)) {
            event.getPlayer().getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        }
        // Resends the whole inventory so the client does not keep showing the map as tossed.
        if (event.getPlayer() instanceof ServerPlayer sp) sp.inventoryMenu.broadcastFullState();
    }

    /** Bound maps are not dropped on death; they are kept in the player's persisted data. */
    static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        var ops = sp.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        ListTag kept = null;
        var it = event.getDrops().iterator();
        while (it.hasNext()) {
            var st = it.next().getItem();
            if (!bound(st)) continue;
            // Stacks that fail to encode are left among the drops rather than lost.
            var tag = ItemStack.CODEC.encodeStart(ops, st).result().orElse(null);
            if (tag == null) continue;
            if (kept == null) kept = new ListTag();
            kept.add(tag);
            it.remove();
        }
        if (kept != null) {
            var root = sp.getPersistentData();
            var persisted = root.getCompoundOrEmpty("PlayerPersisted");
            // Overwrites any earlier kept list, so maps still stored from a previous death not yet
            // respawned are replaced.
            persisted.put(KEPT, kept);
            // The compound is put back because getCompoundOrEmpty may return a detached empty tag
            // when the key was missing.
            root.put("PlayerPersisted", persisted);
            JJK.devLog("[FingerSeal] {} died: {} report(s) kept", sp.getName().getString(), kept.size());
        }
    }

    /** Gives the maps kept on death back to the player after respawning. */
    static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        var persisted = sp.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
        if (!persisted.contains(KEPT)) return;
        var ops = sp.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        for (var t : persisted.getListOrEmpty(KEPT)) {
            ItemStack.CODEC.parse(ops, t).result().ifPresent(st -> {
                if (!sp.getInventory().add(st)) sp.getInventory().placeItemBackInInventory(st, Prediction.SERVER_ONLY);
            });
        }
        // Cleared after giving the maps back so a later respawn does not hand them out again.
        persisted.remove(KEPT);
    }

    /** Explosions leave sealed barrels intact. */
    static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Removing positions from the affected list keeps the blast from destroying them or
        // dropping their contents.
        event.getAffectedBlocks().removeIf(p -> sealed(level, p));
    }

    private FingerSeal() {}
}
