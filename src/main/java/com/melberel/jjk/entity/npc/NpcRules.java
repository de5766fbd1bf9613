package com.melberel.jjk.entity.npc;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

/** Event-driven rules applied on top of the NPC and spirit entities. */
@EventBusSubscriber(modid = "jjk")
public final class NpcRules {
    private NpcRules() {}

    public static final float MAHITO_HEAL = 0.55f;

    /** Health a Kenjaku seal leaves its victim at. */
    public static final float SEAL_FLOOR = 1f;

    /**
     * LOW priority lets other handlers see the heal before it is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHeal(LivingHealEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide()) return;
        // Healing for these two kinds is cancelled outright, never only reduced.
        if (e instanceof Shikigami s && s.kind() == ShikigamiKind.MAHORAGA) {
            event.setCanceled(true);
        } else if (e instanceof CursedSpirit cs && cs.kind() == SpiritKind.MAHITO) {
            event.setCanceled(true);
        }
    }

    /** Damage dealt by Kenjaku (or what he commands) to a sealable target leaves it at
     *  1 HP instead of killing it. LOWEST so it runs after the other damage modifiers. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        // Zero or negative damage cannot kill, so there is nothing to clamp.
        if (victim.level().isClientSide() || event.getNewDamage() <= 0) return;
        // Damage is attributed through principal, so Kenjaku's summons also seal; he never seals
        // himself.
        if (!(NpcRelations.principal(event.getSource().getEntity()) instanceof SorcererNpc k)
                || k.kind() != NpcKind.KENJAKU || k == victim)
            return;
        if (!k.kenjakuPrison().sealable(victim)) return;
        float left = victim.getHealth() - event.getNewDamage();
        // Clamping keeps health at 1, e.g. 5 HP taking 9 becomes 4 damage; below 1 HP the damage
        // becomes 0.
        if (left < SEAL_FLOOR)
            event.setNewDamage(Math.max(0f, victim.getHealth() - SEAL_FLOOR));
    }

    /** On load from disk, moves entities still carrying an old max health to the current
     *  value, keeping their health fraction. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from saves carry outdated max health; fresh spawns already use the
        // current value.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        if (!(event.getEntity() instanceof LivingEntity e)) return;
        double old;
        double now;
        if (e instanceof SorcererNpc n) {
            old = switch (n.kind()) {
                case RYU -> 440;
                case URO -> 460;
                case NAOYA -> 260;
                // -1 marks kinds with no migration and makes the check below return.
                default -> -1;
            };
            now = n.kind().health;
        } else if (e instanceof CursedSpirit cs && cs.kind() == SpiritKind.MAHITO) {
            // Base 480 migrates from 480; any other base is compared to 560 and usually fails the
            // check.
            old = cs.getAttribute(Attributes.MAX_HEALTH) != null
                    && cs.getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 480
                    ? 480 : 560;
            now = cs.kind().health;
        } else return;
        AttributeInstance hp = e.getAttribute(Attributes.MAX_HEALTH);
        // Ryu and Uro may also carry an older 625 max
        boolean was625 = e instanceof SorcererNpc gn
                && (gn.kind() == NpcKind.RYU || gn.kind() == NpcKind.URO)
                && hp != null && hp.getBaseValue() == 625;
        // Only a base exactly equal to a known old value (or 625 for Ryu and Uro) is rewritten, so
        // the migration runs once.
        if (old < 0 || hp == null || (hp.getBaseValue() != old && !was625)) return;   // already carrying another max
        // The fraction is taken before the base changes, e.g. 220/440 becomes half of the new max.
        float share = e.getHealth() / e.getMaxHealth();
        hp.setBaseValue(now);
        e.setHealth(e.getMaxHealth() * share);
    }
}
