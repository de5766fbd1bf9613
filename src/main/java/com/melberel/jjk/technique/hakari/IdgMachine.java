package com.melberel.jjk.technique.hakari;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.technique.hakari.IdgOdds.Mode;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The slot machine behind the Idle Death Gamble domain: indicators queue spins, a riichi plays
 * one of four staged scenarios, a jackpot picks the next mode, and the consecutive effect rewinds
 * a heavy exchange.
 */
public final class IdgMachine {
    public static final int REACH = 512;
    public static final int JACKPOT_BIT = 1 << 10;
    public static final int BOOT = 0x80000000;
    /** The prop cap for the stage. */
    public static final int MAX_PROPS = 60;

    public enum Phase { IDLE, SPIN, RIICHI, RESULT, JACKPOT, SILENCE }

    Mode mode = Mode.NORMAL;
    Phase phase = Phase.IDLE;
    int phaseAge, idleAge;

    final ArrayDeque<Integer> hold = new ArrayDeque<>();

    int reelLeft, reelRight, reelCenter;
    int colour;
    int scenario;
    boolean win, yume, amano, forced;
    int consecutive;
    /** The domain age of the last consecutive-effect replay. */
    int lastConsecutive = -100;
    /** Ticks left on the "consecutive effect" screen text (only drawn while this is non-zero). */
    int consecutivePlate;
    /** Ticks until the machine boots. 0 once live. */
    int bootLeft = 34;

    /** Persistent-data keys that carry a jackpot's next mode into the following domain. */
    public static final String MODE_TAG = "jjk_idg_mode", MODE_UNTIL = "jjk_idg_mode_until";
    int ballCount;

    final Random rnd;
    final List<DomainProp> stage = new ArrayList<>();
    final Map<String, DomainProp> named = new HashMap<>();
    /** Per-tick snapshots for consecutive-effect rewind (owner pos/hp + nearby LivingEntity pos). */
    final ArrayDeque<Snap> history = new ArrayDeque<>();

    /** Debug/cast overrides: the next spin's scenario and outcome (null = random). */
    @Nullable Integer debugScenario;
    @Nullable Boolean debugWin;
    /** The last settled spin: 0 none, 1 hazure, 2 reach hazure, 3 JACKPOT. */
    public int lastOutcome;
    /** Spins in this session. */
    public int spins;
    /** How many of the three reels have landed. */
    int reelsShown;

    record Snap(Vec3 ownerPos, float hp, Map<UUID, Vec3> others) {}

    IdgMachine(long seed) {
        rnd = new Random(seed);
    }

    @Nullable
    public static IdgMachine of(DomainManager.Domain d) {
        return d.extra.get("idg") instanceof IdgMachine m ? m : null;
    }

    static void start(DomainManager.Domain d, LivingEntity owner) {
        IdgMachine m = new IdgMachine(d.level.getRandom().nextLong());
        CompoundTag tag = owner.getPersistentData();
        // a mode won by an earlier jackpot carries over until it expires (consumed here)
        if (d.level.getGameTime() < tag.getLongOr(MODE_UNTIL, 0L)) {
            try {
                m.mode = Mode.valueOf(tag.getStringOr(MODE_TAG, "NORMAL"));
            } catch (IllegalArgumentException ignored) {
                // unknown mode name: stay on NORMAL
            }
        }
        // Both keys are removed whether or not the mode was applied, so a carried mode is used by
        // at most one domain.
        tag.remove(MODE_TAG);
        tag.remove(MODE_UNTIL);
        d.extra.put("idg", m);
        d.syncParam(1, m.mode.ordinal());
        JJK.devLog("[IDG] machine on, mode {}", m.mode);
    }

    /** Some techniques cast inside the domain queue an indicator. */
    static void onCast(DomainManager.Domain d, LivingEntity caster, String techniqueId) {
        IdgMachine m = of(d);
        if (m == null) return;
        boolean prime = switch (techniqueId) {
            case "shutter_doors" -> true;
            // Every eighth ball barrage primes an indicator; ballCount is never reset in the
            // machine's life.
            case "ball_barrage" -> ++m.ballCount % 8 == 0;
            case "rough_energy" -> m.rnd.nextFloat() < 0.4f;
            case "rush" -> m.rnd.nextFloat() < 0.6f;
            default -> false;
        };
        if (prime) m.indicator(d, caster, 0);
    }

    /**
     * Queue one indicator on the hold (capacity 4). A colour of 0 or less is rolled. Returns the
     * queued colour, or 0 when the hold is full.
     */
    public int indicator(DomainManager.Domain d, LivingEntity owner, int forceColour) {
        // The hold keeps at most four colours, matching the four three-bit hold fields on the
        // screen.
        if (hold.size() >= 4) return 0;
        // Any forced colour above 0 is used as given; the screen keeps only its low three bits.
        int col = forceColour > 0 ? forceColour : IdgOdds.rollColour(mode,
                data(owner).has(Trait.FORTUNATE), rnd);
        hold.add(col);
        idleAge = 0;
        Vec3 at = owner.position().add(0, 1.2, 0);
        int rgb = colourRgb(col);
        Fx.burst(d.level, Fx.dust(rgb, 1.4f), at, 16, 0.25f);
        Fx.glow(d.level, at, rgb, 1.2f, 8);
        Fx.sound(d.level, at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 1.4f + col * 0.15f);
        if (col == 4)
            Fx.sound(d.level, at, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.6f);
        JJK.devLog("[IDG] indicator {} (hold {})", col, hold.size());
        sync(d);
        return col;
    }

    public static int colourRgb(int c) {
        return switch (c) {
            case 1 -> 0x5CFF7A;
            case 2 -> 0xFF3C3C;
            case 3 -> 0xFFD23C;
            case 4 -> 0xFF8CF0;
            default -> 0xFFFFFF;
        };
    }

    // ---- tick ----

