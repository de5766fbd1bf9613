package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.Metronome;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.ImplodeStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ten Shadows - shikigami summoned out of the user's shadow, the Shadow Step passive,
 * Shadow Storage and the Chimera Shadow Garden domain.
 */
public class TenShadowsTechnique extends CursedTechnique {
    public static final int SHADOW = 0x2A2238;
    // game time until which a user sunk in their shadow takes no damage
    private static final Map<UUID, Long> SUNK = new HashMap<>();
    private static final Map<UUID, Long> HELD = new HashMap<>();

    private static final Map<UUID, Roll> ROLLS = new HashMap<>();
    private static final Map<UUID, Long> LAST_DODGE = new HashMap<>();

    public TenShadowsTechnique() {
        super("ten_shadows", "Ten Shadows");
        description(
                "Shape your shadow into shikigami - dogs, a thunder bird, a toad, a serpent, an elephant... and one that no one has ever tamed.");
        colors(SHADOW, 0x8A7AFF);

        passive(
                Passive.of(
                                "Shadow Step",
                                "In low light your shadow carries you: Speed I, and mobs lose track of you sooner.")
                        .tick(TenShadowsTechnique::shadowStep));

        Oomph.init();

        addMove(
                Move.tap("divine_dogs", "Divine Dogs")
                        .desc(
                                "Summon the white and black Divine Dogs, whose bites slow their prey."
                                        + " Use again to call them back - they rest as long as they were out")
                        .unlock(Grade.GRADE_4)
                        .cost(25)
                        .cooldownSeconds(0.5f)
                        .damage(7.5f, "per hit")
                        .anim("ts_dogs")
                        .color(0x8A7AFF)
                        .releaseDelay(3)
                        .recallWhen(c -> c instanceof Player && !TenShadowsTechnique
                                .owned(c, ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK).isEmpty())
                        .requires(c -> TenShadowsTechnique
                                .live(c, ShikigamiKind.DIVINE_DOG_TOTALITY).isEmpty(),
                                "Divine Dog: Totality is out")
                        .onCast(TenShadowsTechnique::divineDogs));
        addMove(
                Move.tap("nue", "Nue")
                        .desc(
                                "Summon Nue, a great bird that climbs above your target and dives onto it with"
                                        + " lightning. Use again to call it back - it rests as long as it was out."
                                        + " (From Grade 2, double-tap jump to have a Nue carry you through the air;"
                                        + " Shift lets go)")
                        .unlock(Grade.GRADE_3)
                        .cost(45)
                        .cooldownSeconds(0.5f)
                        .damage(10, "per dive")
                        .anim("ts_nue")
                        .color(0x8A7AFF)
                        .releaseDelay(3)
                        .recallWhen(c -> c instanceof Player && !TenShadowsTechnique.nues(c).isEmpty())
                        .onCast(TenShadowsTechnique::nue));
        addMove(
                Move.tap("toad", "Toad")
                        .desc(
                                "Summon Toad, whose tongue grabs your target, yanks it to you and pins it."
                                        + " Use again to call it back - it rests as long as it was out")
                        .unlock(Grade.GRADE_3)
                        .cost(35)
                        .cooldownSeconds(0.5f)
                        .damage(8)
                        .anim("ts_toad")
                        .color(0x8A7AFF)
                        .releaseDelay(3)
                        .recallWhen(c -> TenShadowsTechnique.out(c, ShikigamiKind.TOAD))
                        .onCast(TenShadowsTechnique::toad));
        addMove(
                Move.tap("shadow_storage", "Shadow Storage")
                        .desc(
                                "Sink what's in your hand into your shadow, or draw it back out into an empty hand"
                                        + " (holding something else swaps them). Your shadow holds one item or one"
                                        + " stack, kept through death")
                        .unlock(Grade.GRADE_3)
                        .cost(0)
                        .cooldownSeconds(1f)
                        .anim("ts_shadow_storage")
                        .color(0x8A7AFF)
                        .releaseDelay(-1)
                        .requires(c -> c instanceof Player, "Players only")
                        .onCast(ctx -> {
                            LivingEntity caster = ctx.caster();
                            if (caster instanceof ServerPlayer sp) {
                                ShadowDetails.storage(sp);
                            }
                        }));
        addMove(
                Move.tap("rabbit_escape", "Rabbit Escape")
                        .desc(
                                "A swarm of shadow rabbits blinds and distracts your enemies while you vanish."
                                        + " Use again to call them back - they rest as long as they were out")
                        .unlock(Grade.GRADE_2)
                        .cost(60)
                        .cooldownSeconds(0.5f)
                        .anim("ts_rabbits")
                        .color(0x8A7AFF)
                        .releaseDelay(3)
                        .recallWhen(c -> TenShadowsTechnique.out(c, ShikigamiKind.RABBIT_ESCAPE))
                        .onCast(TenShadowsTechnique::rabbitEscape));
        addMove(
                Move.tap("great_serpent", "Great Serpent")
                        .desc(
                                "Only on a target: the Great Serpent bursts out of the ground beside you,"
                                        + " rears up and dives on it jaws first - biting it out of the air if it's"
                                        + " airborne - then coils round it, holding it still and crushing it for a few"
                                        + " seconds. Use again to call it back - it rests as long as it was out")
                        .unlock(Grade.GRADE_2)
                        .cost(90)
                        .cooldownSeconds(0.5f)
                        .needsTarget(32)
                        .damage(14, "bite + coil")
                        .anim("ts_serpent")
                        .color(0x8A7AFF)
                        .recallWhen(c -> TenShadowsTechnique.out(c, ShikigamiKind.GREAT_SERPENT))
                        .onCast(TenShadowsTechnique::greatSerpent));
        addMove(
                Move.tap("max_elephant", "Max Elephant")
                        .desc(
                                "Drop Max Elephant from the sky: a crushing crater, then a crashing wave of"
                                        + " spray that washes everything away. Use again to call it back - it"
                                        + " rests as long as it was out")
                        .unlock(Grade.GRADE_1)
                        .cost(200)
                        .cooldownSeconds(0.5f)
                        .damage(25, "AoE")
                        .anim("ts_elephant")
                        .color(0x8A7AFF)
                        .recallWhen(c -> TenShadowsTechnique.out(c, ShikigamiKind.MAX_ELEPHANT))
                        .onCast(TenShadowsTechnique::maxElephant));
        addMove(
                Move.tap("totality", "Divine Dog: Totality")
                        .desc(
                                "The Divine Dogs merge into one huge shadow wolf that inherits their power,"
                                        + " pounces and tears through anything. Use again to call it back - it"
                                        + " rests as long as it was out")
                        .unlock(Grade.GRADE_1)
                        .cost(180)
                        .cooldownSeconds(0.5f)
                        .damage(18, "per pounce")
                        .anim("ts_totality")
                        .color(0x8A7AFF)
                        .releaseDelay(3)
                        .recallWhen(c -> TenShadowsTechnique.out(c, ShikigamiKind.DIVINE_DOG_TOTALITY))
                        .onCast(TenShadowsTechnique::totality));
        // Mahoraga: needs a target, no recall, long cooldown
        addMove(
                Move.tap("mahoraga", "Mahoraga")
                        .desc(
                                "Stake everything on the strongest shikigami: all your cursed energy calls"
                                        + " Mahoraga down on your target. It hunts that one foe anywhere,"
                                        + " adapting as it fights, until one of them falls - and if it kills"
                                        + " them, the ritual takes you with it")
                        .unlock(Grade.SPECIAL)
                        .cost(0)
                        .cooldownSeconds(600)
                        .needsTarget(48)
                        .damage(42, "per hit")
                        .anim("ts_mahoraga")
                        .color(0x8A7AFF)
                        .releaseDelay(-1)
                        .onCast(TenShadowsTechnique::mahoraga));
        domain(
                DomainSpec.builder("chimera_shadow_garden", "Chimera Shadow Garden")
                        .subtitle("嵌合暗翳庭")
                        .unlock(Grade.GRADE_2)
                        .style(DomainStyle.SHADOW)
                        .color(0x8A7AFF)
                        .size(64)
                        .seconds(20)
                        .cost(0.6f)
                        .damageBonus(1.4f)
                        .burnoutSeconds(20)
                        .outside(0x07050C)
                        .look(ShellLook.INK_DEPTHS, ShellLook.INK_DEPTHS)
                        .sky(0x00010003, 0x170C2A)
                        .fog(0x0C0716, 170)
                        .floor(GARDEN_FLOOR)
                        .light(7)
                        .metronome(Metronome.SHADOW)
                        .timing(40, 14, 24)
                        .anim("domain_megumi")
                        .opening(
                                OpeningScript.builder()
                                        .burst(BurstStyle.FLOOD)
                                        .implode(ImplodeStyle.DRAIN)
                                        .sharedGather(false)
                                        .tell(GARDEN_DRIP, 0.22f)
                                        .burstCue(GARDEN_FLOOD)
                                        .onHush(TenShadowsTechnique::gardenHush)
                                        .onBurst(TenShadowsTechnique::gardenBurst)
                                        .build())
                        .onCharge(TenShadowsTechnique::gardenCharge)
                        .interior(TenShadowsTechnique::gardenInterior)
                        .onOpen(TenShadowsTechnique::gardenOpen)
                        .onTick(TenShadowsTechnique::gardenTick)
                        .onClose(TenShadowsTechnique::gardenClose)
                        .onOwnerCast(TenShadowsTechnique::gardenOwnerCast));
    }

