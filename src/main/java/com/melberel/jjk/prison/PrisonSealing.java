package com.melberel.jjk.prison;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.item.PrisonRealmItem;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.JJKTrigger;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Sealing by holding use on a target for a number of ticks. While a target is
 * associated, both sides run the hold tick; only the server plays effects and
 * seals. Associations are kept in separate server and client maps.
 */
@EventBusSubscriber(modid = "jjk")
public final class PrisonSealing {
    /** Targeting range. */
    public static final double RANGE = 4.0;

    /** Dev-only auto-test probe: logs each tick that drops the hold, and why. */
    private static final boolean DEBUG = Boolean.getBoolean("jjk.autotest");

    public static final int NORMAL_TICKS = 100; // 5 s
    public static final int SPECIAL_TICKS = 160; // 8 s: boss/special targets

    /** Per-player target association, kept separately per side. */
    private static final Map<UUID, Integer> SERVER = new HashMap<>();
    private static final Map<UUID, Integer> CLIENT = new HashMap<>();
    /**
     * Each side keeps its own map, so a client-side start or stop never touches the server's
     * association. Keys are player UUIDs and values are entity ids, so an entry only resolves
     * while that id exists in the same level.
     */
    private static Map<UUID, Integer> targets(Level level) {
        return level.isClientSide() ? CLIENT : SERVER;
    }

    /** Special targets: boss curses, the dragon, the wither, or anything with at least 150 max health. */
    public static boolean isSpecial(LivingEntity t) {
        return t instanceof CursedSpirit cs && cs.isBoss()
                || t instanceof EnderDragon || t instanceof WitherBoss
                || t.getMaxHealth() >= 150.0f;
    }

    public static int requiredTicks(LivingEntity t) {
        return isSpecial(t) ? SPECIAL_TICKS : NORMAL_TICKS;
    }

    @Nullable
    public static LivingEntity target(Player player) {
        Integer id = targets(player.level()).get(player.getUUID());
        // Returns null when nothing is associated, or when the stored id no longer resolves to a
        // living entity, for example after it was removed or unloaded.
        return id != null && player.level().getEntity(id) instanceof LivingEntity le ? le : null;
    }

    public static boolean isValidTarget(Player p, LivingEntity t) {
        return t != p && t.isAlive() && !t.isRemoved()
                && !(t instanceof ArmorStand) && !t.isSpectator()
                && !PrisonSealEntity.isHeld(t) && inReach(p, t);
    }