    void tick(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        ServerLevel level = d.level;
        record(owner, inside);
        // boot: three lever clicks as the machine comes on
        if (bootLeft > 0 && --bootLeft == 0) {
            for (int k = 0; k < 3; k++) {
                int lamp = k;
                Scheduler.later(k * 4, () -> sound(d, SoundEvents.LEVER_CLICK, 0.8f, 1.4f + lamp * 0.15f));
            }
            // the reels start on random numbers
            reelLeft = 1 + rnd.nextInt(7);
            reelRight = 1 + rnd.nextInt(7);
            reelCenter = 1 + rnd.nextInt(7);
            sync(d);
        }
        ambience(d);
        trainHits(d, owner);     // moving trains knock back whoever they run into
        express(d, owner);       // a passing express, now and then
        // The screen is resynced once when the plate runs out so the text disappears.
        if (consecutivePlate > 0 && --consecutivePlate == 0) sync(d);
        boolean busy = owner.getPersistentData().getBooleanOr("jjk_reels_busy", false);

        phaseAge++;
        switch (phase) {
            case IDLE -> {
                if (busy || !booted() || IdleDeathGambleTechnique.jackpot(owner)) return;
                // auto-indicate after 100 idle ticks with an empty hold
                if (hold.isEmpty() && ++idleAge >= 100) {
                    indicator(d, owner, 1);
                }
                // A queued indicator waits more than 10 ticks in IDLE before spinning, giving the
                // RESULT screen time.
                if (!hold.isEmpty() && phaseAge > 10)
                    spin(d, owner);
            }
            case SPIN -> spinTick(d, owner);
            case RIICHI, SILENCE -> riichiTick(d, owner);
            case RESULT -> {
                // RESULT lasts 10 ticks before the machine can spin again.
                if (phaseAge >= 10) setPhase(d, Phase.IDLE);
            }
            case JACKPOT -> jackpotTick(d, owner);
        }
    }

    void setPhase(DomainManager.Domain d, Phase p) {
        phase = p;
        phaseAge = 0;
        d.syncParam(2, p.ordinal());
        sync(d);
    }

    // ---- the spin ----

    void spin(DomainManager.Domain d, LivingEntity owner) {
        colour = hold.poll();
        spins++;
        // four consecutive effects force the next spin to win
        forced = consecutive >= 4;
        // group notice on 8% of spins; one in 16 of those is a certain win
        boolean grouping = rnd.nextDouble() < 0.08;
        if (grouping && rnd.nextInt(16) == 0) forced = true;
        // a pending rig forces the win
        if (IdleDeathGambleTechnique.takeRig(owner)) forced = true;
        if (grouping) groupNotice(d, owner, forced);
        // Colour 4 always reaches riichi; other colours roll against the mode's riichi chance.
        boolean hit = forced || colour == 4 || rnd.nextDouble() < IdgOdds.pRiichi(colour, mode);
        // A debug override forces riichi even when the roll missed, so the forced scenario always
        // plays.
        if (debugScenario != null) hit = true;     // debug spins always reach riichi
        if (hit) {
            int num = IdgOdds.jackpotNumber(rnd);
            reelLeft = reelRight = num;
            // A forced spin always plays scenario 3.
            scenario = debugScenario != null ? debugScenario : (forced ? 3 : IdgOdds.rollScenario(colour, rnd));
            yume = (colour == 3 || colour == 4) && rnd.nextDouble() < 0.5;
            amano = rnd.nextDouble() < 0.15;
            win = debugWin != null ? debugWin
                    : forced || rnd.nextDouble() < IdgOdds.pSuccess(scenario, colour, mode, yume, amano);
            // a miss lands the centre reel one number away
            reelCenter = win ? num
                    : 1 + Math.floorMod(num - 1 + (rnd.nextBoolean() ? 1 : -1), 7);
        } else {
            reelLeft = 1 + rnd.nextInt(7);
            // Right differs from left so a non-hit spin can never look like a riichi in spinTick.
            do
                reelRight = 1 + rnd.nextInt(7);
            while (reelRight == reelLeft);
            reelCenter = 1 + rnd.nextInt(7);
            win = false;
        }
        // Overrides apply to exactly one spin and are cleared even when the spin did not use them.
        debugScenario = null;
        debugWin = null;
        reelsShown = 0;
        setPhase(d, Phase.SPIN);
        sound(d, SoundEvents.LEVER_CLICK, 1.0f, 0.9f);
        sound(d, SoundEvents.PISTON_EXTEND, 0.5f, 1.8f);
        JJK.devLog("[IDG] spin {} colour {} -> L{} R{} C{} riichi {} win {}",
                spins, colour, reelLeft, reelRight, reelCenter, reelLeft == reelRight, win);
    }

    void spinTick(DomainManager.Domain d, LivingEntity owner) {
        int[] t = IdgOdds.stops(mode);
        if (phaseAge == t[0]) land(d, 1, 1.4f);
        if (phaseAge == t[1]) {
            land(d, 2, 1.55f);
            // Equal left and right reels hand over to the riichi before the third stop, so the
            // plain-miss branch below only runs for unequal reels.
            if (reelLeft == reelRight) {
                riichiStart(d, owner);
                return;
            }
        }
        if (phaseAge == t[2]) {
            land(d, 3, 1.7f);
            // a plain miss
            owner.getPersistentData().putInt("jjk_reels_missed",
                    owner.getPersistentData().getIntOr("jjk_reels_missed", 0) + 1);
            sound(d, SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f, 0.6f);
            lastOutcome = 1;
            setPhase(d, Phase.RESULT);
        }
    }

    void land(DomainManager.Domain d, int count, float pitch) {
        reelsShown = count;
        sound(d, SoundEvents.LEVER_CLICK, 0.9f, pitch);
        sound(d, SoundEvents.NOTE_BLOCK_HAT.value(), 0.9f, pitch);
        sync(d);
    }

    // ---- riichi: the world changes around the three numbers ----

