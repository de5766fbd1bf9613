package com.melberel.jjk.technique.shrine;

import com.melberel.jjk.Config;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.phys.Vec3;

/**
 * The Malevolent Shrine's cutting storm: while the domain is up, every creature inside that is
 * not spared is cut at random intervals. Plain bodies take a flat Dismantle hit; cursed bodies
 * (cursed spirits or anything holding cursed energy) take Cleave, which adds a share of their
 * max health. Allies, the owner and villagers are never touched.
 */
final class ShrineStorm {
    /** Flat damage of a Dismantle cut. */
    static final float DISMANTLE = 1.0f;
    /** Flat part of a Cleave cut. */
    static final float CLEAVE = 1.0f;
    /** Cleave: share of max health added per cut on a cursed body. */
    static final float CLEAVE_SHARE = 0.015f;
    /** Ticks between the random cuts on one body. */
    static final int MIN_GAP = 8;
    /**
     * Inclusive upper bound: nextInt(MAX_GAP - MIN_GAP + 1) yields 0..4, so a gap is 8 to 12
     * ticks.
     */
    static final int MAX_GAP = 12;
    /** Hard cap on bodies cut per tick. */
    static final int MAX_TARGETS = 32;

    /**
     * Key in the domain's extra map for the per-target due times (UUID to domain age). It lives as
     * long as the domain, so schedules carry over between ticks.
     */
    private static final String NEXT = "storm_next";

    /** Lifetime cut count. */
    static int cuts;

    private ShrineStorm() {
    }

    /** Spared, even inside its own domain: the owner, villagers, pets, allies and allied factions. */
    static boolean spared(LivingEntity owner, LivingEntity e) {
        if (e == owner || e instanceof AbstractVillager) return true;
        if (e instanceof TamableAnimal t && t.isTame()) return true;     // tamed animals are spared
        if (e instanceof OwnableEntity pet && pet.getOwner() != null) return true;
        return Aim.isAlly(e, owner) || e.isAlliedTo(owner) || Factions.allies(e, owner);
    }

    /** Cursed things get the Cleave. */
    static boolean cursed(LivingEntity e) {
        // Spirits always count as cursed. Anything else counts only while its sorcerer data holds
        // more than zero cursed energy.
        if (e instanceof CursedSpirit) return true;
        SorcererData data = e.getExistingDataOrNull(ModAttachments.SORCERER);
        return data != null && data.ce() > 0;
    }

    /** One server tick inside the shell: each target is cut when its due time comes, stale entries pruned. */
    static void tick(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        ServerLevel level = d.level;
        RandomSource r = d.random();
        @SuppressWarnings("unchecked")
        Map<UUID, Integer> next = (Map<UUID, Integer>) d.extra.computeIfAbsent(NEXT,
            k -> new HashMap<UUID, Integer>());

        // Nearest first: at the target cap, distance decides who is cut.
        List<LivingEntity> targets = new ArrayList<>();
        // Sorting by squared distance gives the same order as true distance without a square root.
        for (LivingEntity e : inside) if (!spared(owner, e)) targets.add(e);
        targets.sort(Comparator.comparingDouble(e -> e.distanceToSqr(owner)));
        // Targets past the cap get no due time this tick, so once they come within the cap they
        // wait the fresh-target delay first.
        if (targets.size() > MAX_TARGETS) targets = targets.subList(0, MAX_TARGETS);

        DamageSource src = ModDamage.source(level, ModDamage.DOMAIN, owner, owner);
        for (LivingEntity e : targets) {
            Integer due = next.get(e.getUUID());
            // The first cut lands 2 to 11 ticks after a body is first seen.
            if (due == null) {                 // fresh target: a short delay before its first cut
                next.put(e.getUUID(), d.age + 2 + r.nextInt(10));
                continue;
            }
            if (d.age < due) continue;
            // Rescheduling comes before the hit, so a cut that fails or deals nothing still waits
            // a full gap.
            next.put(e.getUUID(), d.age + MIN_GAP + r.nextInt(MAX_GAP - MIN_GAP + 1));

            boolean cleave = cursed(e);
            // With a multiplier of zero or below, dmg is not positive and no hurt is attempted.
            // The incision and blood effects still play.
            float mult = Config.orDefault(Config.SHRINE_DAMAGE_MULT, 1.0).floatValue();
            // Example with multiplier 1: a cursed body with 20 max health takes 1 + 0.015 * 20 =
            // 1.3, and a plain body takes 1.0.
            float dmg = (cleave ? DISMANTLE + CLEAVE_SHARE * e.getMaxHealth() : DISMANTLE) * mult;
            // This must run before hurt. Otherwise cuts 8 to 12 ticks apart would fall inside the
            // invulnerability window and be dropped.
            Hits.noFrames(e);     // clear invulnerability frames so every cut can land
            if (dmg > 0 && Aim.hurt(e, src, dmg)) {
                cuts++;
            }
            Vec3 at = e.position().add(0, e.getBbHeight() * (0.25 + 0.6 * r.nextDouble()), 0);
            Vec3 ax = ShrineTechnique.randomAxis(r);
            ShrineTechnique.incision(level, at, ax, 0.35 + 0.3 * e.getBbWidth(), 4, false);
            if (cleave) {
                // A second incision across the first one.
                Vec3 cross = ax.cross(new Vec3(0, 1, 0));
                // The cross product with up is near zero when the axis is vertical. The x axis is
                // used then so normalize never divides by zero.
                ShrineTechnique.incision(level, at,
                    cross.lengthSqr() < 1.0e-3 ? new Vec3(1, 0, 0) : cross.normalize(),
                    0.3 + 0.2 * e.getBbWidth(), 4, false);
                Sfx.play(level, at, ShrineTechnique.CLEAVE_CHOP, 0.4f, 1.2f + r.nextFloat() * 0.3f);
            }
            Fx.burst(level, Fx.blood(1.2f), at, 4, 0.15f);
            Sfx.play(level, at, ShrineTechnique.CUT_LIGHT, 0.5f, 1.3f + r.nextFloat() * 0.5f);
        }

        // Dead or departed targets drop off the list (every 40 ticks, not every tick).
        if (d.age % 40 == 0) {
            // A target is kept only while it appears in this tick's inside list. Each prune costs
            // the number of entries times the number of bodies inside.
            next.keySet().removeIf(id -> inside.stream().noneMatch(e -> e.getUUID().equals(id)));
        }
    }
}
