package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariant;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariants;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Small touches of the Ten Shadows technique.
 *
 * <ul>
 * <li><b>Shadow Storage.</b> Items kept in the user's shadow. With an empty hand the most recent
 * item is drawn up; with something held, the held item goes under and the last stored one rises.</li>
 * <li><b>The Hounds.</b> At night, owned divine dogs under the open sky stop and howl.</li>
 * <li><b>Ambient shadow.</b> Standing still in the dark, ripples spread at the user's feet.</li>
 * </ul>
 *
 * The stored stacks live in the {@code extra} compound of the sorcerer data.
 */
public final class ShadowDetails {

    public static final int SLOTS = 1;

    private static final String KEY = "shadow_items";

    private ShadowDetails() {}

    // ---------------------------------------------------------------------------------------
    // Tick
    // ---------------------------------------------------------------------------------------

    /**
     * Returns an interrupted rise to storage, lets the dogs howl at night, and pools the shadow at
     * the feet while the user stands still in the dark.
     */
    static void tick(LivingEntity user, SorcererData d) {
        if (!(user instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level)) {
            return;
        }
        // A rising marker with no rise in flight (e.g. after a relog): put the item back into storage
        if (sp.tickCount % 20 == 9 && d.extra().contains(RISING)
                && !RISING_NOW.contains(sp.getUUID())) {
            unrise(level, d);
        }
        // the hounds answer the dark
        if (sp.tickCount % 100 == 23 && level.isDarkOutside()) {
            howl(level, sp);
        }
        // standing still in low light: the shadow pools at the feet
        if (sp.tickCount % 24 == 5 && Feel.stillTicks(sp) > 40
                && level.getMaxLocalRawBrightness(sp.blockPosition()) < 8) {
            // When standing still, the ripple radius grows from 1.1 and caps at 2.3 once
            // stillTicks reaches 240.
            Vec3 feet = sp.position().add(0, 0.06, 0);
            Fx.one(level, ShadowFx.ripple(1.1 + Math.min(1.2, Feel.stillTicks(sp) / 200.0), 22),
                    feet, Vec3.ZERO);
            // This passes only when tickCount mod 72 is 5. Since 72 is a multiple of 24, it
            // happens every third ripple.
            if (sp.tickCount % 72 == 5) {
                Fx.one(level, ShadowFx.rimRipple(0.9, 18, 4864168), feet.add(0, 0.01, 0), Vec3.ZERO);
            }
        }
    }

    private static void howl(ServerLevel level, ServerPlayer sp) {
        List<Shikigami> dogs = TenShadowsTechnique.owned(sp, ShikigamiKind.DIVINE_DOG_WHITE,
                ShikigamiKind.DIVINE_DOG_BLACK, ShikigamiKind.DIVINE_DOG_TOTALITY);
        if (dogs.isEmpty()) {
            return;
        }
        boolean full = level.getMoonBrightness(sp.blockPosition()) >= 0.99f;
        // A full moon gives a 1 in 2 chance of a howl on each 100-tick check; any other night
        // gives 1 in 6.
        if (level.getRandom().nextInt(full ? 2 : 6) != 0) {
            return;
        }
        WolfSoundVariant set = SoundEvents.WOLF_SOUNDS.get(WolfSoundVariants.SoundSet.CLASSIC);
        int i = 0;
        for (Shikigami dog : dogs) {
            if (dog.getTarget() != null || !level.canSeeSky(dog.blockPosition().above())) {
                continue; // busy fighting, or under a roof
            }
            // The index counts only dogs that will actually howl, so skipped dogs leave no gap in
            // the stagger.
            final int step = i++;
            // the dogs start one after another, 7 ticks apart
            Scheduler.repeat(40 + step * 7, t -> {
                if (!dog.isAlive()) {
                    return false;
                }
                // stand still and look up at the sky
                dog.getNavigation().stop();
                // Looking 6 blocks above eye height along its current heading tilts the head up
                // without turning it.
                dog.getLookControl().setLookAt(dog.getX() + dog.getLookAngle().x, dog.getEyeY() + 6,
                        dog.getZ() + dog.getLookAngle().z);
                if (t == step * 7) {
                    float pitch = dog.kind() == ShikigamiKind.DIVINE_DOG_TOTALITY ? 0.55f : 0.7f;
                    // a whine, then a softer echo a moment later; the Totality pitches lower
                    if (set != null) {
                        Fx.sound(level, dog.getEyePosition(), set.adultSounds().whineSound().value(), 1.4f, pitch);
                        Scheduler.later(9, () -> Fx.sound(level, dog.getEyePosition(),
                                set.adultSounds().whineSound().value(), 1.2f, pitch - 0.08f));
                    }
                    dog.playSpecial();
                }
                return true;
            });
        }
    }