    void riichiStart(DomainManager.Domain d, LivingEntity owner) {
        setPhase(d, Phase.RIICHI);
        d.syncParam(3, colour);   // the riichi's indicator colour
        sound(d, SoundEvents.BELL_BLOCK, 1.2f, 1.6f);
        for (int k = 0; k < 4; k++) {   // rising chimes
            int beat = k;
            Scheduler.later(2 + k * 2, () -> sound(d, SoundEvents.NOTE_BLOCK_CHIME.value(),
                    1.0f, 1.2f + beat * 0.2f));
        }
        IdgDomain.Axis ax = IdgDomain.axis(d);
        // the riichi number card sweeps across
        DomainProp card = spawn(d, PropKind.CHARACTER_CARD, IdgDomain.pos(d, ax, 5, -18, 5), ax.yaw(-1, false), 1.6f);
        if (card != null) {
            card.setVariant(reelLeft);
            card.glideTo(IdgDomain.pos(d, ax, 5, 18, 5), 14, DomainProp.Ease.LINEAR);
            card.lifetime(16);
        }
        if (yume) {
            DomainProp train = spawn(d, PropKind.CHARACTER_CARD, IdgDomain.pos(d, ax, 26, 7.5, -12),
                    ax.yaw(-1, false), 2.2f);
            if (train != null) {
                train.setVariant(3);
                train.glideTo(IdgDomain.pos(d, ax, 26, 7.5, 1), 20, DomainProp.Ease.OUT);
            }
        }
        JJK.LOGGER.info("[IDG] riichi {} on {} (colour {}, yume {}, amano {})",
                SCENARIO_NAMES[scenario], reelLeft, colour, yume, amano);
    }

    static final String[] SCENARIO_NAMES = {"transit", "seat", "potty", "final"};

    /** Damage a moving train deals to whoever it hits. */
    public static final float TRAIN_DAMAGE = 14f;

    /** Idle ticks between expresses. */
    public static final int EXPRESS_EVERY = 320;

    int scenarioEnd() {
        return 20 + IdgOdds.SCENARIO_TICKS[scenario];
    }

    void riichiTick(DomainManager.Domain d, LivingEntity owner) {
        // The first 20 riichi ticks are the intro (card sweep and chimes); scenario time starts at
        // 0 after them.
        int local = phaseAge - 20;
        if (local >= 0) {
            switch (scenario) {
                case 0 -> transit(d, local);
                case 1 -> seat(d, local);
                case 2 -> potty(d, local);
                default -> finalTrain(d, local);
            }
            // the amano card appears halfway through the scenario
            if (amano && local == IdgOdds.SCENARIO_TICKS[scenario] / 2) {
                IdgDomain.Axis ax = IdgDomain.axis(d);
                DomainProp card = spawn(d, PropKind.CHARACTER_CARD, IdgDomain.pos(d, ax, 8, 16, 1),
                        ax.yaw(-1, false), 1.4f);
                if (card != null) {
                    card.setVariant(2);
                    card.glideTo(IdgDomain.pos(d, ax, 8, 8.5, 1), 10, DomainProp.Ease.OUT_BACK);
                    sound(d, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f, 1.9f);
                }
            }
        }
        // scenarioEnd adds the same 20-tick intro, so the scenario runs for exactly its
        // SCENARIO_TICKS.
        if (phaseAge >= scenarioEnd()) {
            land(d, 3, 1.7f);
            if (win) jackpotStart(d, owner);
            else {
                owner.getPersistentData().putInt("jjk_reels_missed",
                        owner.getPersistentData().getIntOr("jjk_reels_missed", 0) + 1);
                sound(d, SoundEvents.NOTE_BLOCK_BASS.value(), 1.0f, 0.5f);
                sound(d, SoundEvents.NOTE_BLOCK_BASS.value(), 1.0f, 0.45f);
                lastOutcome = 2;
                // A missed riichi lets its props fade over 20 ticks instead of vanishing.
                clearStage(20);
                d.syncParam(3, 0);
                setPhase(d, Phase.RESULT);
            }
        }
    }

    /** Riichi scenario 0: a walk up to the ticket gates, which open only on a win. */
    void transit(DomainManager.Domain d, int t) {
        IdgDomain.Axis ax = IdgDomain.axis(d);
        if (t == 0) for (int i = -2; i <= 2; i++) {
            DomainProp gate = spawn(d, PropKind.TICKET_GATE, IdgDomain.pos(d, ax, 12, i * 3.0, -2.5),
                    ax.yaw(-1, false), 1.3f);
            if (gate != null) {
                gate.glideTo(IdgDomain.pos(d, ax, 12, i * 3.0, 0), 10, DomainProp.Ease.OUT_BACK);
                if (i == 0) named.put("gate", gate);
            }
        }
        if (t == 10) {
            DomainProp yuki = spawn(d, PropKind.CHARACTER_CARD, IdgDomain.pos(d, ax, -2, 1.4, 0),
                    ax.yaw(1, false), 0.8f);
            if (yuki != null) {
                yuki.setVariant(7);
                named.put("yuki", yuki);
            }
        }
        DomainProp yuki = named.get("yuki");
        if (yuki != null && t >= 10 && t < 70 && (t - 10) % 6 == 0) {
            // Six glides of 6 ticks each step from -2 toward 10.5, ending at tick 64.
            double along = -2 + (t - 10) / 60.0 * 12.5;   // ends at 10.5
            int step = (t - 10) / 6;
            yuki.glideTo(IdgDomain.pos(d, ax, along, 1.4, step % 2 == 0 ? 0.25 : 0.0),
                    6, DomainProp.Ease.LINEAR);
            yuki.setTilt(step % 2 == 0 ? 6 : -6);
        }
        if (t == 50 || t == 56 || t == 62) sound(d, SoundEvents.NOTE_BLOCK_BELL.value(), 1.0f,
                t == 62 ? 1.5f : t == 56 ? 1.3f : 1.2f);
        if (t == 75) {
            DomainProp gate = named.get("gate");
            if (win) {
                if (gate != null) gate.setState(1);
                sound(d, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 1.8f);
                Scheduler.later(3, () -> sound(d, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 1.4f));
                if (yuki != null) {
                    yuki.setTilt(0);
                    yuki.glideTo(IdgDomain.pos(d, ax, 17, 1.4, 0), 14, DomainProp.Ease.OUT);
                }
            } else {
                if (gate != null) gate.setState(2);
                sound(d, SoundEvents.NOTE_BLOCK_BASS.value(), 1.2f, 0.5f);
                Scheduler.later(4, () -> sound(d, SoundEvents.NOTE_BLOCK_BASS.value(), 1.2f, 0.5f));
                sound(d, SoundEvents.IRON_DOOR_CLOSE, 1.0f, 0.8f);
                if (yuki != null) {
                    // on a miss she walks into the closed gate
                    yuki.glideTo(IdgDomain.pos(d, ax, 9, 1.4, 0), 6, DomainProp.Ease.OUT);
                    yuki.setTilt(-75);
                }
            }
        }
    }

