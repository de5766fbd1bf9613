package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.compat.bc.BcCommon;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Server side of the Better Combat integration: Heavenly Restriction sorcerers who are dual
 * wielding get a flat multiplier on their direct melee damage. On the first failure the
 * integration is disabled for the session.
 */
@EventBusSubscriber(modid = "jjk")
public final class BetterCombatServer {
    /** Melee damage multiplier for a dual-wielding Heavenly Restriction sorcerer. */
    public static final float HR_DUAL_WIELD_BONUS = 1.1f;
    /**
     * Same lazy cache as the client class, kept separately so a failure on one side does not
     * disable the other.
     */
    private static Boolean loaded;
    private static boolean broken;

    public static boolean loaded() {
        if (loaded == null) {
            loaded = ModList.get() != null && ModList.get().isLoaded(BetterCombat.MODID);
        }
        return loaded && !broken;
    }

    /** Server-side melee damage scaling: Heavenly Restriction dual-wield bonus. */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Guard.accept("BetterCombatServer.onIncomingDamage", event, BetterCombatServer::onIncomingDamageBody);
    }

    private static void onIncomingDamageBody(LivingIncomingDamageEvent event) {
        // Only damage credited to a server player is considered; anything else leaves the amount
        // as it is.
        if (!loaded() || !(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Melee hits dealt directly by the player only
        if (!Aim.isMelee(event.getSource()) || (event.getSource().getDirectEntity() != player)) {
            return;
        }
        // hasData is tested first so that players without sorcerer data are skipped before getData
        // is called.
        if (!player.hasData(ModAttachments.SORCERER) || !player.getData(ModAttachments.SORCERER).heavenly()) {
            return;
        }
        try {
            if (BcCommon.dualWielding(player)) {
                // Multiplies whatever amount earlier listeners left, e.g. 10 becomes 11; it is
                // never added as a flat amount.
                event.setAmount(event.getAmount() * HR_DUAL_WIELD_BONUS);
            }
        } catch (Throwable t) {
            broken = true;
            JJK.LOGGER.warn("Better Combat dual-wield compatibility disabled", t);
        }
    }

    private BetterCombatServer() {
    }
}
