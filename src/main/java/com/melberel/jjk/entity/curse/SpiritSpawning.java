/*
 * Decides whether each cursed spirit type may spawn at a position. register installs one placement
 * predicate per SpiritKind. The predicate first applies movement checks: open night sky for MANTA,
 * dark water for DROWNED_BRIDE, and the normal monster rules for every other kind. Spawns that are
 * neither natural nor chunk-generation pass right after those checks. Natural spawns go on through
 * config gates and then naturalRules, which layers locale, crowding, a roll against the nearest
 * player's skill, and per-grade rarity and spacing checks.
 */
package com.melberel.jjk.entity.curse;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.ServerRules;
import com.melberel.jjk.world.Outskirts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public final class SpiritSpawning {

    /**
     * Base cap on unowned spirits in the 40-block box around a natural spawn; naturalRules raises
     * it by one per carried finger, up to six.
     */
    public static final int CROWD = 8;
    /**
     * Percent chance that a natural spawn away from villagers and sorcerer NPCs is rejected
     * outright; each carried finger lowers it by 6, so six fingers (35 - 36 = -1) remove the roll
     * entirely.
     */
    private static final int RARER = 35;

    /**
     * Common-namespace biome tag; spooky biomes make grade 1 and semi-grade 1 spirits easier to
     * pass.
     */
    public static final TagKey<Biome> SPOOKY =
            TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("c", "is_spooky"));

    /**
     * REPLACE gives each spirit type this predicate in place of any earlier one; MANTA ignores
     * placement restrictions and reads the MOTION_BLOCKING heightmap, DROWNED_BRIDE uses water
     * placement, and every other kind uses ground placement.
     */
    public static void register(RegisterSpawnPlacementsEvent e) {
        for (SpiritKind kind : SpiritKind.values()) {
            boolean sky = kind == SpiritKind.MANTA;
            boolean water = kind == SpiritKind.DROWNED_BRIDE;
            e.register(ModEntities.spirit(kind),
                    sky ? SpawnPlacementTypes.NO_RESTRICTIONS
                            : water ? SpawnPlacementTypes.IN_WATER : SpawnPlacementTypes.ON_GROUND,
                    sky ? Heightmap.Types.MOTION_BLOCKING : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (type, level, reason, pos, random) -> {
                        // Only NATURAL and CHUNK_GENERATION count as natural; any other reason
                        // stops after the movement checks below.
                        boolean natural = reason == EntitySpawnReason.NATURAL
                                || reason == EntitySpawnReason.CHUNK_GENERATION;
                        if (sky) {
                            if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
                            if (natural && !openNightSky(level, pos)) return false;
                        } else if (water) {
                            if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
                            if (natural && (!level.getFluidState(pos).is(FluidTags.WATER)
                                    || !Monster.isDarkEnoughToSpawn(level, pos, random))) return false;
                        } else if (!Monster.checkMonsterSpawnRules(type, level, reason, pos, random)) return false;
                        // Spawn eggs, commands and spawners skip the natural-spawn rules
                        if (!natural) return true;
                        // A kind with zero or negative weight never appears naturally but can
                        // still come from eggs or commands.
                        if (kind.spawnWeight <= 0) return false;
                        // Grades are matched against the lower-cased enum name, and
                        // ServerRules.roomForWildCurse must report room before anything spawns.
                        if (!Config.CURSE_SPAWNING.get()
                                || !Config.CURSE_GRADES.get().contains(kind.grade.name().toLowerCase(java.util.Locale.ROOT))
                                || !ServerRules.roomForWildCurse(level.getLevel())) return false;
                        double m = Config.SPIRIT_SPAWN_MULTIPLIER.get();
                        if (m <= 0) return false;
                        // With a multiplier of 0.25, nextDouble must be at most 0.25, so about one
                        // in four survive; values of 1 or more add nothing here.
                        if (m < 1 && random.nextDouble() > m) return false;
                        return naturalRules(kind, level, pos, random);
                    }, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        }
    }

    /**
     * Returns true only if every layered check passes; kinds with no grade-specific rule fall
     * through to true at the end.
     */
    private static boolean naturalRules(SpiritKind kind, ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        if (Outskirts.at(level, pos)) return false;
        // Spirits below GRADE_2 near villagers or sorcerer NPCs skip both the RARER roll and the
        // window peeper's 1-in-8 roll.
        boolean people = !kind.grade.atLeast(Grade.GRADE_2) && nearPeople(level, pos, 40);
        Player near = level.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 128, false);
        // Carried fingers draw curses in: fewer rejections, bigger crowds, tougher matches
        int fingers = near == null ? 0 : Math.min(FingerLure.carried(near), 6);

        if (!people && random.nextInt(100) < RARER - 6 * fingers) return false;
        // Counts only unowned spirits in a cube reaching 40 blocks each way; with three fingers
        // the cap is 11, so up to 10 may already be there.
        if (level.getEntitiesOfClass(CursedSpirit.class, new net.minecraft.world.phys.AABB(pos).inflate(40),
                cs -> !cs.isOwned()).size() >= CROWD + fingers) return false;

        // Fingers raise the effective skill one step per two fingers, capped at SPECIAL; with no
        // player within 128 blocks the match roll is skipped.
        Grade skill = near == null ? null
                : Grade.values()[Math.min(Grade.SPECIAL.ordinal(), skill(near).ordinal() + fingers / 2)];
        if (skill != null && random.nextDouble() >= matchChance(kind.grade, skill)) {
            // A failed roll for a curse ranked below the player's skill credits Matchmaking for
            // that player before rejecting.
            if (kind.grade.ordinal() < skill.ordinal()) Matchmaking.credit(near);
            return false;
        }
        // Matched means the curse sits at the skill or one step above, the band matchChance always
        // passes; it eases the rarity rolls below.
        boolean matched = skill != null && kind.grade.ordinal() - skill.ordinal() >= 0
                && kind.grade.ordinal() - skill.ordinal() <= 1;

        if (kind == SpiritKind.WINDOW_PEEPER && !people && random.nextInt(8) != 0) return false;

        Level world = level.getLevel();
        boolean nether = world.dimension() == Level.NETHER;
        boolean end = world.dimension() == Level.END;
        Holder<Biome> biome = level.getBiome(pos);
        boolean spooky = biome.is(SPOOKY);

        // Needs SpecialGradeArrivals approval, then 1 in 4 when matched or 1 in 10 otherwise, with
        // JOGO in the Nether at 1 in 6 or 1 in 15.
        if (kind.grade.atLeast(Grade.SPECIAL)) {
            if (!SpecialGradeArrivals.allowNatural(level.getLevel(), pos)) return false;
            if (!chance(random, matched ? (kind == SpiritKind.JOGO && nether ? 6 : 4)
                    : (kind == SpiritKind.JOGO && nether ? 15 : 10))) return false;
            // Only one boss curse within range at a time
            net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(pos).inflate(160);
            // Any boss spirit in the 160-block cube blocks this, owned or not.
            boolean ok = level.getEntitiesOfClass(CursedSpirit.class, area, CursedSpirit::isBoss).isEmpty();
            if (ok) JJK.LOGGER.debug("Special grade spawn: {} at {} in {}", kind.id, pos, world.dimension().identifier());
            return ok;
        }
        if (kind.isHuge()) {
            // One in four, and no other unowned huge spirit within 128 blocks.
            return chance(random, 4) && alone(level, pos, 128, cs -> cs.kind().isHuge());
        }
        if (kind.grade == Grade.GRADE_1) {
            // VOID_WATCHER passes 1 in 3 matched or 1 in 5 otherwise and needs 96 blocks clear;
            // others pass 1 in 2 when spooky or matched (else 1 in 3) and need 48 clear when
            // matched or 64 otherwise, of any unowned grade 1 or higher spirit.
            int oneIn = kind == SpiritKind.VOID_WATCHER ? (matched ? 3 : 5)
                    : (spooky || matched ? 2 : 3);
            double radius = kind == SpiritKind.VOID_WATCHER ? 96 : (matched ? 48 : 64);
            return chance(random, oneIn) && alone(level, pos, radius, cs -> cs.kind().grade.atLeast(Grade.GRADE_1));
        }
        if (kind.grade == Grade.SEMI_GRADE_1) {
            // Passes outright when spooky or matched, otherwise on a coin flip, and still needs no
            // unowned spirit of the same kind within 48.
            return (spooky || matched || chance(random, 2)) && alone(level, pos, 48, cs -> cs.kind() == kind);
        }
        if (end && kind == SpiritKind.VOIDMAW) {
            // In the End, VOIDMAW takes a coin flip and is refused once two unowned ones are
            // within 32.
            return chance(random, 2) && !crowdOf(level, pos, 32, kind, 2);
        }
        return true;
    }

    /**
     * Grade floored at GRADE_4, raised one step per five recorded fingers, capped at SPECIAL; for
     * example, 12 fingers add two steps.
     */
    public static Grade skill(Player p) {
        SorcererData d = SorcererManager.data(p);
        return Grade.values()[Math.min(Grade.SPECIAL.ordinal(),
                Math.max(Grade.GRADE_4.ordinal(), d.grade().ordinal()) + d.fingers() / 5)];
    }

    // Chance to let a curse of the given grade spawn against a player of the given skill
    public static double matchChance(Grade curse, Grade skill) {
        // Ordinal difference: 0 or 1 always passes, one step below 25%, two below 10%, two above
        // 20%; any larger gap gives 4% below and 5% above.
        return switch (curse.ordinal() - skill.ordinal()) {
            case -2 -> 0.10;
            case -1 -> 0.25;
            case 0, 1 -> 1.0;
            case 2 -> 0.20;
            default -> curse.ordinal() < skill.ordinal() ? 0.04 : 0.05;
        };
    }

    private static boolean chance(RandomSource random, int oneIn) {
        // Passes with probability 1/oneIn, so oneIn must be positive.
        return random.nextInt(oneIn) == 0;
    }

    private static boolean alone(ServerLevelAccessor level, BlockPos pos, double radius,
                                 java.util.function.Predicate<CursedSpirit> which) {
        // Owned spirits never block; only unowned ones that satisfy which, inside the cube of the
        // given half-width, count.
        return level.getEntitiesOfClass(CursedSpirit.class, new net.minecraft.world.phys.AABB(pos).inflate(radius),
                cs -> !cs.isOwned() && which.test(cs)).isEmpty();
    }

    private static boolean crowdOf(ServerLevelAccessor level, BlockPos pos, double r, SpiritKind kind, int max) {
        // True once at least max unowned spirits of that kind are in the cube.
        return level.getEntitiesOfClass(CursedSpirit.class, new net.minecraft.world.phys.AABB(pos).inflate(r),
                cs -> !cs.isOwned() && cs.kind() == kind).size() >= max;
    }

    public static boolean nearPeople(ServerLevelAccessor level, BlockPos pos, double radius) {
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(pos).inflate(radius);
        // Any villager or SorcererNpc in the cube counts, whatever its state.
        return !level.getEntitiesOfClass(net.minecraft.world.entity.npc.villager.AbstractVillager.class,
                box, v -> true).isEmpty()
                || !level.getEntitiesOfClass(com.melberel.jjk.entity.npc.SorcererNpc.class,
                box, n -> true).isEmpty();
    }

    private static boolean openNightSky(ServerLevelAccessor level, BlockPos pos) {
        // Manta check: dark outside, at or above sea level, in an air block with no fluid and with
        // sky access.
        return level.getLevel().isDarkOutside()
                && pos.getY() >= level.getLevel().getSeaLevel()
                && level.getBlockState(pos).isAir()
                && level.getFluidState(pos).isEmpty()
                && level.canSeeSky(pos);
    }

        private SpiritSpawning() {
    }
}