    /** Riichi scenario 1: a train stops and the seat is contested. */
    void seat(DomainManager.Domain d, int t) {
        IdgDomain.Axis ax = IdgDomain.axis(d);
        if (t == 0) train(d, ax, true);
        if (t == 40) {   // the doors open
            DomainProp car = named.get("train");
            if (car != null) car.setState(1);
            sound(d, SoundEvents.PISTON_EXTEND, 1.0f, 0.8f);
            DomainProp yuki = spawn(d, PropKind.CHARACTER_CARD, IdgDomain.pos(d, ax, 2.3, -6, 0),
                    ax.yaw(1, true), 0.75f);
            if (yuki != null) {
                yuki.setVariant(7);
                named.put("yuki", yuki);
            }
            for (int r = 0; r < 3; r++) {   // three rivals for the seat
                DomainProp rival = spawn(d, PropKind.CHARACTER_CARD,
                        IdgDomain.pos(d, ax, 0.5 + r * 1.6, -7.5 - r * 0.6, 0), ax.yaw(1, true), 0.75f);
                if (rival != null) {
                    rival.setVariant(8);
                    named.put("rival" + r, rival);
                }
            }
        }
        if (t == 46) {   // the fight for the seat
            DomainProp yuki = named.get("yuki");
            if (yuki != null) yuki.glideTo(IdgDomain.pos(d, ax, 2.3, win ? -1.8 : -3.2, 0),
                    win ? 16 : 26, DomainProp.Ease.IN_OUT);
            for (int r = 0; r < 3; r++) {
                DomainProp rival = named.get("rival" + r);
                if (rival != null) rival.glideTo(IdgDomain.pos(d, ax, 2.3 + (r - 1) * 0.6, -1.8, 0),
                        win ? 30 : 16, DomainProp.Ease.IN_OUT);
            }
        }
        if (t == 66) {
            DomainProp yuki = named.get("yuki");
            if (win) {
                if (yuki != null) {
                    yuki.glideTo(IdgDomain.pos(d, ax, 2.3, 0, 0.4), 6, DomainProp.Ease.OUT);  // she lands
                    yuki.setScale(0.5f);
                    Fx.burst(d.level, Fx.dust(0xFFF2A0, 1.2f), yuki.position().add(0, 1, 0), 30, 0.2f);
                }
                sound(d, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 1.6f);
            }
        }
        if (t == 72) {   // the doors shut
            DomainProp car = named.get("train");
            if (car != null) car.setState(0);
            sound(d, SoundEvents.IRON_DOOR_CLOSE, 1.2f, 0.6f);
            if (!win) {
                sound(d, SoundEvents.ANVIL_LAND, 0.6f, 0.9f);    // the seat you didn't get
                DomainProp yuki = named.get("yuki");
                if (yuki != null) {
                    yuki.glideTo(IdgDomain.pos(d, ax, 2.3, -6, 0), 8, DomainProp.Ease.OUT);
                    yuki.setTilt(-70);
                }
            }
            // the rivals leave either way
            for (int r = 0; r < 3; r++) {
                DomainProp rival = named.remove("rival" + r);
                if (rival != null) rival.discard();
            }
            // on a win she boarded and leaves with the train
            if (win) {
                DomainProp yuki = named.remove("yuki");
                if (yuki != null) yuki.discard();
            }
        }
        if (t == 78) departTrain(d, ax);
    }

    /** Riichi scenario 2: station signs rush past until the last board stops or passes. */
    void potty(DomainManager.Domain d, int t) {
        IdgDomain.Axis ax = IdgDomain.axis(d);
        if (t == 0) {
            DomainProp h = spawn(d, PropKind.CHARACTER_CARD, IdgDomain.pos(d, ax, 4, -3.5, 0),
                    ax.yaw(1, true), 0.7f);
            if (h != null) {
                h.setVariant(4);
                named.put("hiro", h);
            }
        }
        DomainProp hiro = named.get("hiro");
        if (hiro != null && t % 4 == 0 && t < 80)   // anxiety afterimage
            Fx.spawn(d.level, Fx.dust(0x8CC8FF, 0.8f), hiro.position().add(0, 2.2, 0), 2, 0.4, 0.01);
        // three signs pass, one every 20 ticks
        int[] variants = {2, 3, 2};
        for (int b = 0; b < 3; b++) if (t == b * 20) {
            DomainProp board = spawn(d, PropKind.STATION_SIGN, IdgDomain.pos(d, ax, 34, 2.5, 0),
                    ax.yaw(-1, true), 1.4f);
            if (board != null) {
                board.setVariant(variants[b]);
                board.glideTo(IdgDomain.pos(d, ax, -34, 2.5, 0), 14, DomainProp.Ease.LINEAR);
                board.lifetime(16);
                sound(d, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.6f, 1.4f);
            }
        }
        // the last board stops on a win and passes on a miss
        if (t == 60) {
            DomainProp board = spawn(d, PropKind.STATION_SIGN, IdgDomain.pos(d, ax, 34, 2.5, 0),
                    ax.yaw(-1, true), 1.4f);
            if (board != null) {
                board.setVariant(1);
                named.put("board", board);
                if (win)
                    board.glideTo(IdgDomain.pos(d, ax, 4, 2.5, 0), 34, DomainProp.Ease.OUT);
                else {
                    board.glideTo(IdgDomain.pos(d, ax, -34, 2.5, 0), 16, DomainProp.Ease.LINEAR);
                    board.lifetime(18);
                }
                sound(d, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.7f, 1.2f);
            }
        }
        if (t == 96 && hiro != null) {   // the verdict
            if (win) {
                sound(d, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 1.7f);   // he nods
                hiro.glideTo(hiro.position().add(0, 0.8, 0), 4, DomainProp.Ease.OUT);
                // The nod's return checks the prop still exists, since the stage may be cleared
                // within those 5 ticks.
                Scheduler.later(5, () -> {
                    if (!hiro.isRemoved()) hiro.glideTo(hiro.position().add(0, -0.8, 0),
                            4, DomainProp.Ease.IN);
                });
            } else {   // he shakes his head at you
                hiro.setTilt(12);
                Scheduler.later(3, () -> hiro.setTilt(-12));
                Scheduler.later(6, () -> hiro.setTilt(10));
            }
        }
    }

