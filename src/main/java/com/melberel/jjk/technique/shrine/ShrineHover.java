/*
 * Keeps a server-side hover flag per player as an entry in a static map: set adds or removes the
 * entry, the pre-tick handler zeroes downward motion before vanilla movement, and the post-tick
 * handler rechecks canHover, drains cursed energy, zeroes motion again and emits cues. Leaving the
 * air, losing eligibility or dying removes the entry, and logout discards it so the map does not
 * keep departed players.
 */
package com.melberel.jjk.technique.shrine;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Shrine hover, server-authoritative: while active, the player's downward motion is
 *  cancelled and cursed energy drains each tick. */
@EventBusSubscriber(modid = "jjk")
public final class ShrineHover {

    /**
     * Applied per tick as 3 / 20 = 0.15, which is the same minimum CE canHover demands.
     */
    public static final float DRAIN_PER_SECOND = 3f;
    public static final int HOLD_TICKS = 5; // 0.25s

    /**
     * lastCe starts as NaN so the first drained tick takes the current CE as is; spentThisSecond
     * only feeds the once-per-second log.
     */
    private static final class State {
        float lastCe = Float.NaN;
        int ticks;
        float spentThisSecond;
        double startY;
    }
    /**
     * A key's presence is the hover flag itself; hovering and both tick handlers read only this
     * map.
     */
    private static final java.util.Map<UUID, State> HOVERING = new java.util.HashMap<>();

    private ShrineHover() {}

    /**
     * Requiring the player not be on the ground means touching down ends the hover on the next
     * post tick.
     */
    public static boolean canHover(net.minecraft.world.entity.player.Player p, SorcererData d) {
        return d.awakened() && d.stun() <= 0 && d.hasTechnique("shrine")
            && !p.isSpectator() && !p.getAbilities().flying && !p.isFallFlying()
            && !p.isPassenger() && !p.isInLiquid() && !p.onClimbable() && !p.onGround()
            && (p.isCreative() || d.infiniteCe() || d.hasTechnique("six_eyes") || d.ce() >= 0.15f);
    }

    public static boolean hovering(net.minecraft.world.entity.player.Player p) {
        return HOVERING.containsKey(p.getUUID());
    }
    static void set(ServerPlayer sp, SorcererData d, boolean on) {
        if (!on) { stop(sp, "released"); return; }
        // A repeated start is ignored so the running State, with its tick count and startY, is not
        // reset.
        if (HOVERING.containsKey(sp.getUUID()) || !canHover(sp, d)) return;
        State s = new State(); s.startY = sp.getY(); HOVERING.put(sp.getUUID(), s);
        // Clears fall distance built up before hovering, so it cannot turn into damage later.
        sp.resetFallDistance();
        if (sp.level() instanceof ServerLevel level) ShrineDetails.stepFx(level, sp.position().add(0, 0.05, 0));
        JJK.devLog("[ShrineHover] {} starts hovering at y={} ce={}",
            sp.getName().getString(), String.format("%.2f", sp.getY()), String.format("%.1f", d.ce()));
    }

    private static void stop(ServerPlayer sp, String why) {
        // Calling stop for a player who is not hovering finds no entry and returns without
        // logging.
        State s = HOVERING.remove(sp.getUUID());
        if (s == null) return;
        JJK.devLog("[ShrineHover] {} stops ({}) after {} ticks at y={} (started y={})",
            sp.getName().getString(), why, s.ticks,
            String.format("%.2f", sp.getY()), String.format("%.2f", s.startY));
    }

    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        // Neutralise gravity before vanilla moves the player.
        com.melberel.jjk.util.Guard.accept("ShrineHover.onPlayerTickPre", event, ev -> onPlayerTickPreBody(ev));
    }

    private static void onPlayerTickPreBody(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !HOVERING.containsKey(sp.getUUID())) return;
        Vec3 v = sp.getDeltaMovement();
        // Only negative vertical speed is cleared, so jumps and upward pushes still lift the
        // player.
        if (v.y < 0) sp.setDeltaMovement(v.x, 0, v.z);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        com.melberel.jjk.util.Guard.accept("ShrineHover.onPlayerTick", event, ev -> onPlayerTickBody(ev));
    }

    private static void onPlayerTickBody(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || HOVERING.isEmpty()) return;
        State s = HOVERING.get(sp.getUUID());
        if (s == null) return;
        SorcererData d = sp.getData(ModAttachments.SORCERER);
        if (!sp.isAlive() || !canHover(sp, d)) { stop(sp, sp.onGround() ? "landed" : "can't hover"); return; }

        s.ticks++;
        if (!sp.isCreative() && !d.infiniteCe() && !d.hasTechnique("six_eyes")) {
            float ce = d.ce();
            // If CE rose since the last tick, the drain starts from the older value: lastCe 5.0
            // and ce 5.3 give 5.0 - 0.15 = 4.85.
            if (!Float.isNaN(s.lastCe) && ce > s.lastCe) ce = s.lastCe; // CE regained mid-hover doesn't count
            float drain = DRAIN_PER_SECOND / 20f;
            ce = Math.max(0, ce - drain);
            s.spentThisSecond += drain;
            d.setCe(ce);
            s.lastCe = ce;
        }

        Vec3 v = sp.getDeltaMovement();
        // Repeated after movement because gravity may have added downward speed during the tick.
        if (v.y < 0) sp.setDeltaMovement(v.x, 0, v.z);
        sp.resetFallDistance();
        // Resetting the connection's flying counter stops the server treating a long float as
        // illegal flight.
        sp.connection.resetFlyingTicks();

        if (sp.level() instanceof ServerLevel level && s.ticks % 8 == 0) {
            Vec3 feet = sp.position().add(0, 0.04, 0);
            com.melberel.jjk.fx.Fx.ring(level, com.melberel.jjk.fx.Fx.dust(0xD4182B, 0.6f),
                feet, new Vec3(0, 1, 0), 0.45, 6, 0.02f);
            com.melberel.jjk.fx.Fx.spawn(level, net.minecraft.core.particles.ParticleTypes.SMOKE, feet, 1, 0.2, 0);
        }

        // Twenty drained ticks give 20 × 0.15 = 3.0 in the log before the counter resets.
        if (s.ticks % 20 == 0) {
            JJK.devLog("[ShrineHover] {} hovering {}s: y={} (start {}), ce={} (-{} this second)",
                sp.getName().getString(), s.ticks / 20,
                String.format("%.2f", sp.getY()), String.format("%.2f", s.startY),
                String.format("%.1f", d.ce()), String.format("%.2f", s.spentThisSecond));
            s.spentThisSecond = 0f;
        }
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        HOVERING.remove(event.getEntity().getUUID());
    }
}
