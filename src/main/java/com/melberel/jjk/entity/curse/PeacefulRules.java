package com.melberel.jjk.entity.curse;

import com.melberel.jjk.ability.MobSorcery;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.boss.OuroborosSegment;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;

import org.jetbrains.annotations.Nullable;

/**
 * <h3>Peaceful means peaceful</h3>
 *
 * Rules this mod applies at {@code Difficulty.PEACEFUL}: the shared predicate every spawn path
 * checks, no damage from the mod's combatants, and despawn handling for cursed spirits.
 */
@EventBusSubscriber(modid = "jjk")
public final class PeacefulRules {

    private PeacefulRules() {}

    /** True if {@code level} is Peaceful. Centralised so every chokepoint agrees on the predicate. */
    public static boolean on(@Nullable Level level) {
        // A null level counts as not Peaceful, so callers without a level still proceed.
        return level != null && level.getDifficulty() == Difficulty.PEACEFUL;
    }

    /**
     * Is this one of the mod's combatants: a cursed spirit, sorcerer NPC, shikigami, Ouroboros (or
     * one of its segments), or a mob with sorcery?
     */
    public static boolean fighter(@Nullable Entity e) {
        return e instanceof CursedSpirit
                || e instanceof SorcererNpc
                || e instanceof Shikigami
                || e instanceof Ouroboros
                || e instanceof OuroborosSegment
                || (e instanceof Mob m && MobSorcery.isSorcerer(m));
    }

    /** Nothing of this mod's deals harm in Peaceful. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!on(event.getEntity().level())) return;
        DamageSource src = event.getSource();
        // Both the credited attacker and the direct entity are checked, so projectiles from these
        // combatants are also blocked.
        if (fighter(src.getEntity()) || fighter(src.getDirectEntity())) event.setCanceled(true);
    }

    /**
     * In Peaceful, owned and puppet spirits of a kind not allowed in Peaceful are kept from
     * despawning; the rest despawn as usual, and a chest-form Mimic puts its chest back first
     * (see {@link MimicChests}).
     */
    @SubscribeEvent
    public static void onDespawn(MobDespawnEvent event) {
        if (!(event.getEntity() instanceof CursedSpirit cs)) return;
        // Kinds whose type is allowed in Peaceful, and any spirit outside Peaceful, get no special
        // handling here.
        if (cs.getType().isAllowedInPeaceful() || !on(cs.level())) return;
        if (cs.isOwned() || cs.isPuppet()) {
            // DENY keeps owned and puppet spirits, so a player's spirits survive switching to
            // Peaceful.
            event.setResult(MobDespawnEvent.Result.DENY);
            return;
        }
        // A despawning chest Mimic restores its chest.
        if (cs.kind() == SpiritKind.CHEST_MIMIC && cs.level() instanceof ServerLevel level) {
            // Collapse runs before the usual despawn so the guarded loot returns as a chest rather
            // than vanishing.
            MimicChests.collapse(cs, level);
        }
    }
}