    /**
     * Riichi scenario 3: the final train comes and goes, the machine falls silent, and the
     * reunion card appears only on a win.
     */
    void finalTrain(DomainManager.Domain d, int t) {
        IdgDomain.Axis ax = IdgDomain.axis(d);
        if (t == 0) {   // the pair, waiting on either side
            DomainProp yuki = spawn(d, PropKind.CHARACTER_CARD, IdgDomain.pos(d, ax, 4, -6.5, 0),
                    ax.yaw(1, true), 0.9f);
            if (yuki != null) {
                yuki.setVariant(7);
                named.put("yuki", yuki);
            }
            DomainProp yume = spawn(d, PropKind.CHARACTER_CARD, IdgDomain.pos(d, ax, 4, 6.5, 0),
                    ax.yaw(-1, true), 0.9f);
            if (yume != null) {
                yume.setVariant(3);
                named.put("yume", yume);
            }
        }
        if (t == 10) train(d, ax, true);
        if (t == 50) {   // the doors open
            DomainProp car = named.get("train");
            if (car != null) car.setState(1);
            sound(d, SoundEvents.PISTON_EXTEND, 1.0f, 0.8f);
        }
        if (t == 80) {
            DomainProp car = named.get("train");
            if (car != null) car.setState(0);
            sound(d, SoundEvents.IRON_DOOR_CLOSE, 1.2f, 0.6f);
        }
        if (t == 85) {   // the second card leaves with the train
            DomainProp yume = named.remove("yume");
            if (yume != null) yume.discard();
            departTrain(d, ax);
        }
        if (t == 125) {
            // switch to SILENCE without resetting phaseAge: the scenario clock keeps running
            phase = Phase.SILENCE;
            d.syncParam(2, Phase.SILENCE.ordinal());
        }
        if (t == 149 && win) {   // the reunion
            DomainProp hime = spawn(d, PropKind.CHARACTER_CARD, IdgDomain.pos(d, ax, 5.4, -6.5, 0),
                    ax.yaw(1, true), 0.9f);
            if (hime != null) {
                hime.setVariant(3);
                hime.special();
                Fx.burst(d.level, Fx.dust(0xFF7FB8, 1.6f), hime.position().add(0, 1.5, 0), 50, 0.3f);
                Fx.burst(d.level, ParticleTypes.HEART, hime.position().add(0, 2, 0), 12, 0.2f);
            }
            sound(d, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.4f, 1.5f);
            sound(d, SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 1.2f);
        }
    }

    /** A train comes in from down the line and stops at the platform. */
    void train(DomainManager.Domain d, IdgDomain.Axis ax, boolean spawnFar) {
        DomainProp car = spawn(d, PropKind.TRAIN_CAR,
                IdgDomain.pos(d, ax, 48, 0, 0), ax.yaw(1, false), 1.0f);
        if (car == null) return;
        named.put("train", car);
        // The car reaches the platform after 40 ticks; the wheel check sound plays at 36.
        car.glideTo(IdgDomain.pos(d, ax, 0, 0, 0), 40, DomainProp.Ease.OUT);
        sound(d, SoundEvents.MINECART_RIDING, 1.4f, 0.6f);
        Scheduler.later(36, () -> sound(d, SoundEvents.ANVIL_PLACE, 0.4f, 1.8f));  // wheel check
    }

    void departTrain(DomainManager.Domain d, IdgDomain.Axis ax) {
        DomainProp car = named.remove("train");
        if (car == null) return;
        car.glideTo(IdgDomain.pos(d, ax, -50, 0, 0), 40, DomainProp.Ease.IN);
        // The lifetime is two ticks longer than the 40-tick glide, so the car is gone just after
        // leaving.
        car.lifetime(42);
        sound(d, SoundEvents.MINECART_RIDING, 1.4f, 0.7f);
    }

    /**
     * Group notice: ten small trains cross high above the field, or, when the spin is already a
     * certain win, ten cards.
     */
    void groupNotice(DomainManager.Domain d, LivingEntity owner, boolean deep) {
        IdgDomain.Axis ax = IdgDomain.axis(d);
        for (int i = 0; i < 10; i++) {
            double z = -9 + (i % 5) * 4.5;
            double x = -34 + (i / 5) * 3;
            DomainProp fall = spawn(d, deep ? PropKind.CHARACTER_CARD : PropKind.TRAIN_CAR,
                    IdgDomain.pos(d, ax, x, z, 20 + (i % 3)), ax.yaw(1, false), deep ? 0.5f : 0.18f);
            if (fall != null) {
                if (deep) fall.setVariant(9);
                fall.glideTo(IdgDomain.pos(d, ax, x + 68, z, 20 + (i % 3)), 30 + i, DomainProp.Ease.LINEAR);
                fall.lifetime(32 + i);
            }
        }
        sound(d, deep ? SoundEvents.PLAYER_LEVELUP : SoundEvents.MINECART_RIDING, 0.8f, 1.6f);
    }

    // ---- trains ----

    final java.util.Map<Integer, net.minecraft.world.phys.Vec3> trainLast = new java.util.HashMap<>();
    final java.util.Map<Integer, java.util.Set<java.util.UUID>> trainHit = new java.util.HashMap<>();

