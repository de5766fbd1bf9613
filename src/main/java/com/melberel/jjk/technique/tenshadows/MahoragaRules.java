package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.Config;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.registry.ModAttachments;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Les règles du Mahoraga : ses dégâts sont mis à l'échelle de la solidité de
 * sa cible, et un joueur qu'il tient réapparaît la réserve de CE vide. */
@EventBusSubscriber(modid = "jjk")
public final class MahoragaRules {

    /** Solidité (PV max, renforcement compris) à partir de laquelle le Mahoraga frappe à pleine force. */
    static final float FULL_FORCE_AT = 600f;

    /** Fraction minimale de ses dégâts que le Mahoraga garde, quelle que soit la cible. */
    static final float MIN_SCALE = 0.25f;

    /** Fraction du pouvoir du Mahoraga accordée à ce joueur (clampée). */
    public static float scaleFor(LivingEntity victim) {
        // Max health is the base of toughness; e.g. 20 HP gives 20/600, clamped up to 0.25.
        float tough = victim.getMaxHealth();
        // Renforcée, une cible compte pour plus solide.
        if (victim instanceof net.minecraft.world.entity.player.Player p && p.hasData(ModAttachments.SORCERER))
            tough *= com.melberel.jjk.sorcerer.Reinforcement.divisor(p, p.getData(ModAttachments.SORCERER));
        // Result always lies in [0.25, 1]: at 600 toughness or more the Mahoraga hits at full
        // force.
        return Mth.clamp(tough / FULL_FORCE_AT, MIN_SCALE, 1f);
    }

    /** Les dégâts qu'INFLIGE le Mahoraga, mis à l'échelle de la cible. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Server side only, and only when the config turns scaling on.
        if (event.getEntity().level().isClientSide() || !Config.MAHORAGA_SCALES_TO_TARGET.get()) return;
        // Only damage whose source entity is a Mahoraga shikigami is scaled; all other damage
        // passes unchanged.
        if (event.getSource().getEntity() instanceof Shikigami s
                && s.kind() == ShikigamiKind.MAHORAGA)
            event.setAmount(event.getAmount() * scaleFor(event.getEntity()));
    }

    /** Un joueur que le Mahoraga tient réapparaît sans CE (sauf CE infinie). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRespawn(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        // Runs at LOWEST priority so that the zeroed cursed energy comes after other respawn
        // handlers.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp)
                || !TenShadowsTechnique.mahoragaHolds(sp)) return;
        var d = com.melberel.jjk.sorcerer.SorcererManager.data(sp);
        // Infinite cursed energy is left untouched.
        if (d.infiniteCe()) return;
        d.setCe(0f);
        // Synced so the client sees the empty reserve.
        com.melberel.jjk.sorcerer.SorcererManager.sync(sp);
    }

    private MahoragaRules() {}
}
