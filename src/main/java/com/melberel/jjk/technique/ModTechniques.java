/*
 * Builds every cursed technique object and enters it into TechniqueRegistry in one fixed sequence
 * inside init. Twelve techniques are kept in public static final fields, so other code can reach
 * those exact instances directly; all the rest are constructed inline and are reachable only
 * through the registry. Visible entries go through register and hidden ones through
 * registerHidden. The two pairs are declared last, once both partners of each are registered.
 * Nothing is registered until init runs, although the fields exist as soon as the class is loaded.
 */
package com.melberel.jjk.technique;

import com.melberel.jjk.technique.angel.JacobsLadderTechnique;
import com.melberel.jjk.technique.blackbird.BlackBirdTechnique;
import com.melberel.jjk.technique.bloodmanipulation.BloodManipulationTechnique;
import com.melberel.jjk.technique.boogiewoogie.BoogieWoogieTechnique;
import com.melberel.jjk.technique.cockroach.CursedCockroachesTechnique;
import com.melberel.jjk.technique.construction.ConstructionTechnique;
import com.melberel.jjk.technique.copy.CopyTechnique;
import com.melberel.jjk.technique.copy.RikaTechnique;
import com.melberel.jjk.technique.cursedspeech.CursedSpeechTechnique;
import com.melberel.jjk.technique.cursemanipulation.CurseManipulationTechnique;
import com.melberel.jjk.technique.dhruv.TrailShikigamiTechnique;
import com.melberel.jjk.technique.disasterflames.DisasterFlamesTechnique;
import com.melberel.jjk.technique.disasterplants.DisasterPlantsTechnique;
import com.melberel.jjk.technique.disastertides.DisasterTidesTechnique;
import com.melberel.jjk.technique.divergentfist.DivergentFistTechnique;
import com.melberel.jjk.technique.explosive.ExplosiveFleshTechnique;
import com.melberel.jjk.technique.fingerbearer.RawCursedEnergyTechnique;
import com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique;
import com.melberel.jjk.technique.haruta.MiraclesTechnique;
import com.melberel.jjk.technique.heavenly.HeavenlyTechnique;
import com.melberel.jjk.technique.higuruma.DeadlySentencingTechnique;
import com.melberel.jjk.technique.iceformation.IceFormationTechnique;
import com.melberel.jjk.technique.idletransfiguration.IdleTransfigurationTechnique;
import com.melberel.jjk.technique.inventorycurse.InventoryCurseTechnique;
import com.melberel.jjk.technique.kashimo.MythicalBeastAmberTechnique;
import com.melberel.jjk.technique.limitless.LimitlessTechnique;
import com.melberel.jjk.technique.mechamaru.PuppetTechnique;
import com.melberel.jjk.technique.npconly.AirplaneHairTechnique;
import com.melberel.jjk.technique.npconly.ComedianTechnique;
import com.melberel.jjk.technique.npconly.ContractRepossessionTechnique;
import com.melberel.jjk.technique.npconly.DaidoSwordTechnique;
import com.melberel.jjk.technique.npconly.GWarstaffTechnique;
import com.melberel.jjk.technique.npconly.HelicopterHairTechnique;
import com.melberel.jjk.technique.npconly.LoveRendezvousTechnique;
import com.melberel.jjk.technique.npconly.ParalyzingGazeTechnique;
import com.melberel.jjk.technique.npconly.SkyManipulationTechnique;
import com.melberel.jjk.technique.npconly.SmallpoxDeityTechnique;
import com.melberel.jjk.technique.npconly.SoloForbiddenAreaTechnique;
import com.melberel.jjk.technique.photo.PhotoTechnique;
import com.melberel.jjk.technique.projectionsorcery.ProjectionSorceryTechnique;
import com.melberel.jjk.technique.raid.ChochinChoirTechnique;
import com.melberel.jjk.technique.raid.GakiOTechnique;
import com.melberel.jjk.technique.raid.GashadokuroTechnique;
import com.melberel.jjk.technique.raid.KashaTechnique;
import com.melberel.jjk.technique.raid.NureOnnaTechnique;
import com.melberel.jjk.technique.raid.OkubiTechnique;
import com.melberel.jjk.technique.raid.OmukadeTechnique;
import com.melberel.jjk.technique.raid.OnamazuTechnique;
import com.melberel.jjk.technique.raid.RatKingTechnique;
import com.melberel.jjk.technique.raid.RushHourTechnique;
import com.melberel.jjk.technique.raid.TekeTekeTechnique;
import com.melberel.jjk.technique.raid.YamataTechnique;
import com.melberel.jjk.technique.ratio.RatioTechnique;
import com.melberel.jjk.technique.rot.RotTechnique;
import com.melberel.jjk.technique.ryu.GraniteBlastTechnique;
import com.melberel.jjk.technique.shrine.ShrineTechnique;
import com.melberel.jjk.technique.sixeyes.SixEyesTechnique;
import com.melberel.jjk.technique.spirits.AkaMantoTechnique;
import com.melberel.jjk.technique.spirits.AkuroTechnique;
import com.melberel.jjk.technique.spirits.DarumaTechnique;
import com.melberel.jjk.technique.spirits.HasshakuTechnique;
import com.melberel.jjk.technique.spirits.KangitenTechnique;
import com.melberel.jjk.technique.spirits.TsuchigumoTechnique;
import com.melberel.jjk.technique.steam.SteamSorceryTechnique;
import com.melberel.jjk.technique.strawdoll.StrawDollTechnique;
import com.melberel.jjk.technique.taijutsu.TaijutsuTechnique;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;
import com.melberel.jjk.technique.umibozu.DrownedSeaTechnique;
import com.melberel.jjk.technique.vessel.VesselTechnique;
import com.melberel.jjk.technique.yuki.StarRageTechnique;