    /**
     * Every moving full-size train car hits whoever is inside its hull once per pass, damaging
     * them and throwing them along its heading and out to the side.
     */
    void trainHits(DomainManager.Domain d, LivingEntity owner) {
        java.util.List<DomainProp> cars = d.props(PropKind.TRAIN_CAR);
        // forget only cars that are gone, so a passing car keeps its struck-set across ticks
        trainLast.keySet().removeIf(id -> cars.stream().noneMatch(c -> c.getId() == id));
        trainHit.keySet().retainAll(trainLast.keySet());
        IdgDomain.Axis ax = IdgDomain.axis(d);
        for (DomainProp car : cars) {
            // Scale below 0.5 excludes the 0.18-scale group notice trains.
            if (car.scale() < 0.5f) continue;   // small cars never hit
            net.minecraft.world.phys.Vec3 now = car.position();
            net.minecraft.world.phys.Vec3 prev = trainLast.put(car.getId(), now);
            // A car's first seen tick only records its position, since no step exists to tell if
            // it moves.
            if (prev == null) continue;
            net.minecraft.world.phys.Vec3 step = now.subtract(prev);
            // only a moving car hits
            if (step.lengthSqr() < 0.0002 * 2) {
                trainHit.remove(car.getId());   // still cars reset, so the next pass hits fresh
                continue;
            }
            // the car's hull in the field's frame (half-length 10, half-width 1.5, height 4.2, scaled)
            double len = 10.0f * car.scale(), wid = 1.5 * car.scale(), hgt = 4.2 * car.scale();
            // The hull's x and z half-extents are projected from the track axis (length) and side
            // axis (width), so only axis-aligned tracks give a tight box.
            double ux = Math.abs(ax.ax()) * len + Math.abs(ax.bx()) * wid;
            double uz = Math.abs(ax.az()) * len + Math.abs(ax.bz()) * wid;
            net.minecraft.world.phys.AABB hull = new net.minecraft.world.phys.AABB(
                    now.x - ux, now.y, now.z - uz, now.x + ux, now.y + hgt, now.z + uz);
            java.util.Set<java.util.UUID> seen = trainHit.computeIfAbsent(car.getId(), k -> new java.util.HashSet<>());
            net.minecraft.world.phys.Vec3 dir = step.normalize();
            for (LivingEntity e : d.level.getEntitiesOfClass(LivingEntity.class, hull,
                    e -> e != owner && e.isAlive())) {
                // The victim is marked as seen before the affects check, so an unaffected entity
                // is not tested again this pass.
                if (!seen.add(e.getUUID())) continue;   // one hit per car per victim
                if (!d.affects(e)) continue;
                Aim.technique(owner, e, TRAIN_DAMAGE);
                double side = Math.signum((e.getX() - now.x) * ax.bx() + (e.getZ() - now.z) * ax.bz());
                net.minecraft.world.phys.Vec3 thrust = new net.minecraft.world.phys.Vec3(ax.bx(), 0, ax.bz())
                        .scale(side == 0 ? 1 : side);
                Aim.push(e, dir.scale(2.4).add(thrust.scale(1.1)).add(0, 0.75, 0));
                net.minecraft.world.phys.Vec3 at = e.position().add(0, 1, 0);
                Fx.impact(d.level, at, 0xD8DEE6, 1.6f);   // pale train-white
                Fx.sound(d.level, at, SoundEvents.ANVIL_LAND, 1.2f, 0.6f);  // the ramming carriage
                Fx.sound(d.level, at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4f, 0.7f);
                JJK.LOGGER.info("[IDG] the train hit {}", e.getName().getString());
            }
        }
    }

    /** Idle ticks counted towards the next express, and the last express car. */
    int expressAge;
    @Nullable
    DomainProp express;
    public boolean forceConsecutive;

    void express(DomainManager.Domain d, LivingEntity owner) {
        // the counter only runs while the machine is idle with an empty stage
        if (phase != Phase.IDLE || !stage.isEmpty() || !booted() || owner.getPersistentData()
                .getBooleanOr("jjk_reels_busy", false)) {
            expressAge = 0;
            return;
        }
        expressAge++;
        // warning bells and a dust line along the track in the last 30 ticks
        int warnAt = EXPRESS_EVERY - 30;
        // Bells ring at ticks 290, 300 and 310 of the count.
        if (expressAge >= warnAt && (expressAge - warnAt) % 10 == 0 && expressAge < EXPRESS_EVERY) {
            sound(d, SoundEvents.BELL_BLOCK, 1.0f, 1.9f);
            IdgDomain.Axis ax = IdgDomain.axis(d);
            for (int along = -34; along <= 34; along += 3) {
                net.minecraft.world.phys.Vec3 at = IdgDomain.pos(d, ax, along, 0, 0.1);
                d.level.sendParticles(Fx.dust(0xFFD23C, 1.4f), at.x, at.y, at.z, 1, 0.6, 0, 0.6, 0);
            }
        }
        if (expressAge < EXPRESS_EVERY) return;
        expressAge = 0;
        runExpress(d);
    }

    /** One express flyby. */
    public void runExpress(DomainManager.Domain d) {
        IdgDomain.Axis ax = IdgDomain.axis(d);
        int side = rnd.nextBoolean() ? 1 : -1;
        // The express is made with d.prop directly, not spawn, so it skips the prop cap and is not
        // on the stage; clearStage does not remove it.
        DomainProp car = d.prop(PropKind.TRAIN_CAR,
                IdgDomain.pos(d, ax, side * 48.0, 0, 0), ax.yaw(-side, false), 1.0f);
        car.glideTo(IdgDomain.pos(d, ax, -side * 50.0, 0, 0), 46, DomainProp.Ease.LINEAR);
        car.lifetime(48);   // gone a moment after it leaves the field
        express = car;
        sound(d, SoundEvents.MINECART_RIDING, 1.6f, 0.7f);
        sound(d, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1.2f, 1.2f);   // the passing horn
    }

    // ---- the jackpot ----

