package com.melberel.jjk.events;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilManager;
import com.melberel.jjk.veil.VeilSetup;
import com.melberel.jjk.world.Curses;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A veil drops some distance from the player with a few cursed spirits inside. Killing them all
 * succeeds and leaves a veil talisman; the veil going away first fails the event.
 */
public final class VeilDropEvent extends RunningEvent {

    private final Veil veil;

    private VeilDropEvent(ServerLevel level, ServerPlayer p, Vec3 at, Veil veil) {
        // The extra 40 ticks let the veil's own expiry be seen as a failure before the event times
        // out.
        super(EventKind.VEIL_DROP, level, p, at, veil.duration + 40);
        this.veil = veil;
    }

    @Nullable
    static RunningEvent start(ServerPlayer p) {
        ServerLevel level = p.level();
        // A player who already holds a veil gets no veil drop.
        if (VeilManager.holds(p)) return null;
        Vec3 at = spotAround(level, p, 36, 50, false);
        if (at == null || VeilManager.containing(level, at) != null
                || VeilManager.containing(level, p.position()) != null) return null;
        Veil v = VeilManager.drop(level, at, null);
        VeilDropEvent e = new VeilDropEvent(level, p, at, v);
        // 3-5 curses scattered 3-15 blocks around the centre; the first is grade 2.
        int n = 3 + level.getRandom().nextInt(3);
        for (int i = 0; i < n; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            double dist = 3 + level.getRandom().nextDouble() * 12;
            int x = (int) Math.floor(at.x + Math.cos(angle) * dist);
            int z = (int) Math.floor(at.z + Math.sin(angle) * dist);
            // Curse spots are not checked for loading, fluid or height; spawnCurse may return
            // null, and a failed spawn just means fewer curses.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            Grade g = i == 0 ? Grade.GRADE_2 : (level.getRandom().nextBoolean() ? Grade.GRADE_3 : Grade.GRADE_4);
            e.spawnCurse(Curses.pick(level.getRandom(), g), new Vec3(x + 0.5, y, z + 0.5), null);
        }
        cueFrom(p, at, VeilSetup.DROP, 2.2f);
        return e;
    }

    @Override
    protected void tick() {
        ServerPlayer p = player();
        boolean up = VeilManager.veils(level).contains(veil);
        // Success: every spawned curse is gone. Checked before the veil state, so clearing
        // them counts even if the veil has just come down.
        if (alive() == 0) {
            ItemEntity it = new ItemEntity(level, at.x, at.y + 0.5, at.z,
                    new ItemStack(ModItems.VEIL_TALISMAN.get()));
            it.setGlowingTag(true);
            level.addFreshEntity(it);
            // Let a still-standing veil run into its last 40 ticks.
            if (up) veil.age = Math.max(veil.age, veil.duration - 40);
            // The trigger fires only for a player standing inside the veil at the moment of
            // success.
            if (p != null && veil.contains(p.position())) JJKTrigger.fire(p, "veil");
            finish(true);
            return;
        }
        // The veil is gone while curses remain: the event fails.
        if (!up) {
            finish(false);
            return;
        }
        // Far players, beyond 30 blocks, get a periodic ink plume above the veil as a locator.
        if (p != null && age % 40 == 0 && p.distanceToSqr(at) > 30 * 30) {
            flare(p, ParticleTypes.SQUID_INK, at.add(0, veil.radius * 0.8, 0), 20, veil.radius * 0.4, 2.0, 0.02);
        }
        // Idle curses target the player while the player is inside the veil.
        if (age % 40 == 0) {
            for (Entity e : spawned) {
                if (e instanceof CursedSpirit cs
                        && cs.isAlive() && p != null && veil.contains(p.position()) && cs.getTarget() == null) {
                    cs.setTarget(p);
                }
            }
        }
    }
}