/**
 * Creates every cursed technique and registers it in {@link TechniqueRegistry}. Rika, Taijutsu,
 * Heavenly Restriction, the Inventory Curse and Sukuna's vessel are hidden: found by id, never listed or rolled.
 * Shrine + Ten Shadows and Copy + Curse Manipulation are the declared pairs.
 * Registration order is the order of {@link TechniqueRegistry#all} and of its rolls.
 */
public final class ModTechniques {

    /**
     * These instances are built when the class initializes, which happens no later than the first
     * call to init, so each field holds exactly the object that init later registers. A technique
     * added here still needs its own register call below, because a field alone puts nothing in
     * the registry.
     */
    public static final LimitlessTechnique LIMITLESS = new LimitlessTechnique();
    public static final ShrineTechnique SHRINE = new ShrineTechnique();
    public static final DisasterFlamesTechnique DISASTER_FLAMES = new DisasterFlamesTechnique();
    public static final DisasterTidesTechnique DISASTER_TIDES = new DisasterTidesTechnique();
    public static final IdleTransfigurationTechnique IDLE_TRANSFIGURATION = new IdleTransfigurationTechnique();
    /**
     * TEN_SHADOWS, like SHRINE and COPY, is also passed to the pair calls at the end of init.
     */
    public static final TenShadowsTechnique TEN_SHADOWS = new TenShadowsTechnique();
    public static final IdleDeathGambleTechnique IDLE_DEATH_GAMBLE = new IdleDeathGambleTechnique();
    public static final DeadlySentencingTechnique DEADLY_SENTENCING = new DeadlySentencingTechnique();
    public static final CopyTechnique COPY = new CopyTechnique();
    public static final ProjectionSorceryTechnique PROJECTION_SORCERY = new ProjectionSorceryTechnique();
    public static final RatioTechnique RATIO = new RatioTechnique();
    public static final SoloForbiddenAreaTechnique SOLO_FORBIDDEN_AREA = new SoloForbiddenAreaTechnique();