    void jackpotStart(DomainManager.Domain d, LivingEntity owner) {
        setPhase(d, Phase.JACKPOT);
        lastOutcome = 3;
        IdleDeathGambleTechnique.hit(owner);
        owner.getPersistentData().putInt("jjk_reels_missed", 0);

        // the next mode is stored for the following domain, until it expires
        Mode next = IdgOdds.modeAfter(reelLeft, rnd);
        owner.getPersistentData().putString(MODE_TAG, next.name());

        // The stored mode stays valid for 5020 + 12000 = 17020 game ticks after this jackpot;
        // start only applies it before that time.
        owner.getPersistentData().putLong(MODE_UNTIL, d.level.getGameTime() + 5020L + 12000L);

        // HIDDEN is announced as JITAN, so the hidden mode is never shown by its own ordinal.
        d.syncParam(1, next == Mode.HIDDEN ? Mode.JITAN.ordinal() : next.ordinal());
        IdgDomain.Axis ax = IdgDomain.axis(d);
        clearStage(0);
        // three big jackpot cards fly in
        for (int i = -1; i <= 1; i++) {
            DomainProp card = spawn(d, PropKind.CHARACTER_CARD,
                    IdgDomain.pos(d, ax, 30, 0, 10), ax.yaw(-1, false), 0.5f);
            if (card != null) {
                card.setVariant(reelLeft);
                card.setScale(2.2f);
                Vec3 dest = IdgDomain.pos(d, ax, 9, i * 7.5, 1.5 + (i == 0 ? 1 : 0));
                card.glideTo(dest, 14, DomainProp.Ease.OUT_BACK);
                card.special();
                // then a small hover around the destination
                DomainProp c2 = card;
                // Each card's hover is offset by its index so the three cards do not move in step.
                double phase = i;
                Scheduler.later(15, () -> {
                    if (!c2.isRemoved())
                        c2.orbit(dest.add(0.05 * Math.cos(phase), 0, 0.05 * Math.sin(phase)), 0.05, 0.09, 0);
                });
            }
        }
        sound(d, SoundEvents.PLAYER_LEVELUP, 1.4f, 0.7f);
        sound(d, SoundEvents.BELL_BLOCK, 1.4f, 1.6f);
        // fanfare
        float[] scale = {1.0f, 1.26f, 1.5f, 1.26f, 1.5f, 2.0f};
        for (int i = 0; i < scale.length; i++) {
            float pitch = scale[i];
            Scheduler.later(2 + i * 3, () -> sound(d, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.4f, pitch));
        }
        JJK.LOGGER.info("[IDG] JACKPOT {} {} {} - next mode {}", reelLeft, reelRight, reelCenter, next);
    }

    void jackpotTick(DomainManager.Domain d, LivingEntity owner) {
        if (phaseAge <= 30 && phaseAge % 2 == 0) {
            for (DomainProp bank : d.props(PropKind.PACHINKO_BANK)) {
                Vec3 at = bank.position().add(rnd.nextGaussian() * 3, 1 + rnd.nextDouble() * 3, rnd.nextGaussian() * 3);
                d.level.sendParticles(Fx.dust(0xD8DEE6, 1.1f), at.x, at.y, at.z, 2, 0.4, 0.2, 0.4, 0.02);
            }
            if (rnd.nextInt(3) == 0)
                sound(d, SoundEvents.NOTE_BLOCK_HAT.value(), 0.8f, 2.0f);
        }
        if (phaseAge == 10) {   // the gates open
            for (DomainProp g : d.props(PropKind.TICKET_GATE))
                g.setState(1);
        }
        // From tick 40 this runs every tick until the domain closes one tick later, so clearStage
        // and the close may be called more than once.
        if (phaseAge >= 40) {
            clearStage(0);
            Scheduler.later(1, () -> DomainManager.close(d));
            // The phase is set without setPhase, so no phase parameter or screen sync is sent for
            // this change.
            phase = Phase.IDLE;
        }
    }

    // ---- consecutive effect ----

    /**
     * Returns the damage the owner should take: 0 when the consecutive effect rewinds the
     * exchange. Only fires inside the owner's own domain.
     */
    public static float consecutive(LivingEntity owner, float amount) {
        DomainManager.Domain d = IdgDomain.ownDomain(owner);
        if (d == null || IdleDeathGambleTechnique.jackpot(owner)) return amount;
        IdgMachine m = of(d);
        // Fewer than 21 snapshots means there is no tick 20 back to rewind to, so the blow lands
        // in full for the first ticks of the domain.
        if (m == null || m.history.size() < 21) return amount;
        // at most four replays, at least 60 ticks apart
        if (m.consecutive >= 4 || d.age - m.lastConsecutive < 60) return amount;
        // only a heavy or lethal blow can trigger a replay
        if (amount < owner.getMaxHealth() * 0.2f && amount < owner.getHealth()) return amount;
        // replay chance by mode
        double chance = switch (m.mode) {
            case KAKUHEN, HIDDEN -> 0.60;
            case JITAN -> 0.25;
            default -> 0.35;
        };
        // A forced replay skips the roll and is consumed here; the flag is only cleared once a
        // replay actually happens.
        if (!m.forceConsecutive && m.rnd.nextDouble() >= chance) return amount;
        m.forceConsecutive = false;
        m.lastConsecutive = d.age;
            m.consecutive++;
            var snaps = m.history.toArray(new Snap[0]);
            // history holds at most 30 entries and at least 21 here, so length - 21 is the
            // snapshot taken 20 ticks before the newest one.
            Snap then = snaps[snaps.length - 21];   // the snapshot 20 ticks back
            // rewind the position; health is never lowered
            owner.teleportTo(then.ownerPos.x, then.ownerPos.y, then.ownerPos.z);
            // Health is raised back to the snapshot value only if that is higher, so a rewind
            // never costs the owner health.
            owner.setHealth(Math.max(owner.getHealth(), then.hp));
            for (var e : then.others.entrySet()) {   // nearby mobs displaced back to then
                if (d.level.getEntity(e.getKey()) instanceof LivingEntity le && le.isAlive())
                    le.teleportTo(e.getValue().x, e.getValue().y, e.getValue().z);
            }
            Vec3 at = owner.position().add(0, 1, 0);
            Fx.sphere(d.level, Fx.block(net.minecraft.world.level.block.Blocks.GLASS.defaultBlockState()),
                    at, 3.0, 60, 0.2f);
            Fx.flash(d.level, at, 0xFFFFFF, 3.0f, 6);
            Fx.sound(d.level, at, SoundEvents.GLASS_BREAK, 1.6f, 1.2f);
            Fx.sound(d.level, at, SoundEvents.GLASS_BREAK, 1.6f, 0.8f);
            m.consecutivePlate = 40;   // the screen says it
            m.sync(d);
            // The log prints consecutive + 1, one more than the replays counted so far.
            JJK.LOGGER.info("[IDG] consecutive effect x{} - the exchange replays", m.consecutive + 1);
            return 0;
    }