    /** Reach test: distance from the eye to the target's bounding box, within 4.5 blocks. */
    static boolean inReach(Player p, LivingEntity t) {
        AABB box = t.getBoundingBox();
        Vec3 eye = p.getEyePosition();
        // Per axis this is the gap from the eye to the box, zero when the eye lies within the
        // box's span on that axis. An eye 3 blocks out on x and 2 blocks out on y gives 9 + 4 =
        // 13, which is within 20.25.
        double dx = Math.max(Math.max(box.minX - eye.x, 0.0), eye.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - eye.y, 0.0), eye.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - eye.z, 0.0), eye.z - box.maxZ);
        return dx * dx + dy * dy + dz * dz <= 4.5 * 4.5;
    }

    /** Aim-lock test for the sustained hold: a forgiving check against a
     * generously inflated box along the crosshair ray. */
    static boolean lookingAt(Player p, LivingEntity t) {
        Vec3 eye = p.getEyePosition();
        // The box grows by 0.5 plus 15% of its width, so a 2-wide target grows by 0.8 on every
        // side. The ray reaches 7 blocks, beyond the 4.5 reach, so only aim is tested here.
        AABB box = t.getBoundingBox().inflate(0.5 + t.getBbWidth() * 0.15);
        // An eye inside the inflated box counts as looking at it, since a ray starting inside the
        // box may not register a clip.
        if (box.contains(eye))
            return true;
        return box.clip(eye, eye.add(p.getViewVector(1).scale(7))).isPresent();
    }

    /** Crosshair target: nearest valid living entity ahead within the aim probe. */
    @Nullable
    public static LivingEntity pickTarget(Player p) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getViewVector(1).scale(4.5));
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity le : p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(6))) {
            if (!isValidTarget(p, le)) continue;
            // A 0.3 pad makes picking a little easier than the exact box, but it is tighter than
            // the pad used by lookingAt, so an aim that passes here stays locked during the hold.
            Optional<Vec3> hit = le.getBoundingBox().inflate(0.3).clip(eye, end);
            if (hit.isEmpty()) continue;
            double d = hit.get().distanceToSqr(eye);
            if (d < bestD) { bestD = d; best = le; }
        }
        return best;
    }

    /** Associates the target and starts using the item. */
    public static void start(Player p, InteractionHand hand, LivingEntity t) {
        // The target is stored before use starts, so the first hold tick already finds it.
        targets(p.level()).put(p.getUUID(), t.getId());
        p.startUsingItem(hand);
        if (p.level() instanceof ServerLevel sl) {
            Fx.sound(sl, t.position().add(0, t.getBbHeight() * 0.5, 0),
                    SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.35f, 1.6f);
            Fx.sound(sl, p.getEyePosition(), SoundEvents.SLIME_SQUISH, 0.8f, 0.6f);
        }
    }

    public static void stop(LivingEntity user) {
        targets(user.level()).remove(user.getUUID());
    }

    /** Hold tick on both sides: re-validate, telegraph, and once the hold is
     * complete consume the item and seal. Any loss of the target - out of reach,
     * out of view, target gone - stops the hold with a small "slip" cue (no lost
     * item, no cooldown). */
    public static void tick(Level level, LivingEntity user, ItemStack stack, int used) {
        if (!(user instanceof Player p)) return; // mobs: no sealing
        LivingEntity t = target(p);
        // Any failed check ends the hold on whichever side notices first. Each side tests against
        // its own map and positions.
        if (t == null || !t.isAlive() || t.isRemoved() || !inReach(p, t)
                || !lookingAt(p, t) || PrisonSealEntity.isHeld(t)) {
            if (DEBUG) com.melberel.jjk.JJK.LOGGER.info(
                    "[AutoTest] prison hold lost on {} at {}: target={} reach={} look={}",
                    level.isClientSide() ? "client" : "server", used, t,
                    t != null && inReach(p, t), t != null && lookingAt(p, t));
            if (level instanceof ServerLevel sl) {
                Fx.sound(sl, p.getEyePosition(), SoundEvents.SLIME_SQUISH_SMALL,
                        0.8f, 0.5f);
                Fx.sound(sl, p.getEyePosition(), SoundEvents.SHULKER_CLOSE, 0.5f, 1.4f);
            }
            stop(p);
            p.stopUsingItem();
            return;
        }
        int need = requiredTicks(t);
        // The progress is clamped so the sounds stop growing once the required ticks are reached.
        float k = Math.min(1.0f, used / (float) need); // hold progress, 0..1
        // The client only validates. Effects, item consumption and sealing happen on the server.
        if (!(level instanceof ServerLevel sl)) return;

        Vec3 hand = p.getEyePosition().add(p.getViewVector(1).scale(0.7)).subtract(0, 0.35, 0);
        Vec3 mid = t.position().add(0, t.getBbHeight() * 0.55, 0);
        // The pitch rises from 0.55 to 1.85 as the hold fills.
        if (used % 4 == 0)
            Fx.sound(sl, hand, SoundEvents.BEACON_AMBIENT, 0.55f + k * 0.6f, 0.55f + k * 1.3f);
        // a pulse at every fifth of the hold
        if (used > 0 && used % Math.max(1, need / 5) == 0) {
            Fx.sound(sl, hand, SoundEvents.SLIME_SQUISH_SMALL, 0.9f, 0.6f + k * 0.8f);
            Fx.sound(sl, mid, SoundEvents.WARDEN_HEARTBEAT, 0.5f + k * 0.6f, 0.8f + k * 0.5f);
        }
        if (used % 3 == 0) // a dark red line from hand to target
            Fx.line(sl, Fx.dust(0x9A1020, 0.55f + k * 0.5f), hand, mid, 1, 0);
        // The association is cleared and use is stopped before sealing, so a later tick cannot
        // seal the same target a second time.
        if (used >= need) {
            stop(p);
            p.stopUsingItem();
            stack.consume(1, p);
            PrisonSealEntity.seal(sl, p, t, false);
            JJKTrigger.fire(p, "prison_seal");
        }
    }

    /**
     * An unsealed Prison Realm item cancels its interaction with any living
     * entity (multipart entities resolve to their parent). Only a valid target
     * starts the hold.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onInteract(PlayerInteractEvent.EntityInteract e) {
        ItemStack stack = e.getItemStack();
        // A sealed item falls through to normal interaction handling.
        if (!(stack.getItem() instanceof PrisonRealmItem)
                || stack.has(ModItems.SEALED.get())) return;
        Entity target = e.getTarget();
        if (target instanceof net.neoforged.neoforge.entity.PartEntity<?> part)
            target = part.getParent(); // e.g. ender dragon part -> the dragon
        if (!(target instanceof LivingEntity t)) return;
        Player p = e.getEntity();
        // The event is cancelled even when no hold starts, so a click on an invalid target does
        // nothing else with this item.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.CONSUME);
        // A hold already in progress or an active cooldown blocks a restart. The target is only
        // associated once it passes validation.
        if (!p.isUsingItem() && !p.getCooldowns().isOnCooldown(stack)
                && isValidTarget(p, t))
            start(p, e.getHand(), t);
    }

    private PrisonSealing() {}
}
