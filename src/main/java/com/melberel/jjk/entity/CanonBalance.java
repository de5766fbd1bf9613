package com.melberel.jjk.entity;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Passive;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Balance between Sukuna and Limitless users. Limitless damage on Sukuna is
 * scaled down and counted; after {@link #ADAPT_HITS} such hits Sukuna has
 * adapted and his World Slash can cut Infinity. Damage between the two is
 * also softened by a per-window burst cap, and Sukuna's RCT heals less once
 * its budget against a Limitless user is spent.
 */
@EventBusSubscriber(modid = "jjk")
public final class CanonBalance {

    /** Limitless hits Sukuna takes before he has adapted to Infinity. */
    public static int ADAPT_HITS = 7;
    /** Share of a Limitless user's damage that lands on Sukuna. */
    public static float LIMITLESS_TAKEN = 0.63f;
    /** Burst window in ticks, and the share of max health that lands in full within one window. */
    public static int BURST_TICKS = 100;
    public static float BURST_CAP = 0.25f;
    /** Share of damage beyond the burst cap that still lands. */
    public static float BURST_KEEP = 0.35f;
    /** Burst cap for a Limitless NPC taking Sukuna's hits. */
    public static float GOJO_BURST_CAP = 0.30f;

    /** Heal multiplier once Sukuna's RCT budget against a Limitless user is spent. */
    public static float RCT_WORN = 0.25f;

    /** Share of max health Sukuna heals at full rate while facing a Limitless user. */
    public static float RCT_BUDGET = 0.15f;

    /**
     * These persistent-data keys are stored on the victim (Sukuna or the Limitless NPC), so they
     * last as long as that entity is saved.
     */
    static final String HITS = "jjk_sukuna_adapt";
    static final String BURST_AT = "jjk_burst_at";
    static final String BURST_SUM = "jjk_burst";
    static final String RCT = "jjk_sukuna_rct";

    static boolean sukuna(@Nullable Entity e) {
        return e instanceof CursedSpirit cs && cs.kind() == SpiritKind.SUKUNA;
    }

    static boolean limitless(@Nullable Entity e) {
        return e instanceof LivingEntity le && le.hasData(ModAttachments.SORCERER)
                && le.getData(ModAttachments.SORCERER).hasTechnique("limitless");
    }

    /** Whether an adapted Sukuna (or his principal) attacks a Limitless target and cuts through Infinity. */
    public static boolean cutsInfinity(@Nullable Entity attacker, LivingEntity target) {
        // Summons and other helpers resolve to their principal, so Sukuna's minions count as
        // Sukuna here.
        Entity who = NpcRelations.principal(attacker);
        return sukuna(who) && adapted(who) && limitless(target);
    }

    static boolean adapted(Entity sukuna) {
        // Nothing in this class lowers the hit count, so once adapted Sukuna stays adapted.
        return sukuna.getPersistentData().getIntOr(HITS, 0) >= ADAPT_HITS;
    }

    /** World Slash from an unadapted Sukuna does not cut a Limitless target. */
    public static boolean cutBlocked(DamageSource source, LivingEntity target) {
        Entity who = NpcRelations.principal(source.getEntity());
        return source.is(ModDamage.WORLD_SLASH) && sukuna(who) && !adapted(who) && limitless(target);
    }

    /** AI queries name the move rather than the damage type, so the block
     *  holds at targeting too. */
    public static boolean holdsCut(LivingEntity caster, String moveId, @Nullable LivingEntity target) {
        return "world_slash".equals(moveId) && sukuna(caster) && !adapted(caster) && limitless(target);
    }

    /** Sukuna's RCT heal while facing a Limitless user: full until the budget
     *  is spent, then scaled by {@link #RCT_WORN}. */
    public static float rct(LivingEntity sukuna, @Nullable LivingEntity target, float heal) {
        if (!limitless(target)) return heal;
        var tag = sukuna.getPersistentData();
        float healed = tag.getFloatOr(RCT, 0);
        // The check uses what was healed before this heal, so the last full-rate heal can go past
        // the budget. With 400 max HP the budget is 60 HP, and after that each heal is multiplied
        // by 0.25.
        float out = healed >= RCT_BUDGET * sukuna.getMaxHealth()
                ? heal * RCT_WORN : heal;
        tag.putFloat(RCT, healed + out);
        return out;
    }

    /** Resets the RCT budget. */
    public static void rested(LivingEntity sukuna) {
        // Only the RCT budget is cleared. The adaptation count and burst window stay as they are.
        sukuna.getPersistentData().remove(RCT);
    }

    /**
     * LOW priority lets normal-priority handlers change the amount before it is scaled here.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        LivingEntity who = NpcRelations.principal(event.getSource().getEntity());

        // 1) A Limitless user hits Sukuna: scaled damage, and every hit counts
        //    toward his adaptation.
        if (sukuna(victim) && limitless(who)) {
            CompoundTag tag = victim.getPersistentData();
            float raw = event.getAmount();
            // Players get only the flat scaling; NPC attackers also run into the burst cap.
            float landed = who instanceof Player
                    ? raw * LIMITLESS_TAKEN
                    : burst(victim, raw * LIMITLESS_TAKEN, BURST_CAP);
            float dealt = landed;
            event.setAmount(dealt);
            // Every Limitless hit counts, from players or NPCs. The trace notes adaptation only on
            // the hit where the count equals ADAPT_HITS.
            int hits = tag.getIntOr(HITS, 0) + 1;
            tag.putInt(HITS, hits);
            Passive.trace(victim, String.format(
                    "takes %.0f of a Limitless %.0f (x%.2f)%s", dealt, raw, LIMITLESS_TAKEN,
                    hits == ADAPT_HITS ? " - adapts to Infinity" : ""));
        }
        // 2) Sukuna hits a Limitless NPC: burst-capped. Players are never capped here.
        else if (limitless(victim) && !(victim instanceof Player) && sukuna(who)) {
            float raw = event.getAmount();
            float dealt = burst(victim, raw, GOJO_BURST_CAP);
            event.setAmount(dealt);
            // The trace is skipped unless the cap removed more than half a point of damage.
            if (dealt < raw - 0.5f) {
                Passive.trace(victim, String.format(
                        "takes %.0f of Sukuna's %.0f", dealt, raw));
            }
        }
    }

    /** Landed damage accumulates in 5-second windows; the cap is share of max HP. */
    static float burst(LivingEntity victim, float amount, float cap) {
        CompoundTag tag = victim.getPersistentData();
        long now = victim.level().getGameTime();
        // The window is fixed from its first hit, not sliding. With no stored time, now − 0 is at
        // least BURST_TICKS once the world has run 100 ticks, so the first hit opens a window.
        if (now - tag.getLongOr(BURST_AT, 0) >= BURST_TICKS) {
            tag.putLong(BURST_AT, now);
            tag.putFloat(BURST_SUM, 0f);
        }
        float sum = tag.getFloatOr(BURST_SUM, 0f);
        float room = Math.max(0f, cap * victim.getMaxHealth() - sum);
        // With 200 max HP and cap 0.25, room starts at 50. If sum is 40 and 30 arrives, dealt is
        // 10 + 20 × 0.35 = 17. Once room is 0, every hit lands at 35%.
        float dealt = amount <= room ? amount : room + (amount - room) * BURST_KEEP;
        // The running sum stores landed damage, not raw damage.
        tag.putFloat(BURST_SUM, sum + dealt);
        return dealt;
    }

    private CanonBalance() {}
}
