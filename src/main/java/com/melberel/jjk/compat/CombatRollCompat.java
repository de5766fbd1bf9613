package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.compat.cr.CrCommon;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.util.Guard;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Dodge-roll integration ("Combat Roll"), server side:
 *  - rolls are tracked so {@link #isRolling} can tell whether a player is mid-roll;
 *  - a roll started while charging a technique keeps the charge quiet for the roll;
 *  - Projection Sorcery and Heavenly Restriction sorcerers get a roll recharge bonus.
 * On the first failure the integration is disabled for the session.
 */
@EventBusSubscriber(modid = "jjk")
public final class CombatRollCompat {
    public static final String MODID = "combat_roll";

    /** Recharge bonus for Projection Sorcery and Heavenly Restriction sorcerers. */
    public static final double RECHARGE_BONUS = 0.15;

    /**
     * Lazy, cached once per session; broken is set by guard and never cleared.
     */
    private static Boolean loaded;
    private static boolean broken;

    public static boolean loaded() {
        if (loaded == null) {
            loaded = ModList.get() != null && ModList.get().isLoaded(MODID);
        }
        return loaded && !broken;
    }

    /** Initialises the Combat Roll adapter during common setup. */
    @SubscribeEvent
    public static void onSetup(FMLCommonSetupEvent event) {
        if (!loaded()) {
            return;
        }
        // Deferred to the setup work queue and wrapped in guard, so an init failure disables the
        // compat instead of failing setup.
        event.enqueueWork(() -> guard(CrCommon::init));
    }

    /** Roll started on the server. */
    public static void onRoll(ServerPlayer player, Vec3 velocity) {
        guard(() -> {
            int ticks = CrCommon.rollTicks();
            // Stores the game time at which the roll ends, e.g. started at 1000 with 12 roll ticks
            // gives 1012; a new roll overwrites the old end time.
            ROLLING.put(player, player.level().getGameTime() + ticks);
            if (!player.hasData(ModAttachments.SORCERER)) {
                return;
            }
            SorcererData d = player.getData(ModAttachments.SORCERER);
            // A charge in progress is kept quiet for the length of the roll
            if (!d.charging().isEmpty()) {
                // Quiet for two ticks beyond the roll, so the charge stays quiet until just after
                // the roll has ended.
                Casting.quietCharge(player, ticks + 2);
            }
        });
    }

    /** Game time at which each player's current roll ends. */
    private static final Map<Entity, Long> ROLLING =
            new WeakHashMap<>();

    /** True while the last roll started for this entity has not yet run its course. */
    public static boolean isRolling(Entity entity) {
        Long until = ROLLING.get(entity);
        // Strict less-than: at the stored tick itself the roll already counts as over.
        return until != null && entity.level().getGameTime() < until;
    }

    /** Once a second, grants or removes the recharge bonus for Projection Sorcery and Heavenly Restriction sorcerers. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Guard.accept("CombatRollCompat.onPlayerTick", event, CombatRollCompat::onPlayerTickBody);
    }

    private static void onPlayerTickBody(PlayerTickEvent.Post event) {
        // Runs only on ticks where tickCount is a multiple of 20, so the bonus is re-checked about
        // once a second; removal also waits for that tick.
        if (!loaded() || !(event.getEntity() instanceof ServerPlayer player) || (player.tickCount % 20) != 0) {
            return;
        }
        guard(() -> {
            boolean bonus = false;
            if (player.hasData(ModAttachments.SORCERER)) {
                SorcererData d = player.getData(ModAttachments.SORCERER);
                bonus = d.heavenly() || d.hasTechnique("projection_sorcery");
            }
            // Called with false as well, so losing the status removes a bonus granted earlier.
            CrCommon.setRechargeBonus(player, bonus, RECHARGE_BONUS);
        });
    }

    /** Adapter failures must never reach the caller; one strike disables the compat for the session. */
    private static void guard(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            broken = true;
            JJK.LOGGER.warn("Combat Roll compatibility disabled", t);
        }
    }

    private CombatRollCompat() {
    }
}
