/*
 * Registers the mod's structure types, structure piece types and feature codecs under the "jjk"
 * namespace through three deferred registers, and adds a per-player tick listener that now and
 * then staffs an empty dojo with sorcerer NPCs. The static block fills the feature register and
 * builds the two structure keys during class initialisation, which always precedes the first call
 * to init. init must receive the mod event bus, because that is where the registers create their
 * entries; the tick and command listeners go on the game bus instead. On the tick path, dojoAt
 * finds the dojo start around the player, the start's bounds are checked for sorcerers already
 * present, and the first DojoPiece's hall center becomes the spawn point.
 */
package com.melberel.jjk.world;

import com.mojang.serialization.MapCodec;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.npc.WindowVeil;
import com.melberel.jjk.events.WorldEvents;
import com.melberel.jjk.util.Guard;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * World setup: registers the mod's structure types, structure pieces and features,
 * and periodically re-staffs empty dojos.
 */
public final class WorldSetup {

    /**
     * Entries added through register below are only created once init hands this register to the
     * mod bus.
     */
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "jjk");

    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "jjk");

    /**
     * The outer lambda is the deferred supplier; the inner lambda is the StructureType itself,
     * whose single method returns DojoStructure.CODEC.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<DojoStructure>> DOJO =
            STRUCTURE_TYPES.register("dojo", () -> () -> DojoStructure.CODEC);

    /**
     * The cast picks ContextlessType, so the constructor reference is used as a loader that
     * rebuilds a piece from its saved tag alone.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> DOJO_PIECE =
            PIECES.register("dojo",
                    () -> (StructurePieceType.ContextlessType) DojoPiece::new);

    public static final DeferredHolder<StructureType<?>, StructureType<SiteStructure>> SITE =
            STRUCTURE_TYPES.register("site", () -> () -> SiteStructure.CODEC);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> GROUND_PIECE =
            PIECES.register("ground",
                    () -> (StructurePieceType.ContextlessType) GroundPiece::new);

    /**
     * Each piece id string is written into saved structure data, so renaming one leaves pieces
     * already saved under the old id without a type to load them.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> SHIBUYA_PIECE =
            PIECES.register("shibuya_aftermath",
                    () -> (StructurePieceType.ContextlessType) ShibuyaPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> FINGER_BOX_PIECE =
            PIECES.register("finger_box",
                    () -> (StructurePieceType.ContextlessType) FingerBoxPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> SHIBUYA_CITY_PIECE =
            PIECES.register("shibuya_city",
                    () -> (StructurePieceType.ContextlessType) ShibuyaCityPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> SHIBUYA_SUBWAY_PIECE =
            PIECES.register("shibuya_subway",
                    () -> (StructurePieceType.ContextlessType) ShibuyaSubwayPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> SCHOOL_PIECE =
            PIECES.register("cursed_school",
                    () -> (StructurePieceType.ContextlessType) SchoolPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> SHRINE_PIECE =
            PIECES.register("roadside_shrine",
                    () -> (StructurePieceType.ContextlessType) ShrinePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> NEST_PIECE =
            PIECES.register("curse_nest",
                    () -> (StructurePieceType.ContextlessType) NestPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> GRAVE_PIECE =
            PIECES.register("sealed_grave",
                    () -> (StructurePieceType.ContextlessType) GravePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> AUX_POST_PIECE =
            PIECES.register("auxiliary_post",
                    () -> (StructurePieceType.ContextlessType) AuxiliaryPostPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> ZENIN_PIECE =
            PIECES.register("zenin_estate",
                    () -> (StructurePieceType.ContextlessType) ZeninEstatePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> MAHITO_PIECE =
            PIECES.register("mahito_hideout",
                    () -> (StructurePieceType.ContextlessType) MahitoHideoutPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> DETENTION_PIECE =
            PIECES.register("detention_center",
                    () -> (StructurePieceType.ContextlessType) DetentionCenterPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> GETO_TEMPLE_PIECE =
            PIECES.register("geto_temple",
                    () -> (StructurePieceType.ContextlessType) GetoTemplePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> DEN_PIECE =
            PIECES.register("curse_user_den",
                    () -> (StructurePieceType.ContextlessType) CurseUserDenPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> Q_PIECE =
            PIECES.register("q_hideout",
                    () -> (StructurePieceType.ContextlessType) QHideoutPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> INUMAKI_PIECE =
            PIECES.register("inumaki_house",
                    () -> (StructurePieceType.ContextlessType) InumakiHousePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> FUSHIGURO_PIECE =
            PIECES.register("fushiguro_house",
                    () -> (StructurePieceType.ContextlessType) FushiguroHousePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> GOJO_PIECE =
            PIECES.register("gojo_estate",
                    () -> (StructurePieceType.ContextlessType) GojoEstatePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> KAMO_PIECE =
            PIECES.register("kamo_house",
                    () -> (StructurePieceType.ContextlessType) KamoHousePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> KONBINI_PIECE =
            PIECES.register("konbini",
                    () -> (StructurePieceType.ContextlessType) KonbiniPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> JUJUTSU_HIGH_PIECE =
            PIECES.register("jujutsu_high",
                    () -> (StructurePieceType.ContextlessType) JujutsuHighPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> HAUNTED_PIECE =
            PIECES.register("haunted_building",
                    () -> (StructurePieceType.ContextlessType) HauntedPiece::new);

    /**
     * Feature codecs are added in the static block below, before init attaches this register to
     * the mod bus.
     */
    public static final DeferredRegister<MapCodec<? extends Feature>> FEATURES =
            DeferredRegister.create(Registries.FEATURE_TYPE, "jjk");

    /**
     * Assigned in the static block; the key only names a structure, and dojoAt resolves it against
     * the level's registry on each call.
     */
    public static final ResourceKey<Structure> DOJO_KEY;
    public static final ResourceKey<Structure> SHIBUYA_KEY;

    /** Re-staff cadence, in player ticks. */
    private static final int RESTAFF_INTERVAL = 20 * 60;
    /**
     * One-in-three roll on top of the interval, so each player gets a staffing attempt about every
     * 1200 ticks, one minute at 20 ticks per second, and a third of those go ahead.
     */
    private static final int RESTAFF_CHANCE = 3;

    static {
        FEATURES.register("pond", () -> PondFeature.CODEC);
        FEATURES.register("ginkgo_tree", () -> GinkgoTreeFeature.CODEC);
        FEATURES.register("paddy", () -> PaddyFeature.CODEC);
        FEATURES.register("j_tree", () -> JTreeFeature.CODEC);
        FEATURES.register("fuji", () -> FujiFeature.CODEC);
        DOJO_KEY = ResourceKey.create(Registries.STRUCTURE, JJK.id("dojo"));
        SHIBUYA_KEY = ResourceKey.create(Registries.STRUCTURE, JJK.id("shibuya_aftermath"));
    }

    public static void init(IEventBus modBus) {
        GinkgoWood.init(modBus);
        WorldBlocks.init(modBus);
        LabyrinthBlocks.init(modBus);
        WindowVeil.init();
        InnateDomain.init();
        JujutsuHigh.init();
        STRUCTURE_TYPES.register(modBus);
        PIECES.register(modBus);
        FEATURES.register(modBus);
        NeoForge.EVENT_BUS.addListener(WorldSetup::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(WorldCommand::register);
        Visits.init();
        WorldEvents.init(modBus);
    }

    /** The valid dojo structure start at a block position, or null if there is none. */
    public static StructureStart dojoAt(ServerLevel level, BlockPos pos) {
        // lookupOrThrow throws if the level has no structure registry at all; getValue gives null
        // when no structure is registered under DOJO_KEY, handled on the next line.
        var dojo = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(DOJO_KEY);
        if (dojo == null) return null;
        // When pos is not inside a dojo, the returned start is not valid, and that case is mapped
        // to null so callers test one value.
        var start = level.structureManager().getStructureAt(pos, dojo);
        return start.isValid() ? start : null;
    }

    /**
     * Occasionally staffs an empty dojo with a fresh roster (see {@link DojoRoster}).
     * Once per interval, a player inside a dojo has a chance to trigger a spawn at the
     * hall center, provided no sorcerer NPC is in or near the dojo, the player is at
     * least ten blocks from the hall center, and the center is loaded and clear.
     */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // The body runs through Guard.accept under a label naming this handler.
        Guard.accept("WorldSetup.onPlayerTick", event, ev -> onPlayerTickBody(ev));
    }

    private static void onPlayerTickBody(PlayerTickEvent.Post event) {
        // Only server-side, non-spectator players can trigger staffing; the pattern binding
        // provides the ServerPlayer used below.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) return;
        // This runs for every player every tick — short-circuit before any structure
        // lookup on the vast majority of ticks.
        if ((player.tickCount + player.getId()) % RESTAFF_INTERVAL != 0) return;
        // Adding getId to tickCount staggers players: with id 7 the check passes at tickCount
        // 1193, 2393 and so on, so different players seldom reach this point on the same tick.
        ServerLevel level = player.level();
        if (level.getRandom().nextInt(RESTAFF_CHANCE) != 0) return;
        StructureStart start = dojoAt(level, player.blockPosition());
        if (start == null) return;
        // The bounding box grows by 8 blocks on every side, so a sorcerer that has wandered just
        // outside the walls still counts as staff.
        AABB area = AABB.of(start.getBoundingBox()).inflate(8);
        // The dojo is already staffed.
        if (!level.getEntitiesOfClass(SorcererNpc.class, area).isEmpty()) return;
        // Only the first DojoPiece in the start is used; the loop returns on it whether or not it
        // spawns.
        for (StructurePiece piece : start.getPieces()) {
            if (!(piece instanceof DojoPiece dojo)) continue;
            BlockPos center = dojo.hallCenter();
            // 100 is the squared distance, so the player must be at least 10 blocks from the block
            // center of the hall, measured at its floor height.
            if (player.distanceToSqr(center.getX() + 0.5, center.getY(), center.getZ() + 0.5) < 100) return;
            // Checked before getBlockState so reading the center does not pull an unloaded chunk
            // in.
            if (!level.isLoaded(center)) return;
            // A non-air block at the center blocks the spawn outright rather than searching for
            // another spot.
            if (!level.getBlockState(center).isAir()) return;
            // The radius argument is 16 * 16.0, which is 256.0; the set of kinds found near the
            // center is passed to roll, and the same random source feeds both roll and spawn.
            Set<NpcKind> taken = DojoRoster.namedNear(level, center, 16 * 16.0);
            DojoRoster.spawn(level, center, DojoRoster.roll(level.getRandom(), taken), level.getRandom());
            return;
        }
    }

    /**
     * Holds only static members and registration code, so it is never instantiated.
     */
    private WorldSetup() {}
}