    public int consecutiveCount() {
        return consecutive;
    }

    /** One snapshot per tick, the last 30 kept. */
    void record(LivingEntity owner, List<LivingEntity> inside) {
        Map<UUID, Vec3> others = new HashMap<>();
        for (LivingEntity e : inside)
            if (e != owner && others.size() < 6 && e.distanceToSqr(owner) <= 256.0)
                others.put(e.getUUID(), e.position());
        history.add(new Snap(owner.position(), owner.getHealth(), others));
        // 30 snapshots cover the 20-tick rewind with some margin.
        while (history.size() > 30)
            history.poll();
    }

    // ---- ambience (intermittent, digital, low) ----

    void ambience(DomainManager.Domain d) {
        if (phase == Phase.SILENCE) return;
        if (rnd.nextInt(5) == 0) {   // soft digital clicks around the field
            Vec3 at = d.center.add(rnd.nextGaussian() * 10, 2, rnd.nextGaussian() * 10);
            Fx.sound(d.level, at, SoundEvents.NOTE_BLOCK_HAT.value(), 0.08f + rnd.nextFloat() * 0.07f, 1.6f + rnd.nextFloat() * 0.4f);
        }
        if (rnd.nextInt(60) == 0)    // a stray payout chime nobody will collect
            Fx.sound(d.level, d.center, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.1f, 1.2f + rnd.nextFloat() * 0.7f);
    }

    void sound(DomainManager.Domain d, SoundEvent e, float vol, float pitch) {
        // played above every reel screen, and more quietly at the owner
        for (DomainProp s : d.props(PropKind.REEL_SCREEN))
            Fx.sound(d.level, s.position().add(0, 5, 0), e, vol * 1.5f, pitch);
        LivingEntity owner = d.owner();
        if (owner != null)
            Fx.sound(d.level, owner.position(), e, vol * 0.6f, pitch);
    }

    // ---- screen signal ----

    public int screenState() {
        // BOOT is bit 31 alone, so a booting screen reads as a negative int with every other field
        // zero.
        if (bootLeft > 0) return BOOT;   // still booting
        int s;
        int left = reelLeft, right = reelRight, center = reelCenter;
        if (phase == Phase.SPIN || phase == Phase.RIICHI || phase == Phase.SILENCE) {
            if (reelsShown < 1) left = 0;
            if (reelsShown < 2) right = 0;
            if (reelsShown < 3) center = 0;
        }
        // Screen word layout: bits 0-2 left reel, 3-5 right, 6-8 centre (each 0 when hidden, else
        // 1-7), bit 9 REACH, bit 10 JACKPOT_BIT, 11-12 mode, 13-24 up to four hold colours of 3
        // bits each, 25-27 consecutive plate count, 28-30 riichi colour. A reel value above 7
        // would spill into the next field.
        s = left | (right << 3) | (center << 6);
        if ((phase == Phase.RIICHI || phase == Phase.SILENCE) && reelsShown < 3)
            s |= REACH;
        if (phase == Phase.JACKPOT)
            s |= JACKPOT_BIT;
        // HIDDEN shows the same screen bits as JITAN, matching the mode parameter sent at a
        // jackpot.
        int modeBits = mode == Mode.KAKUHEN ? 1 : (mode == Mode.JITAN || mode == Mode.HIDDEN ? 2 : 0);
        s |= modeBits << 11;
        int k = 0;
        for (int c : hold) {
            if (k >= 4) break;
            s |= (c & 7) << (13 + k * 3);
            k++;
        }
        // The plate shows the replay number capped at 4 in three bits; e.g. after the first replay
        // consecutive is 1, so 2 is drawn.
        if (consecutivePlate > 0) s |= Math.min(4, consecutive + 1) << 25;

        if (phase == Phase.RIICHI || phase == Phase.SILENCE)
            s |= (colour & 7) << 28;
        return s;
    }

    void sync(DomainManager.Domain d) {
        int s = screenState();
        for (DomainProp screen : d.props(PropKind.REEL_SCREEN))
            screen.setState(s);
    }

    // ---- helpers ----

    @Nullable
    DomainProp spawn(DomainManager.Domain d, PropKind k, Vec3 where, float yaw, float scale) {
        // once the domain holds MAX_PROPS props, further stage props are skipped with a warning
        if (d.props().size() >= MAX_PROPS) {
            JJK.LOGGER.warn("[IDG] prop cap {} reached - {} skipped", MAX_PROPS, k);
            return null;
        }
        DomainProp p = d.prop(k, where, yaw, scale);
        stage.add(p);
        return p;
    }

    /** Clear the stage now, or let each prop expire after the given ticks. */
    void clearStage(int lifetimeTicks) {
        // The list is copied first so the stage and name map are empty before any prop is
        // discarded.
        List<DomainProp> all = new ArrayList<>(stage);
        stage.clear();
        named.clear();
        // Zero or less discards at once; a positive value lets each prop fade out after that many
        // ticks.
        if (lifetimeTicks <= 0)
            all.forEach(Entity::discard);
        else
            for (DomainProp p : all)
                p.lifetime(lifetimeTicks);
    }

    void closed(DomainManager.Domain d, @Nullable LivingEntity owner) {
        clearStage(0);
    }

    /** Force the next spin's scenario and outcome, queuing an indicator if the hold is empty. */
    public void debugForce(DomainManager.Domain d, LivingEntity owner, int scen, boolean win) {
        debugScenario = scen;
        debugWin = win;
        if (hold.isEmpty())
            indicator(d, owner, 2);
    }

    // ---- introspection ----

    public int phaseAge() {
        return phaseAge;
    }

    public int scenario() {
        return scenario;
    }

    public Phase phase() {
        return phase;
    }

    public Mode mode() {
        return mode;
    }

    public int holdCount() {
        return hold.size();
    }

    public int[] reels() {
        return new int[] {reelLeft, reelRight, reelCenter};
    }

    public boolean booted() {
        return bootLeft <= 0;
    }

    static SorcererData data(LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }
}