    // ---------------------------------------------------------------------------------------
    // Storing — the NBT half
    // ---------------------------------------------------------------------------------------

    /** What is stored, in the order it was put in. */
    static List<ItemStack> stored(ServerLevel level, SorcererData d) {
        ListTag list = d.extra().getListOrEmpty(KEY);
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        List<ItemStack> out = new ArrayList<>();
        for (Tag t : list) {
            // Entries that fail to parse are skipped, so the list can be shorter than the stored
            // tag.
            ItemStack.CODEC.parse(ops, t).result().ifPresent(out::add);
        }
        return out;
    }

    static void save(ServerLevel level, SorcererData d, List<ItemStack> items) {
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        ListTag list = new ListTag();
        // Empty stacks are skipped, and so are stacks that fail to encode. Those are lost, not
        // kept.
        for (ItemStack s : items) {
            if (!s.isEmpty()) {
                ItemStack.CODEC.encodeStart(ops, s).result().ifPresent(list::add);
            }
        }
        d.extra().put(KEY, list);
        d.markExtraChanged();
    }

    /**
     * Drops everything the shadow kept at the user's position and empties the storage, with a
     * shadow pool effect.
     */
    static void spill(LivingEntity user, SorcererData d) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        List<ItemStack> items = stored(level, d);
        if (items.isEmpty()) {
            return;
        }
        for (ItemStack s : items) {
            user.spawnAtLocation(level, s);
        }
        // Storage is cleared only after every stack has been dropped.
        save(level, d, new ArrayList<>());
        ShadowFx.pool(level, user.position(), 1.2, 30, true);
    }

    // ---------------------------------------------------------------------------------------
    // Storing — the action
    // ---------------------------------------------------------------------------------------

    /**
     * Draws up the shadow's last stored item and puts the held item under. With nothing held, it is
     * a plain draw; with something held and nothing stored, a plain store.
     *
     * @return {@code "none"}, {@code "busy"}, {@code "empty"}, {@code "stored"}, {@code "swapped"}
     *         or {@code "drew"}
     */
    public static String storage(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) {
            return "none";
        }
        if (RISING_NOW.contains(p.getUUID())) {
            return "busy"; // the last one is still coming up out of the shadow
        }
        SorcererData d = p.getData(ModAttachments.SORCERER);
        if (d.extra().contains(RISING)) {
            unrise(level, d); // an earlier rise never finished: its item goes back into storage first
        }
        List<ItemStack> items = stored(level, d);
        ItemStack held = p.getMainHandItem();
        Vec3 look = p.getLookAngle().multiply(1, 0, 1);
        // The look vector is flattened onto the ground plane. Looking straight up or down leaves
        // it near zero, and normalizing would fail, so the spot stays under the player; otherwise
        // it sits 0.55 blocks ahead.
        Vec3 at = p.position().add(look.lengthSqr() < 1e-4 ? Vec3.ZERO : look.normalize().scale(0.55)).add(0, 0.02, 0);
        // This snaps to the floor of the block the player stands in, plus 0.02. The 0.01 nudge
        // keeps a Y like 63.9999 from dropping to the block below.
        Vec3 floor = new Vec3(at.x, Math.floor(p.getY() + 0.01) + 0.02, at.z);

        // nothing held and nothing stored: a small ripple and a refusal sound
        if (held.isEmpty() && items.isEmpty()) {
            Fx.one(level, ShadowFx.ripple(0.7, 12), floor, Vec3.ZERO);
            Fx.sound(level, floor, SoundEvents.BUNDLE_INSERT_FAIL, 0.6f, 0.8f);
            return "empty";
        }

        ShadowFx.pool(level, floor, 0.75, 34, false); // the shadow opens here, either way
        // Take the last stored item out first, so the held one is not drawn straight back up
        ItemStack out = ItemStack.EMPTY;
        if (!items.isEmpty()) {
            out = items.removeLast();
        }
        String did;
        if (!held.isEmpty()) {
            // Both this and the sink animation get copies, because the hand slot is cleared on the
            // next line.
            items.add(held.copy());
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            sink(level, p, held.copy(), floor);
            did = out.isEmpty() ? "stored" : "swapped";
        } else {
            did = "drew";
        }
        // Storage is saved before the rise starts. The drawn stack is then only in the RISING
        // marker, and never in both places.
        save(level, d, items);
        if (!out.isEmpty()) {
            // A swap waits 6 ticks so the held item can start sinking first; a plain draw rises at
            // once.
            rise(level, p, d, out, floor, held.isEmpty() ? 0 : 6);
        }
        p.inventoryMenu.broadcastChanges();
        JJK.devLog("[ShadowStorage] {}: {} (stored now {})", p.getName().getString(), did, items.size());
        return did;
    }


    /** How many items the shadow is holding. */
    public static int storedCount(ServerPlayer p) {
        return p.level() instanceof ServerLevel level
                ? stored(level, p.getData(ModAttachments.SORCERER)).size()
                : 0;
    }

    // ------------------------------------------------------------------------------ presentation

    private static void sink(ServerLevel level, ServerPlayer p, ItemStack stack, Vec3 floor) {
        Vec3 hand = Aim.hand(p, true);
        // A display entity carries the item from the hand down into the shadow
        Display.ItemDisplay d = itemDisplay(level, hand, stack);
        Sfx.play(level, floor, SINK, 0.9f);
        if (d == null) {
            return;
        }
        Scheduler.repeat(24, t -> {
            if (d.isRemoved()) {
                return false;
            }
            double u;
            Vec3 xz;
            double y;
            // Ticks 0 to 6 move the item from the hand to 0.28 above the floor. Height eases with
            // u², so u=1 at t=6 lands exactly on that point.
            if (t < 7) {
                u = (t + 1) / 7.0;
                xz = hand.lerp(floor, u);
                y = Mth.lerp(u * u, hand.y, floor.y + 0.28);
            } else {
                // sinking below the floor, faster as it goes
                u = (t - 6) / 17.0;
                xz = floor;
                y = floor.y + 0.28 - 0.95 * u * u;
                if (t % 4 == 0) {
                    Fx.one(level, ShadowFx.ripple(0.45 + 0.25 * u, 12), floor.add(0, 0.015, 0), Vec3.ZERO);
                }
                if (t == 8) {
                    ShadowFx.splash(level, floor, 0.25, 6, 0.12f);
                }
            }
            d.snapTo(xz.x, y, xz.z, d.getYRot() + 14, 0);
            if (t >= 23) {
                d.discard();
                ShadowFx.drips(level, floor, 0.2, 4); // last drips as it closes
                return false;
            }
            return true;
        });
    }

    /** The stored item rises out of the shadow and is handed to the player. */
    private static void rise(ServerLevel level, ServerPlayer p, SorcererData d, ItemStack stack, Vec3 floor, int delay) {
        // Persist the rising item until it reaches the player, so a log-out mid-rise doesn't lose it
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        ItemStack.CODEC.encodeStart(ops, stack).result().ifPresent(t -> {
            d.extra().put(RISING, t);
            d.markExtraChanged();
        });
        // While the UUID is in here, the once-a-second tick leaves the RISING marker alone; it is
        // removed when the rise finishes or the player goes away, so storage() stops answering
        // "busy".
        RISING_NOW.add(p.getUUID());
        Scheduler.later(delay, () -> {
            Display.ItemDisplay disp = p.isAlive() ? itemDisplay(level, floor.add(0, -0.7, 0), stack) : null;
            Sfx.play(level, floor, RISE, 0.9f);
            ShadowFx.splash(level, floor, 0.25, 8, 0.16f);
            Scheduler.repeat(16, t -> {
                boolean gone = !p.isAlive() || p.isRemoved() || p.level() != level;
                if (gone || t >= 15) {
                    if (disp != null) {
                        disp.discard();
                    }
                    RISING_NOW.remove(p.getUUID());
                    if (gone) {
                        // Only the in-memory flag is cleared here; the marker stays in extra, so
                        // the next tick that sees it with no rise in flight puts the stack back
                        // into storage.
                        return false; // the item stays in the persisted marker and goes back into storage on a later tick
                    }
                    // The marker is cleared before the stack is handed over, so the same item
                    // cannot be both in the hand and restored to storage later.
                    d.extra().remove(RISING);
                    d.markExtraChanged();
                    // The stack goes to the empty main hand; otherwise to the inventory; otherwise
                    // it is dropped at the player.
                    if (p.getMainHandItem().isEmpty()) {
                        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
                    } else if (!p.getInventory().add(stack)) { // hand occupied: inventory, else drop it
                        p.spawnAtLocation(level, stack);
                    }
                    p.inventoryMenu.broadcastChanges();
                    return false;
                }
                if (disp != null && !disp.isRemoved()) {
                    Vec3 hand = Aim.hand(p, true);
                    // Over 16 ticks, u runs from 1/16 to 1. It rises from 0.7 below the floor to
                    // 0.5 above it by u=0.5, then moves toward the hand. It is handed over at
                    // t=15.
                    double u = (t + 1) / 16.0;
                    Vec3 at = u < 0.5
                            // rise straight up out of the floor
                            ? floor.add(0, -0.7 + 1.2 * (u / 0.5), 0)
                            // then move into the hand
                            : floor.add(0, 0.5, 0).lerp(hand, (u - 0.5) / 0.5);
                    disp.snapTo(at.x, at.y, at.z, disp.getYRot() - 16, 0);
                    if (t % 3 == 0 && u < 0.6) { // it comes up dripping
                        ShadowFx.drips(level, floor, 0.12, 2);
                    }
                }
                return true;
            });
        });
    }

    /** A marker in the persisted extra data: a drawn stack not yet handed to the player. */
    private static final String RISING = "shadow_rising";

    /** Players whose rise is in flight, so the tick does not return their item to storage. */
    private static final Set<UUID> RISING_NOW = new HashSet<>();

    private static void unrise(ServerLevel level, SorcererData d) {
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        Tag t = d.extra().get(RISING);
        // The marker is removed even when it fails to parse, so a stack that cannot be decoded is
        // not retried every second.
        d.extra().remove(RISING);
        if (t != null) {
            ItemStack.CODEC.parse(ops, t).result().ifPresent(s -> {
                List<ItemStack> items = stored(level, d);
                items.add(s);
                save(level, d, items);
            });
        }
        d.markExtraChanged();
    }

    // ------------------------------------------------------------------------ a display entity

    /** Builds an item display entity for one item of the stack, tagged and registered as ours. */
    @Nullable
    private static Display.ItemDisplay itemDisplay(ServerLevel level, Vec3 at, ItemStack stack) {
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        CompoundTag t = new CompoundTag();
        t.putString("id", "minecraft:item_display");
        // Only one item is shown, whatever the real count; the real stack is never given to the
        // display.
        ItemStack one = stack.copyWithCount(1);
        Tag item = ItemStack.CODEC.encodeStart(ops, one).result().orElse(null);
        if (item == null) {
            return null;
        }
        t.put("item", item);
        t.putString("item_display", "ground");
        t.putInt("teleport_duration", 2);
        t.putFloat("view_range", 1.5f);
        CompoundTag tr = new CompoundTag();
        tr.put("translation", floats(0f, 0f, 0f));
        tr.put("left_rotation", floats(0f, 0f, 0f, 1f));
        tr.put("scale", floats(0.9f, 0.9f, 0.9f));
        tr.put("right_rotation", floats(0f, 0f, 0f, 1f));
        t.put("transformation", tr);
        try {
            // The entity is built by loading a hand-made NBT compound, so the display fields are
            // set the same way a saved entity's would be.
            Entity e = EntityType.loadEntityRecursive(
                    TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), t),
                    level, EntitySpawnReason.LOAD, EntityProcessor.NOP);
            if (!(e instanceof Display.ItemDisplay d)) {
                return null;
            }
            d.addTag(DISPLAY_TAG);
            d.snapTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360, 0);
            // Registered before the spawn because the join watcher cancels any tagged display
            // missing from this set, and addFreshEntity fires the join event at once.
            LIVE.add(d); // before addFreshEntity, so the join watcher lets it in
            level.addFreshEntity(d);
            return d;
        } catch (RuntimeException ex) {
            JJK.LOGGER.warn("Shadow Storage: could not show the item", ex);
            return null;
        }
    }

    /** Tag every shadow display carries, so the join watcher knows which ones to check. */
    static final String DISPLAY_TAG = "jjk_shadow_item";

    /** Displays spawned by {@link #itemDisplay}; tagged displays not in here are cancelled on join. */
    private static final Set<Entity> LIVE =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Sounds of an item going into and coming out of the shadow. */
    static final Sfx.Cue SINK = Sfx.cue("shadow_store",
            Sfx.layer(SoundEvents.BUNDLE_INSERT, 0.9f, 0.6f),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.4f, 0.5f),
            Sfx.layer(SoundEvents.GENERIC_SPLASH, 0.15f, 0.6f, 1));
    static final Sfx.Cue RISE = Sfx.cue("shadow_retrieve",
            Sfx.layer(SoundEvents.BUNDLE_REMOVE_ONE, 0.9f, 0.6f),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.35f, 0.7f),
            Sfx.layer(SoundEvents.GENERIC_SPLASH, 0.12f, 0.8f));

    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) {
            l.add(FloatTag.valueOf(f));
        }
        return l;
    }

    /** Keeps leftover shadow displays (e.g. ones reloaded from a save) out of the world. */
    @EventBusSubscriber(modid = "jjk")
    public static final class Events {
        @SubscribeEvent
        public static void onJoin(EntityJoinLevelEvent event) {
            Entity e = event.getEntity();
            // Only server-side joins are checked. A tagged display that was not spawned in this
            // session, such as one reloaded from a save, is kept out of the world.
            if (!event.getLevel().isClientSide() && e instanceof Display
                    && e.entityTags().contains(DISPLAY_TAG) && !LIVE.contains(e)) {
                event.setCanceled(true); // a shadow display we did not just spawn
            }
        }

        private Events() {}
    }
}
