package com.melberel.jjk.technique.cursemanipulation.client;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Vertical flight controls for ridden mounts: flying curses ({@link CursedSpirit}) and
 * shikigami that {@link Shikigami#isCarrier() carry} the rider. While the player controls
 * such a mount, Space climbs and LShift dives; holding both or neither leaves the vertical
 * motion alone.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class MountControl {

    /** Climb / dive speed, added each tick while a vertical key is held (vanilla jump ≈ 0.42). */
    private static final double CLIMB = 0.05;
    /**
     * The dive speed is faster than the climb (0.06 against 0.05) each tick. Both add to the
     * current vertical speed, so holding a key builds speed until the mount's own drag balances
     * it.
     */
    private static final double DIVE = 0.06;

    private MountControl() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        // The body runs through Guard.accept under this label instead of being called directly.
        Guard.accept("MountControl.onClientTick", event, ev -> {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null)
            return;
        // Flying mounts the player rides: a spirit (gated on its kind flying) or a
        // carrier shikigami. Never a plain walker.
        LivingEntity mount;
        // Only the controlling passenger steers, so a second rider's keys are ignored. Spirits
        // need a flying kind, while carrier shikigami are not checked for that.
        if (p.getVehicle() instanceof CursedSpirit cs && cs.getControllingPassenger() == p && cs.kind().flying) {
            mount = cs;
        } else if (p.getVehicle() instanceof Shikigami sk && sk.isCarrier() && sk.getControllingPassenger() == p) {
            mount = sk;
        } else {
            return;
        }

        // These are the player's raw key states, so the bindings for jump and sneak decide which
        // keys count.
        boolean up = p.input.keyPresses.jump();
        boolean down = p.input.keyPresses.shift();
        if (up == down)
            return; // neither or both → no vertical input, leave it be
        Vec3 v = mount.getDeltaMovement();
        // Only Y is changed; horizontal motion stays under the mount's own control.
        mount.setDeltaMovement(v.x, v.y + (up ? CLIMB : -DIVE), v.z);
        });
    }
}