    // --- passive + lifecycle -----------------------------------------------

    @Override
    public void tick(LivingEntity user, SorcererData data) {
        ShadowDetails.tick(user, data);
        // SUNK holds the game time until which the user is sunk; an expired entry is cleared here
        // on the next tick.
        Long until = SUNK.get(user.getUUID());
        if (until == null) return;
        if (until < user.level().getGameTime()) {
            SUNK.remove(user.getUUID());
            return;
        }
        // a ripple marks the user while they are sunk in their shadow
        if (user.level() instanceof ServerLevel sl && user.tickCount % 3 == 0)
            Fx.one(sl, ShadowFx.ripple(0.9, 12), user.position().add(0, 0.06, 0), Vec3.ZERO);
    }

    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        Long held = HELD.get(user.getUUID());
        if (held != null) {
            // While HELD is in the future all damage is cancelled; once it has passed the entry is
            // removed on the next hit.
            if (held >= user.level().getGameTime()) return 0;
            HELD.remove(user.getUUID());
        }
        Long until = SUNK.get(user.getUUID());
        // The sunk window is inclusive: a hit on the exact expiry tick still does no damage.
        if ((until != null && until >= user.level().getGameTime())) return 0;
        // inside the Chimera Shadow Garden a hit may be dodged entirely
        if (gardenDodge(user, source, amount)) return 0;
        return amount;
    }

    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        // every shikigami still out is dismissed
        for (Shikigami s : owned(user, ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK,
                ShikigamiKind.DIVINE_DOG_TOTALITY, ShikigamiKind.NUE, ShikigamiKind.TOAD, ShikigamiKind.RABBIT_ESCAPE,
                ShikigamiKind.GREAT_SERPENT, ShikigamiKind.MAX_ELEPHANT, ShikigamiKind.MAHORAGA))
            s.dismiss();
        // Per-user state is cleared on loss so the static maps do not keep the UUID; HELD is not
        // cleared here.
        SUNK.remove(user.getUUID());
        ROLLS.remove(user.getUUID());
        LAST_DODGE.remove(user.getUUID());
        // the shadow gives back whatever it was storing
        ShadowDetails.spill(user, data);
    }

    /** Mahoraga counts as tamed if the flag is set or the sorcerer also has the "shrine" technique. */
    public static boolean isTamed(SorcererData data) {
        // The technique named "shrine" counts as tamed even when the flag is false.
        return data.extra().getBooleanOr("mahoraga_tamed", false) || data.hasTechnique("shrine");
    }


    // --- shikigami helpers ---------------------------------------------------

    private static Shikigami call(MoveContext ctx, ShikigamiKind kind, Vec3 pos, int lifetime,
            Shikigami.Behavior behavior, int rise, @Nullable Consumer<Shikigami> done) {
        // The two-argument-shorter overload uses a 40-block range, which is exactly the threshold
        // below, so these summons always set a target rather than hunt.
        return call(ctx, kind, pos, lifetime, behavior, rise, done, 40.0);
    }

    /**
     * Summons a shikigami out of a shadow pool at {@code pos}, scales it to the cast's power and
     * sets it on the caster's target; past 40 blocks of range it hunts the target instead.
     */
    private static Shikigami call(MoveContext ctx, ShikigamiKind kind, Vec3 pos, int lifetime,
            Shikigami.Behavior behavior, int rise, @Nullable Consumer<Shikigami> done, double range) {
        ServerLevel level = ctx.level();
        Shikigami s = Shikigami.summon(kind, ctx.caster(), pos, lifetime, behavior);
        empower(s, ctx.power());
        // The special ability is held back until the rise animation ends plus 4 ticks; Math.max
        // keeps any longer cooldown the summon already had.
        s.specialCooldown = Math.max(s.specialCooldown, rise + 4);
        ShadowFx.pool(level, pos, kind.width * 0.6 + 0.5, rise + 18, true);
        // The done callback runs with the summoned shikigami once it has emerged; passing null
        // skips the callback entirely.
        ShadowFx.emerge(level, s, pos, rise, kind.big(), done == null ? null : () -> done.accept(s));
        LivingEntity t = ctx.target(range);
        if (t != null) {
            // Only a range strictly above 40 makes the shikigami hunt; Mahoraga's 48-block move
            // would hunt, while a 40-block call only sets the target once.
            if (range > 40.0) {
                s.hunt(t);
            } else {
                s.setTarget(t);
            }
        }
        return s;
    }

    static void empower(Shikigami s, float power) {
        // Health scales more gently than damage: at power 1.0 both are 1.0x, at power 2.0 health
        // is 1.3x and damage 2.0x, at power 0.5 health is 0.85x and damage 0.5x.
        empower(s, power, 0.7 + 0.3 * power, power);
    }

    static void empower(Shikigami s, float power, double healthScale, double damageScale) {
        s.state.putFloat("pow", power);
        AttributeInstance hp = s.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.setBaseValue(s.kind().health * healthScale);
        }
        AttributeInstance dmg = s.getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null) {
            dmg.setBaseValue(s.kind().damage * damageScale);
        }
        // Refills to the new maximum after rescaling, so a summon never starts below full health
        // whatever its old base value was.
        s.setHealth(s.getMaxHealth());
    }

    static float pow(Shikigami s) {
        // Falls back to 1.0 for a shikigami that was never empowered.
        return s.state.getFloatOr("pow", 1.0F);
    }

    /** Living shikigami of the given kinds owned by {@code owner}. */
    static List<Shikigami> owned(LivingEntity owner, ShikigamiKind... kinds) {
        // Searches a box inflated by 432 blocks around the owner, so shikigami farther away than
        // that are not counted as owned or out.
        return owner.level().getEntitiesOfClass(Shikigami.class, owner.getBoundingBox().inflate(432.0), s -> {
            if (s.isAlive() && owner.getUUID().equals(Minions.ownerId(s))) {
                for (ShikigamiKind k : kinds) {
                    if (s.kind() == k) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        });
    }

    static List<Shikigami> nues(LivingEntity owner) {
        List<Shikigami> out = owned(owner, ShikigamiKind.NUE);
        // Shikigami without AI are dropped from the list, so they neither count as a Nue out nor
        // get recalled.
        out.removeIf(Mob::isNoAi);
        return out;
    }

    /** Like {@link #owned}, without the ones that have no AI. */
    static List<Shikigami> live(LivingEntity owner, ShikigamiKind... kinds) {
        List<Shikigami> out = owned(owner, kinds);
        out.removeIf(Mob::isNoAi);
        return out;
    }

    static boolean out(LivingEntity c, ShikigamiKind... kinds) {
        // Non-players never count as having a shikigami out, so NPC casters never take the recall
        // branch.
        return c instanceof Player && !live(c, kinds).isEmpty();
    }

    /** Melts the player's live shikigami of these kinds back into the shadow; false if there were none. */
    private static boolean recalled(MoveContext ctx, ShikigamiKind... kinds) {
        if (!ctx.isPlayer()) {
            return false;
        }
        List<Shikigami> out = live(ctx.caster(), kinds);
        if (out.isEmpty()) {
            return false;
        }
        ServerLevel level = ctx.level();
        for (Shikigami s : out) {
            melt(level, s);
        }
        return true;
    }

    /** Seconds an NPC caster waits after summoning, per move id. */
    static final Map<String, Integer> NPC_REST = Map.of("divine_dogs", 3,
            "nue", 12,
            "toad", 30,
            "rabbit_escape", 45,
            "great_serpent", 45,
            "max_elephant", 90,
            "totality", 90);

    static void npcRest(MoveContext ctx) {
        // Tactics are told of every NPC summon, even for moves with no rest entry.
        if (!ctx.isPlayer()) ShadowTactics.summoned(ctx.caster());
        var sec = NPC_REST.get(ctx.move().id());
        // Players and moves missing from NPC_REST get no extra cooldown; the rest is seconds, so
        // 45 becomes 900 ticks.
        if (ctx.isPlayer() || sec == null) return;
        String key = MoveRef.of(ctx.technique(), ctx.move()).key();
        // Math.max keeps a longer cooldown already running instead of shortening it.
        ctx.data().setCooldown(key, Math.max(ctx.data().cooldown(key), sec * 20));
    }

    /** The move a shikigami belongs to, or null for one without AI, a carrier or Mahoraga. */
    @Nullable
    public static String moveOf(Shikigami s) {
        // Carriers and no-AI shikigami return null so their leaving never books a rest cooldown.
        if (s.isNoAi() || s.isCarrier()) return null;
        return switch (s.kind()) {
            case DIVINE_DOG_WHITE, DIVINE_DOG_BLACK -> "divine_dogs";
            case DIVINE_DOG_TOTALITY -> "totality";
            case NUE -> "nue";
            case TOAD -> "toad";
            case RABBIT_ESCAPE -> "rabbit_escape";
            case GREAT_SERPENT -> "great_serpent";
            case MAX_ELEPHANT -> "max_elephant";
            default -> null;
        };
    }

    /** The kinds a move summons. */
    private static ShikigamiKind[] kindsOf(String move) {
        return switch (move) {
            case "divine_dogs" -> new ShikigamiKind[]{ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK};
            case "totality" -> new ShikigamiKind[]{ShikigamiKind.DIVINE_DOG_TOTALITY};
            case "nue" -> new ShikigamiKind[]{ShikigamiKind.NUE};
            case "toad" -> new ShikigamiKind[]{ShikigamiKind.TOAD};
            case "rabbit_escape" -> new ShikigamiKind[]{ShikigamiKind.RABBIT_ESCAPE};
            case "great_serpent" -> new ShikigamiKind[]{ShikigamiKind.GREAT_SERPENT};
            // Any move id not listed falls through to Max Elephant; callers only pass ids produced
            // by moveOf, which never yields "mahoraga".
            default -> new ShikigamiKind[]{ShikigamiKind.MAX_ELEPHANT};
        };
    }

    /** The last rest booked by {@link #shikigamiGone}, in ticks (-1 before any). */
    public static int lastRest = -1;

    static final double SERPENT_RANGE = 32.0;
    static final int SERPENT_REAR = 7;
    static final int SERPENT_DIVE = 9;

    static final int COIL_TICKS = 70;
    static final int COIL_EVERY = 10;
    static final int SERPENT_REDIVE = 140;
    static final float SERPENT_BITE = 6;
    static final float COIL_CRUSH = 1.2f;
    static final double SERPENT_LEN = 3.3;
    @Nullable
    public static LivingEntity coiled;


    /**
     * When the last of a move's shikigami leaves the field, the player's move cooldown is raised
     * to the time it was out (10 ticks if it was out for 100 ticks or less).
     */
    public static void shikigamiGone(Shikigami s) {
        var o = s.owner();
        var move = moveOf(s);
        // Only players holding sorcerer data book a rest; Mahoraga, carriers and no-AI shikigami
        // stop here because moveOf returned null.
        if (!(o instanceof Player) || move == null || !o.hasData(ModAttachments.SORCERER)) return;
        // only the last one of the family counts
        var rest = live(o, kindsOf(move)); rest.remove(s);
        if (!rest.isEmpty()) return;
        SorcererData d = o.getData(ModAttachments.SORCERER);
        var ts = d.hasTechnique("ten_shadows") ? TechniqueRegistry.get("ten_shadows") : null;
        var m = ts == null ? null : ts.move(move);
        if (m == null) return;
        String key = MoveRef.of(ts, m).key();
        int out = s.tickCount;
        // Time out is the shikigami's own tick count: out 60 ticks rests 10 ticks, out 400 ticks
        // rests 400 ticks (20 s).
        int ticks = out <= 100 ? 10 : out;
        lastRest = ticks;
        // The rest only raises the cooldown, never lowers one that is already longer.
        if (d.cooldown(key) < ticks) d.setCooldown(key, ticks);
        JJK.devLog("[TenShadows] {} left after {} s - {} rests {} s", s.kind().displayName, out / 20, move, ticks / 20f);
    }


    /** Sinks a shikigami back into the shadow below it, then dismisses it. */
    public static void melt(ServerLevel level, Shikigami s) {
        // The melting flag makes a second call on the same shikigami a no-op, so recall and expiry
        // cannot start two sinks.
        if (s.isRemoved() || s.state.getBooleanOr("melting", false)) return;
        s.state.putBoolean("melting", true);
        s.setTarget(null);
        s.getNavigation().stop();
        var from = s.position();
        var ground = spot(level, from.add(0, 0.5, 0), new Vec3(from.x, Math.floor(from.y), from.z));
        BlockPos pond = Destruction.surface(level, BlockPos.containing(from), 24);
        // A surface found more than half a block below the shikigami replaces the first ground
        // spot, so a flyer sinks into the surface beneath it.
        if (pond != null && pond.getY() + 1 < from.y - 0.5) ground = new Vec3(from.x, pond.getY() + 1, from.z);
        double fall = from.y - ground.y;
        Sfx.play(level, from, SINK, 0.9f, 1.15f);
        meltFx(level, s);
        // high above the ground: drop to it first, then sink
        if (fall > 0.6) {
            // The drop lasts 1.2 ticks per block of fall, clamped to 4..12: a 5-block fall takes 6
            // ticks, a 20-block fall 12.
            int n = Math.max(4, Math.min(12, (int) (fall * 1.2)));
            var to = ground;
            // Physics and gravity are turned off so the scheduled setPos drives the drop without
            // being fought by movement.
            s.noPhysics = true; s.setNoGravity(true);
            Scheduler.repeat(n, i -> {
                // Returning false stops the repeat once the shikigami is gone, for example after
                // the sink dismisses it.
                if (s.isRemoved()) return false;
                double k = (i + 1) / (double) n;
                // Squaring the progress eases in: halfway through the ticks the shikigami has
                // covered only a quarter of the fall.
                var p = from.lerp(to, k * k); // the drop accelerates
                s.setPos(p.x, p.y, p.z);
                s.setDeltaMovement(Vec3.ZERO);
                Fx.line(level, ShadowFx.drip(),
                        p.add(0, s.getBbHeight() * 0.3, 0),
                        to.add(0, 0.1, 0), 3, 0.02f);
                if (i % 2 == 0) meltFx(level, s);
                // The sink and dismissal start only on the last drop tick, after the shikigami has
                // reached the ground.
                if (i == n - 1) ShadowFx.sink(level, s, to.y, 10, s::dismiss);
                return true;
            });
        } else {
            ShadowFx.sink(level, s, ground.y, 10, s::dismiss);
        }
        // This wisp loop runs in both branches, alongside the drop or sink, for up to 10 ticks.
        Scheduler.repeat(10, i -> {
            if (s.isRemoved()) return false;
            if (i % 3 == 1) meltFx(level, s);
            return true;
        });
    }

    private static void meltFx(ServerLevel level, Shikigami s) {
        float w = s.getBbWidth(), h = s.getBbHeight();
        FxOptions wisp = Fx.particle(FxKind.WISP).color(0x0E0A16).to(0x020104)
                .size(0.18f + 0.1f * w, 0.05f).life(12).gravity(-0.04f).drag(0.9f).randomSprite().inked().build();
        Fx.disc(level, wisp, s.position().add(0, h * 0.35, 0), w * 0.45, 5 + (int) (3 * w), 0.04f);
        Fx.one(level, ShadowFx.mist(0.4f + w * 0.25f, 20), s.position().add(0, h * 0.5, 0), Vec3.ZERO);
    }

}
