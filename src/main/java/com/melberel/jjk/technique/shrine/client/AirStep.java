package com.melberel.jjk.technique.shrine.client;

import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.shrine.AirJumpPayload;
import com.melberel.jjk.technique.shrine.ShrineHover;
import com.melberel.jjk.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client side of the midair jump moves: a Shrine user's jump pressed in midair is answered with
 * an air step (a fresh rise plus a shove along the look), holding the jump key in the air hovers,
 * and a jump double-tap asks the server to open flight for other techniques. Each move is sent
 * to the server as an {@link AirJumpPayload}: 0 air step, 1 hover start, 2 hover end, 3 flight.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class AirStep {
    private AirStep() {
    }

    /** Vertical speed given by an air step. */
    public static final double STEP_UP = 0.5;
    /**
     * Static client state: it covers the single local player and persists across ticks.
     */
    private static boolean wasDown;
    private static int airTicks;
    private static int cooldown;
    /** Ticks since the last jump tap - arms the second tap of the fly double-tap. */
    private static int sinceTap = 99;
    /** Whether the current jump press started in the air, and how long it has been held. */
    private static boolean airPress;
    private static int holdTicks;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Guard.accept("AirStep.onClientTick", event, ev -> onClientTickBody(ev));
    }

    private static void onClientTickBody(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Without a player or level, key and press state reset, so a stale hold never carries into
        // the next world.
        if (p == null || mc.level == null) {
            wasDown = false;
            hovering = false;
            airPress = false;
            return;
        }
        boolean down = mc.options.keyJump.isDown();
        // Rising edge: true only on the tick the jump key goes down.
        boolean pressed = down && !wasDown;
        wasDown = down;
        // Air ticks only count ticks truly airborne - not in liquid, climbing or riding.
        boolean airborne = !p.onGround() && !p.isInLiquid() && !p.onClimbable() && !p.isPassenger();
        airTicks = airborne ? airTicks + 1 : 0;
        if (cooldown > 0) cooldown--;
        // sinceTap stops at 99, which acts as the "no recent tap" value and keeps the counter from
        // growing.
        if (sinceTap < 99) sinceTap++;
        // Fly double-tap: a second tap within DOUBLE_TAP ticks tries flight and resets the timer,
        // so a third tap starts a new pair instead of completing another one.
        if (pressed && mc.gui.screen() == null) {
            // Example: taps 7 ticks apart count as a double-tap, taps 8 apart do not.
            boolean second = sinceTap <= DOUBLE_TAP;
            sinceTap = second ? 99 : 0;
            if (second) tryFly(p);
        }
        // A press counts as an air press only if the body has been airborne for 2 ticks;
        // holdTicks counts how long such a press is held.
        if (pressed) { airPress = airTicks >= 2; holdTicks = 0; }
        if (!down) airPress = false;
        else if (airPress) holdTicks++;
        // Hover runs before the air step. A press held from the air can therefore start a hover
        // later, while the press itself still gives the step this tick.
        hover(p, down);
        if (pressed && mc.gui.screen() == null) tryAirJump(p);
    }

    /** Whether the client is holding a hover; the server is told when it starts and ends. */
    private static boolean hovering;

    private static void hover(LocalPlayer p, boolean down) {
        var d = p.getData(ModAttachments.SORCERER);
        if (hovering) {
            if (down && ShrineHover.canHover(p, d)) {
                // Sustain: zero the vertical speed and keep fall distance clear.
                Vec3 v = p.getDeltaMovement();
                p.setDeltaMovement(v.x, 0, v.z);
                p.resetFallDistance();
                return;
            }
            hovering = false;                                  // released or no longer allowed: gravity takes over
            ClientPacketDistributor.sendToServer(new AirJumpPayload(2), new CustomPacketPayload[0]);
            return;
        }
        // Start: an air press held for 5 ticks once the body is no longer rising.
        if (airPress && holdTicks >= 5
            && p.getDeltaMovement().y <= 0.02 && ShrineHover.canHover(p, d)) {
            hovering = true;
            Vec3 v = p.getDeltaMovement();
            p.setDeltaMovement(v.x, 0, v.z);
            p.resetFallDistance();
            ClientPacketDistributor.sendToServer(new AirJumpPayload(1), new CustomPacketPayload[0]);
        }
    }

    public static boolean hovering() {
        return hovering;
    }

    /** Client prediction of the air step; the server re-checks. False if nothing happened. */
    public static boolean tryAirJump(LocalPlayer p) {
        // These checks mirror the server. They only decide whether to predict locally and send the
        // request.
        if (airTicks < 2 || cooldown > 0 || p.isPassenger() || p.getAbilities().flying
            || p.isFallFlying() || p.isSpectator()) return false;
        var d = p.getData(ModAttachments.SORCERER);
        if (!d.awakened() || d.stun() > 0) return false;
        if (!d.hasTechnique("shrine")) return false;     // the air step belongs to Shrine users
        // Creative players, infinite-energy users and six_eyes holders skip the check. Everyone
        // else needs at least 6 cursed energy.
        if (!p.isCreative() && !d.infiniteCe() && !d.hasTechnique("six_eyes") && d.ce() < 6.0f) return false;
        // Keep most horizontal speed, set a fixed rise and shove along the look when moving forward.
        Vec3 v = p.getDeltaMovement();
        Vec3 look = p.getLookAngle();
        Vec3 f = new Vec3(look.x, 0, look.z);
        double push = p.input.hasForwardImpulse() ? (p.isSprinting() ? 0.42 : 0.26) : 0;
        // A look straight up or down has no horizontal part, so there is no shove. Otherwise the
        // shove is 0.42 sprinting, 0.26 walking forward, or 0.
        f = f.lengthSqr() < 1.0e-4 ? Vec3.ZERO : f.normalize().scale(push);
        // Example: horizontal speed 0.3 sprinting forward becomes 0.27 + 0.42 = 0.69 along the
        // look, with a fixed rise of 0.5.
        p.setDeltaMovement(v.x * 0.9 + f.x, STEP_UP, v.z * 0.9 + f.z);
        p.resetFallDistance();
        // The 4-tick cooldown spaces out air steps. tryFly shares the same counter.
        cooldown = 4;
        ClientPacketDistributor.sendToServer(new AirJumpPayload(0), new CustomPacketPayload[0]);
        return true;
    }

    /** Max ticks between two jump taps for the fly double-tap. */
    public static final int DOUBLE_TAP = 7;

    /** Double-tap: ask the server to open flight. False when nothing happened. Server re-checks everything. */
    public static boolean tryFly(LocalPlayer p) {
        // Players who may already fly are skipped, so no flight request is sent for them.
        if (cooldown > 0 || p.isPassenger() || p.getAbilities().mayfly
            || p.isFallFlying() || p.isSpectator() || p.isInLiquid()) return false;
        var d = p.getData(ModAttachments.SORCERER);
        if (!d.awakened() || d.stun() > 0) return false;
        if (d.hasTechnique("shrine")) return false;   // Shrine users get the air step instead
        if (!d.hasTechnique("curse_manipulation")
            && !d.hasTechnique("ten_shadows") && !CursedFlight.skyOnly(p, d))
            return false;
        // The 20-tick cooldown blocks both another flight request and air steps for a second.
        cooldown = 20;
        ClientPacketDistributor.sendToServer(new AirJumpPayload(3), new CustomPacketPayload[0]);
        return true;
    }
}
