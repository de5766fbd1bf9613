/*
 * Builds a scripted test plan of world-level checks by handing timed steps to the step consumer.
 * Each server step goes through server(), which catches exceptions, and every check() adds to the
 * shared pass and fail counters that the last step logs. The steps set stable world conditions,
 * check that a recipe is absent and a spirit's grade, and sample armour loot across many chest
 * tables. They then move the player to the End and force a dragon respawn with flags, the exit
 * portal and four crystals, and check that the Ouroboros fight runs instead. The End steps depend
 * on the earlier teleport having put the player in the End.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.armor.JJKArmor;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.boss.OuroborosFight;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.mixin.EnderDragonFightAccessor;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.world.JPiece;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Server side (recipe, armour loot, End respawn).
 */
public final class B9WorldAutoTest {
    /**
     * Static counters shared by every step; nothing in this class resets them, so totals from a
     * second run of plan would add to the first.
     */
    static int pass, fail;

    static void check(String what, boolean ok, Object detail) {
        if (ok) { pass++; } else { fail++; }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * An exception thrown by a step is logged and counted as one failed "step ran" check, so a
     * broken step shows up in the totals and does not escape into R5AutoTest.server.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    private B9WorldAutoTest() {
    }

    /**
     * Bare chest table names; each is resolved as "chests/" + name through JPiece.loot and gets
     * its own pass or fail.
     */
    static final String[] ARMOUR_TABLES = { "auxiliary_post", "shibuya_station",
        "shibuya_ruins", "cursed_school", "detention_center", "curse_nest",
        "zenin_estate", "zenin_armory", "geto_offerings", "shrine_offering",
        "sealed_grave", "mahito_hideout", "curse_user_den", "q_hideout",
        "gojo_estate", "kamo_house", "inumaki_house", "fushiguro_house" };

    public static void plan(BiConsumer<Integer, Runnable> step,
            Consumer<String> command, Consumer<String> shot) {
        step.accept(100, () -> { });

        step.accept(10, () -> server(p -> {
            // Fixed time, no mob spawns, clear weather and survival mode keep the loot and End
            // steps from being disturbed by the world.
            for (String c : new String[] { "time set 6000",
                    "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false",
                    "gamemode survival @s" }) R5AutoTest.run(p, c);
            // A duration of -1 makes the effect infinite; amplifier 4 is Resistance V, which
            // blocks all ordinary damage for the rest of the plan.
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, -1, 4,
                    false, false));
            p.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, -1, 0,
                    false, false));
            p.addEffect(new MobEffectInstance(MobEffects.SATURATION, -1, 0,
                    false, false));
        }));

        step.accept(5, () -> server(p -> {
            ResourceKey<Recipe<?>> key = ResourceKey.create(
                    Registries.RECIPE, JJK.id("abyssal_eye"));
            // byKey returns an empty Optional when no recipe has this id, which is the passing
            // case.
            check("19.30: the Abyssal Eye recipe is gone",
                    p.level().getServer().getRecipeManager()
                            .byKey(key).isEmpty(), key);
            check("Rush Hour is special grade",
                    SpiritKind.RUSH_HOUR.grade == Grade.SPECIAL,
                    SpiritKind.RUSH_HOUR.grade);
        }));
        step.accept(5, () -> server(p -> {
            ServerLevel l = p.level();
            // Every armour piece except the cursed steel set.
            Set<String> armour = new HashSet<>();
            // The cursed steel pieces are left out of the set, so they never count as hits.
            for (String piece : JJKArmor.ITEMS.keySet())
                if (!piece.startsWith("cursed_steel")) armour.add(piece);
            for (String t : ARMOUR_TABLES) {
                LootTable table = l.getServer().reloadableRegistries()
                        .getLootTable(JPiece.loot("chests/" + t));
                // An unknown loot id comes back as LootTable.EMPTY; that table is reported as
                // failed and skipped rather than rolled.
                if (table == LootTable.EMPTY) {
                    check("armour loot in " + t, false, "no table"); continue;
                }
                // Hits count matching stacks, not items, over 400 chest rolls, and the pass band
                // is 15 to 140. For example, 15 hits means about 0.04 armour stacks per roll and
                // 140 means 0.35; fewer or more fails.
                int hits = 0;
                for (int i = 0; i < 400; i++) {
                    // The chest parameter set needs an origin, so the player's position is
                    // supplied.
                    LootParams params = new LootParams.Builder(l)
                            .withParameter(LootContextParams.ORIGIN, p.position())
                            .create(LootContextParamSets.CHEST);
                    for (ItemStack s : table.getRandomItems(params))
                        if (armour.contains(BuiltInRegistries.ITEM
                                .getKey(s.getItem()).getPath())) hits++;
                }
                check("armour loot in " + t, hits >= 15 && hits <= 140,
                        hits + "/400 rolls");
            }
        }));

        // The End: go there and let the fight set itself up.
        step.accept(5, () -> server(p -> {
            ServerLevel end = p.level().getServer().getLevel(Level.END);
            // With no End level the step just returns without recording a check; the fight check
            // two steps later then fails because the player is still in the overworld.
            if (end == null) return;
            p.teleportTo(end, 0.5, 75, 30.5, Set.of(), 180, 20, true);
        }));
        step.accept(160, () -> { }); // chunks and fight init

        step.accept(5, () -> server(p -> {
            ServerLevel end = p.level();
            // getDragonFight is null in any level that has no dragon fight, which is also how a
            // failed teleport is caught here.
            EnderDragonFight fight = end.getDragonFight();
            check("in the End with a fight", fight != null, end.dimension());
            if (fight == null) return;
            // Clear any Ouroboros, mark the dragon killed, build the exit portal
            // and place the four crystals to start a respawn.
            for (Ouroboros o : end.getEntities(ModEntities.OUROBOROS.get(), e -> true))
                o.discard();
            EnderDragonFightAccessor acc = (EnderDragonFightAccessor) fight;
            // Marking the dragon killed and previously killed lets tryRespawn start; the exit
            // portal is spawned before its location is read.
            acc.jjk$setDragonKilled(true);
            acc.jjk$setPreviouslyKilled(true);
            acc.jjk$spawnExitPortal(true);
            BlockPos portal = exitPortal(fight);
            check("#277: the exit portal is there", portal != null, portal);
            if (portal == null) return;
            BlockPos center = portal.above();
            // One crystal goes three blocks out from the block above the portal on each horizontal
            // side, the layout the respawn check looks for.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos at = center.relative(d, 3);
                EndCrystal c = EntityTypes.END_CRYSTAL.create(end,
                        EntitySpawnReason.COMMAND);
                // If a crystal can't be created, that side stays empty and the respawn will likely
                // not start, which the later checks then show.
                if (c == null) continue;
                // Adding 0.5 centres the crystal on its block column.
                c.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
                c.setShowBottom(false);
                end.addFreshEntity(c);
            }
            fight.tryRespawn();
        }));
        step.accept(760, () -> { }); // respawn sequence

        step.accept(5, () -> server(p -> {
            ServerLevel end = p.level();
            // After the respawn: no dragon, the fight is live, our countdown runs.
            check("#277: no Ender Dragon after the respawn",
                    end.getDragons().isEmpty(), end.getDragons().size());
            check("#277: the fight is live again (not killed)",
                    !OuroborosFight.debugKilled(end), "");
            check("#277: the Ouroboros countdown runs (or it is out)",
                    OuroborosFight.debugCountdown(end) > 0
                            || OuroborosFight.boss(end) != null,
                    "countdown " + OuroborosFight.debugCountdown(end));
        }));

        step.accept(10, () -> shot.accept("r13_b9_world_end_respawn"));

        step.accept(5, () -> server(p -> {
            BlockPos spawn = p.level().getServer().overworld()
                    .getRespawnData().pos();
            // The player returns to the overworld respawn point, centred on the block and one
            // block above it.
            p.teleportTo(p.level().getServer().overworld(), spawn.getX() + 0.5,
                    spawn.getY() + 1, spawn.getZ() + 0.5, Set.of(),
                    0, 0, true);
        }));
        step.accept(5, () -> JJK.LOGGER.info("[R13] b9_world DONE pass={} fail={}",
                pass, fail));
    }

    /**
     * Reads the fight's exitPortalLocation field by reflection. A missing field is logged and
     * gives null, and the caller treats null as a failed check. The field name must match the
     * runtime name.
     */
    static BlockPos exitPortal(EnderDragonFight fight) {
        try {
            Field f = EnderDragonFight.class
                    .getDeclaredField("exitPortalLocation");
            f.setAccessible(true);
            return (BlockPos) f.get(fight);
        } catch (ReflectiveOperationException e) {
            JJK.LOGGER.error("[R13] no exitPortalLocation", e);
            return null;
        }
    }
}