    /** Registers them all; the mod constructor calls it before anything looks a technique up. */
    public static void init() {
        // The fielded techniques are registered first, in the same sequence as their fields.
        // Inserting a line anywhere in this method shifts the position of every entry after it,
        // while appending a line leaves earlier positions unchanged.
        TechniqueRegistry.register(LIMITLESS);
        TechniqueRegistry.register(SHRINE);
        TechniqueRegistry.register(DISASTER_FLAMES);
        TechniqueRegistry.register(DISASTER_TIDES);
        TechniqueRegistry.register(IDLE_TRANSFIGURATION);
        TechniqueRegistry.register(TEN_SHADOWS);
        TechniqueRegistry.register(IDLE_DEATH_GAMBLE);
        TechniqueRegistry.register(DEADLY_SENTENCING);
        TechniqueRegistry.register(COPY);
        TechniqueRegistry.register(PROJECTION_SORCERY);
        TechniqueRegistry.register(RATIO);
        TechniqueRegistry.register(SOLO_FORBIDDEN_AREA);
        // ExampleTechnique lives in this package, which is why it has no import; it goes through
        // plain register like the techniques around it.
        TechniqueRegistry.register(new ExampleTechnique());
        TechniqueRegistry.register(new JacobsLadderTechnique());
        TechniqueRegistry.register(new BlackBirdTechnique());
        TechniqueRegistry.register(new BloodManipulationTechnique());
        TechniqueRegistry.register(new BoogieWoogieTechnique());
        TechniqueRegistry.register(new CursedCockroachesTechnique());
        TechniqueRegistry.register(new ConstructionTechnique());
        TechniqueRegistry.register(new CursedSpeechTechnique());
        // This is the only inline technique whose instance is kept. register hands it back typed
        // as CurseManipulationTechnique, and the local is needed for the pair at the end of the
        // method, since no field holds it.
        CurseManipulationTechnique curseManipulation = TechniqueRegistry.register(new CurseManipulationTechnique());
        TechniqueRegistry.register(new TrailShikigamiTechnique());
        TechniqueRegistry.register(new DisasterPlantsTechnique());
        TechniqueRegistry.register(new DivergentFistTechnique());
        TechniqueRegistry.register(new ExplosiveFleshTechnique());
        TechniqueRegistry.register(new RawCursedEnergyTechnique());
        TechniqueRegistry.register(new MiraclesTechnique());
        TechniqueRegistry.register(new IceFormationTechnique());
        // The Inventory Curse goes through registerHidden even though it sits among the visible
        // registrations; the remaining hidden entries are grouped after the last visible one.
        TechniqueRegistry.registerHidden(new InventoryCurseTechnique());
        TechniqueRegistry.register(new MythicalBeastAmberTechnique());
        TechniqueRegistry.register(new PuppetTechnique());
        TechniqueRegistry.register(new AirplaneHairTechnique());
        TechniqueRegistry.register(new ComedianTechnique());
        TechniqueRegistry.register(new ContractRepossessionTechnique());
        TechniqueRegistry.register(new DaidoSwordTechnique());
        TechniqueRegistry.register(new GWarstaffTechnique());
        TechniqueRegistry.register(new HelicopterHairTechnique());
        TechniqueRegistry.register(new LoveRendezvousTechnique());
        TechniqueRegistry.register(new ParalyzingGazeTechnique());
        TechniqueRegistry.register(new SkyManipulationTechnique());
        TechniqueRegistry.register(new SmallpoxDeityTechnique());
        TechniqueRegistry.register(new PhotoTechnique());
        TechniqueRegistry.register(new ChochinChoirTechnique());
        TechniqueRegistry.register(new GakiOTechnique());
        TechniqueRegistry.register(new GashadokuroTechnique());
        TechniqueRegistry.register(new KashaTechnique());
        TechniqueRegistry.register(new NureOnnaTechnique());
        TechniqueRegistry.register(new OkubiTechnique());
        TechniqueRegistry.register(new OmukadeTechnique());
        TechniqueRegistry.register(new OnamazuTechnique());
        TechniqueRegistry.register(new RatKingTechnique());
        TechniqueRegistry.register(new RushHourTechnique());
        TechniqueRegistry.register(new TekeTekeTechnique());
        TechniqueRegistry.register(new YamataTechnique());
        TechniqueRegistry.register(new RotTechnique());
        TechniqueRegistry.register(new GraniteBlastTechnique());
        TechniqueRegistry.register(new SixEyesTechnique());
        TechniqueRegistry.register(new AkaMantoTechnique());
        TechniqueRegistry.register(new AkuroTechnique());
        TechniqueRegistry.register(new DarumaTechnique());
        TechniqueRegistry.register(new HasshakuTechnique());
        TechniqueRegistry.register(new KangitenTechnique());
        TechniqueRegistry.register(new TsuchigumoTechnique());
        TechniqueRegistry.register(new SteamSorceryTechnique());
        TechniqueRegistry.register(new StrawDollTechnique());
        TechniqueRegistry.register(new DrownedSeaTechnique());
        TechniqueRegistry.register(new StarRageTechnique());
        // From here on every call is registerHidden, so these five entries come after all the
        // visible ones in registration order.
        TechniqueRegistry.registerHidden(new RikaTechnique());
        TechniqueRegistry.registerHidden(new HeavenlyTechnique());
        TechniqueRegistry.registerHidden(new TaijutsuTechnique());
        // One VesselTechnique class backs two hidden entries: each instance is built with a
        // different id constant, ID and ID_PLAIN, so each of the two ids has its own registered
        // object.
        TechniqueRegistry.registerHidden(new VesselTechnique(VesselTechnique.ID));
        TechniqueRegistry.registerHidden(new VesselTechnique(VesselTechnique.ID_PLAIN));
        // Pairs are declared only after every registration, so both partners of each pair are
        // already in the registry when pair runs. pair takes the technique objects themselves,
        // which is why the Curse Manipulation instance had to be kept in a local.
        TechniqueRegistry.pair(SHRINE, TEN_SHADOWS);
        TechniqueRegistry.pair(COPY, curseManipulation);
    }

    /**
     * The constructor is private and empty: the class only carries static fields and init, and is
     * never instantiated.
     */
    private ModTechniques() {
    }
}
