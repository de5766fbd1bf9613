/*
 * An item that holds a sealed occupant in its SEALED data component: either a player, stored only
 * by UUID, name and a fixed size, or a saved mob's full entity data. The static factories and
 * saveMob build that data, and holding the item for OPEN_TICKS plays rising effects before
 * finishUsingItem works out a landing spot and size and passes a copy of the contents to
 * PrisonSealEntity.release. openByLight does the same for a seal lying on the ground. bringOut
 * turns contents back into an entity: an online prisoner is released, an offline one gets a
 * pending spot in PrisonData, and a mob is loaded fresh. While carried or dropped, player seals
 * report their position to PrisonData every 20 ticks, except inside the Prison Realm dimension.
 */
package com.melberel.jjk.prison;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModItems;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SealedPrisonRealmItem extends Item {
    /**
     * Opening time in ticks. onUseTick measures progress against it, so with 30 ticks remaining,
     * used is 30 and k is 0.5.
     */
    public static final int OPEN_TICKS = 60;

    public SealedPrisonRealmItem(Properties props) { super(props); }

    /**
     * A player seal holds only a reference: the UUID as the four-int array that playerId reads
     * back, the name, and a fixed 0.6 by 1.8 size used when sizing the release.
     */
    public static ItemStack ofPlayer(UUID id, String name) {
        CompoundTag t = new CompoundTag();
        t.putString("kind", "player");
        t.putIntArray("id", UUIDUtil.uuidToIntArray(id));
        t.putString("name", name);
        t.putFloat("w", 0.6f);
        t.putFloat("h", 1.8f);
        ItemStack s = new ItemStack(PrisonRegistry.SEALED_PRISON_REALM.get());
        s.set(ModItems.SEALED.get(), t);
        return s;
    }

    /**
     * The mob's data is nested under "entity", and its release size comes from jjk_w and jjk_h
     * inside that data, not from w or h. The name is flattened to a plain string, so a
     * translatable name is stored in whatever form getString gives here.
     */
    public static ItemStack ofMob(CompoundTag entity, Component name) {
        CompoundTag t = new CompoundTag();
        t.putString("kind", "mob");
        t.put("entity", entity);
        t.putString("name", name.getString());
        ItemStack s = new ItemStack(PrisonRegistry.SEALED_PRISON_REALM.get());
        s.set(ModItems.SEALED.get(), t);
        return s;
    }

    /** previous-generation prison seals (a raw entity, tagged by its id key). */
    public static ItemStack fromLegacy(CompoundTag rawEntity) {
        // The raw entity's id string becomes the shown name when present; otherwise a translatable
        // fallback is used.
        return ofMob(rawEntity, rawEntity.contains("id")
                ? Component.literal(rawEntity.getStringOr("id", ""))
                : Component.translatable("jjk.prison.something"));
    }

    /** Saves the victim for a box; the stun and prison no-AI flags are stripped from its data. */
    @Nullable
    public static CompoundTag saveMob(ServerLevel level, LivingEntity victim) {
        var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        // When save refuses the entity, no seal data exists and the caller gets null.
        if (!victim.save(out)) return null;
        CompoundTag tag = out.buildResult();
        // NoAI is overwritten with the prison's own jjk_prison_noai flag (false when absent), so
        // the live mob's NoAI value is replaced by that stored one.
        tag.putBoolean("NoAI", victim.getPersistentData().getBooleanOr("jjk_prison_noai", false));
        // Both markers are removed only from this saved copy's NeoForge data, and nothing happens
        // when that compound is missing.
        tag.getCompound("NeoForgeData").ifPresent(d -> {
            d.remove("jjk_stunned");
            d.remove("jjk_prison_noai");
        });
        // Cleared so a released mob does not land carrying fall distance gathered before it was
        // sealed.
        tag.putFloat("FallDistance", 0);
        // The hitbox size is kept for finishUsingItem and openByLight, which clamp it when sizing
        // the release.
        tag.putFloat("jjk_w", victim.getBbWidth());
        tag.putFloat("jjk_h", victim.getBbHeight());
        return tag;
    }

    @Nullable
    static UUID playerId(CompoundTag t) {
        // A UUID comes back only for kind "player" with an array of exactly four ints. Mob seals,
        // legacy seals and malformed arrays all give null.
        return "player".equals(t.getStringOr("kind", ""))
                ? t.getIntArray("id").filter(a -> a.length == 4).map(UUIDUtil::uuidFromIntArray).orElse(null) : null;
    }

    /** The nested data for mob seals, or the tag itself for legacy ones. */
    @Nullable
    static CompoundTag entityTag(CompoundTag t) {
        // A legacy seal is recognised as a tag with "id" and no "kind", and the whole tag is the
        // entity data. Player seals give null.
        if ("mob".equals(t.getStringOr("kind", ""))) return t.getCompound("entity").orElse(null);
        return t.contains("id") && !t.contains("kind") ? t : null;
    }

    /**
     * Falls back to "someone" when no name was stored, as with legacy seals.
     */
    public static String name(CompoundTag t) { return t.getStringOr("name", "someone"); }

    /** Brings whatever is inside back out at {@code at}; null when nothing comes out right now. */
    @Nullable
    static Entity bringOut(ServerLevel level, CompoundTag contents, Vec3 at, @Nullable UUID openerId) {
        UUID pid = playerId(contents);
        if (pid != null) {
            var data = PrisonData.get(level.getServer());
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(pid);
            if (p != null) {
                // An online player who is neither recorded as a prisoner nor in the prison
                // dimension is not moved.
                if (!data.isPrisoner(pid) && !PrisonRealm.inPrison(p)) return null; // not imprisoned: nothing to release
                PrisonRealm.releaseTo(p, level, at, openerId);
                return p;
            }
            // For an offline player who is still a prisoner, the current dimension and spot are
            // stored as pending. Null is returned either way because nothing appears now.
            if (data.isPrisoner(pid)) data.addPending(pid, new PrisonData.Spot(level.dimension(), at));
            return null;
        }
        CompoundTag tag = entityTag(contents);
        if (tag == null) return null;
        // Loading works on a copy, so the seal's stored data is left as it was.
        Entity e = EntityType.loadEntityRecursive(
                TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag.copy()),
                level, EntitySpawnReason.TRIGGERED, EntityProcessor.NOP);
        if (e == null) return null;
        // A fresh UUID gives each release its own identity even when the same data is loaded
        // again, as when a creative-mode opener keeps the stack.
        e.setUUID(UUID.randomUUID());
        // face the opener when they are around
        float yaw = openerId != null && level.getPlayerByUUID(openerId) instanceof Player o
                ? (float) (Mth.atan2(o.getX() - at.x, at.z - o.getZ()) * 57.2957763671875) + 180f : e.getYRot();
        e.snapTo(at.x, at.y, at.z, yaw, 0f);
        e.setDeltaMovement(Vec3.ZERO);
        if (e instanceof LivingEntity le) { le.setYHeadRot(yaw); le.setYBodyRot(yaw); }
        // Marked persistent so the released mob is kept rather than despawned.
        if (e instanceof Mob mob) mob.setPersistenceRequired();
        level.addFreshEntity(e);
        return e;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        CompoundTag t = stack.get(ModItems.SEALED.get());
        if (t == null) return InteractionResult.PASS;
        UUID pid = playerId(t);
        // Holding a seal with yourself inside cannot open it. It plays a hollow sound, adds a
        // 30-tick cooldown and fails.
        if (pid != null && pid.equals(player.getUUID())) {
            if (level instanceof ServerLevel sl) Sfx.play(sl, player.position(), PrisonSounds.HOLLOW, 0.8f);
            player.getCooldowns().addCooldown(stack, 30);
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand); // opening runs over the use duration
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return OPEN_TICKS;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return PrisonRegistry.OPEN_POSE;
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel sl)) return;
        // used counts up from 0. At used 30, k is 0.5, so the heartbeat plays at volume 0.85 and
        // pitch 1.0, and the squish at pitch 0.75.
        int used = OPEN_TICKS - remaining;
        // A point 0.6 ahead of the eyes and 0.3 lower, roughly at the hand.
        Vec3 hand = user.getEyePosition().add(user.getViewVector(1).scale(0.6)).subtract(0, 0.3, 0);
        if (used % 10 == 0) {
            float k = used / (float) OPEN_TICKS;
            Fx.sound(sl, hand, SoundEvents.WARDEN_HEARTBEAT, 0.6f + k * 0.5f, 0.7f + k * 0.6f);
            Fx.sound(sl, hand, SoundEvents.SLIME_SQUISH_SMALL, 0.6f, 0.5f + k * 0.5f);
        }
        if (used % 3 == 0) Fx.burst(sl, Fx.dust(0x9A1020, 0.7f), hand, 2, 0.04f);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        CompoundTag t = stack.get(ModItems.SEALED.get());
        // A missing seal or a user who is not a player leaves the stack unchanged.
        if (t == null || !(user instanceof Player player)) return stack;
        if (level instanceof ServerLevel sl) {
            Vec3 at = releaseSpot(sl, player);
            float w = t.getFloatOr("w", 0.6f), h = t.getFloatOr("h", 1.8f); // player seals keep their size here
            CompoundTag e = entityTag(t);
            // Mob and legacy seals use the saved hitbox, defaulting to 0.8 by 1.8. Player seals
            // keep w and h from ofPlayer.
            if (e != null) { w = e.getFloatOr("jjk_w", 0.8f); h = e.getFloatOr("jjk_h", 1.8f); }
            // The size is clamped, so a saved width of 6 becomes 4 and a height of 0.1 becomes
            // 0.3.
            PrisonSealEntity.release(sl, player, at, t.copy(), Mth.clamp(w, 0.3f, 4f), Mth.clamp(h, 0.3f, 6f));
        }
        // In creative mode the sealed stack is kept and an empty Prison Realm item is also given,
        // dropped at the player when the inventory is full.
        if (player.hasInfiniteMaterials()) {
            if (!player.getInventory().add(new ItemStack(ModItems.PRISON_REALM.get()))) {
                player.drop(new ItemStack(ModItems.PRISON_REALM.get()), false, Prediction.SERVER_ONLY);
            }
            return stack;
        }
        if (level instanceof ServerLevel sl) {
            Vec3 hand = player.getEyePosition().add(player.getViewVector(1).scale(0.6)).subtract(0, 0.3, 0);
            Fx.burst(sl, Fx.dust(0x6A6460, 1.0f), hand, 18, 0.12f);
            Fx.sound(sl, hand, SoundEvents.DECORATED_POT_SHATTER, 0.9f, 0.6f);
        }
        // Otherwise the seal shatters and is used up.
        return ItemStack.EMPTY;
    }

    /** Opens a dropped seal where it lies. @return true when it opened */
    public static boolean openByLight(ServerLevel level, ItemEntity box, LivingEntity by) {
        CompoundTag t = box.getItem().get(ModItems.SEALED.get());
        // An item entity that is already removed cannot be opened a second time.
        if (t == null || box.isRemoved()) return false;
        float w = t.getFloatOr("w", 0.6f), h = t.getFloatOr("h", 1.8f);
        CompoundTag e = entityTag(t);
        if (e != null) { w = e.getFloatOr("jjk_w", 0.8f); h = e.getFloatOr("jjk_h", 1.8f); }
        Vec3 at = box.position();
        PrisonSealEntity.release(level, by, at, t.copy(), Mth.clamp(w, 0.3f, 4f), Mth.clamp(h, 0.3f, 6f));
        Fx.burst(level, Fx.dust(0xFFF6C8, 1.2f), at.add(0, 0.3, 0), 24, 0.15f);
        Fx.sound(level, at, SoundEvents.DECORATED_POT_SHATTER, 0.9f, 0.6f);
        // Discarding uses up the dropped seal. The releaser passed on is the entity that triggered
        // the opening, not the box.
        box.discard();
        return true;
    }

    /** Where a released occupant lands: just ahead of the caster, on the ground, clear of walls. */
    static Vec3 releaseSpot(ServerLevel level, Player player) {
        // Only the horizontal look direction is used. Looking straight up or down leaves a
        // near-zero vector, so +z is used instead.
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 1.0e-4) look = new Vec3(0, 0, 1);
        Vec3 p = player.position().add(look.normalize().scale(2.2)).add(0, 1.5, 0);
        BlockHitResult hit = level.clip(new ClipContext(
                player.getEyePosition(), p, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // When a block lies between the eyes and the target point, the spot is pulled back 0.6
        // from the hit so it stays clear of the wall.
        if (hit.getType() == HitResult.Type.BLOCK) p = hit.getLocation().subtract(look.normalize().scale(0.6));
        BlockHitResult down = level.clip(new ClipContext(p, p.subtract(0, 6, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The search reaches 6 blocks down, and with no ground found it falls back to the player's
        // feet.
        Vec3 ground = down.getType() == HitResult.Type.BLOCK ? down.getLocation() : player.position();
        BlockPos b = BlockPos.containing(ground);
        // The spot is centred in its block column at the ground height, so ground (10.3, 64, -3.7)
        // becomes (10.5, 64, -3.5).
        return new Vec3(b.getX() + 0.5, ground.y, b.getZ() + 0.5);
    }

    /** Records where a seal holding a player is; other seals are not tracked. */
    static void noteWhere(ItemStack stack, ServerLevel level, Vec3 pos) {
        CompoundTag t = stack.get(ModItems.SEALED.get());
        UUID pid = t == null ? null : playerId(t);
        // positions inside the Prison Realm are not recorded
        if (level.dimension() == PrisonRealm.DIMENSION) return;
        if (pid != null) PrisonData.get(level.getServer()).noteBox(pid, new PrisonData.Spot(level.dimension(), pos));
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity holder, @Nullable EquipmentSlot slot) {
        // Checked once every 20 ticks of the holder's life.
        if (holder.tickCount % 20 == 0) noteWhere(stack, level, holder.position());
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // On the first ticks and every 100 ticks after, the dropped seal is made invulnerable and
        // given an unlimited lifetime. Returning false lets the normal item-entity update run.
        if (entity.tickCount <= 1 || entity.tickCount % 100 == 0) {
            entity.setPermanentlyInvulnerable(true);
            entity.setUnlimitedLifetime();
        }
        if (entity.tickCount % 20 == 0 && entity.level() instanceof ServerLevel sl) noteWhere(stack, sl, entity.position());
        return false;
    }

    @Override
    public boolean isFoil(ItemStack stack) { return false; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        CompoundTag t = stack.get(ModItems.SEALED.get());
        builder.accept(Component.translatable("item.jjk.sealed_prison_realm.desc").withStyle(ChatFormatting.DARK_PURPLE));
        // An empty seal shows only the description line.
        if (t == null) return;
        builder.accept(Component.translatable("item.jjk.sealed_prison_realm.holds", name(t)).withStyle(ChatFormatting.RED));
        builder.accept(Component.translatable("item.jjk.sealed_prison_realm.open").withStyle(ChatFormatting.GRAY));
    }

    /** The prisoner's UUID when this seal holds a player, else null. */
    @Nullable
    public static UUID prisoner(ItemStack stack) {
        CompoundTag t = stack.get(ModItems.SEALED.get());
        return t == null ? null : playerId(t);
    }

    static java.util.Optional<CompoundTag> contents(ItemStack stack) {
        // Empty when the stack carries no seal data.
        return java.util.Optional.ofNullable(stack.get(ModItems.SEALED.get()));
    }
}
