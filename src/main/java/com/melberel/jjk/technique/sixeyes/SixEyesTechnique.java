/*
 * Implements the Six Eyes technique: a passive that blocks and clears blindness and darkness, plus
 * five moves (Read, Foresight, Weak Spot, Precision, Overdrive) whose callbacks the constructor
 * registers on the base technique. Every move that needs a target, and every damage bonus, first
 * passes carriesCursedEnergy, so entities without cursed energy are treated like no target at all.
 * The static MARKS map is the only state kept here: weakSpot writes it, modifyOutgoingDamage reads
 * it and drops expired entries, and onLost clears it. Foresight and Precision keep no state of
 * their own; the damage hooks read their toggle state from SorcererData through the FORESIGHT and
 * PRECISION keys.
 */
package com.melberel.jjk.technique.sixeyes;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.gear.InventoryCursePet;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.lore.Species;
import com.melberel.jjk.network.NoticePayload;
import com.melberel.jjk.network.SixEyesMarkPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.ShownGrade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SixEyesTechnique extends CursedTechnique {

    /**
     * Main and highlight colours for particles, reticles and action-bar text; they are public so
     * other code can match the technique's look.
     */
    public static final int EYE = 0x9FE3FF;
    public static final int WHITE = 0xFFFFFF;

    /**
     * Darker blue that particles fade into: the Foresight afterimage and the Weak Spot delayed
     * glow.
     */
    static final int DEEP = 0x4FB4FF;
    /**
     * Keys passed to data.toggled in the damage hooks to test whether Foresight or Precision is
     * switched on.
     */
    private static final String FORESIGHT = "six_eyes/foresight";
    private static final String PRECISION = "six_eyes/precision";

    /**
     * World up axis: crossed with the attacker direction to get a horizontal sidestep, and used as
     * the Overdrive shock wave direction.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // Weak-spot mark per user: the marked target and the game time it expires.
    private record Mark(UUID target, long until) {}
    /**
     * Holds at most one mark per user, keyed by the user's UUID, so a new Weak Spot replaces the
     * previous one. Entries are removed only when that user hits a seen target after expiry, or in
     * onLost.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();

    /**
     * Builds a sound layer with the fourth argument fixed at 0.04f; the three-argument overload
     * below uses a delay of 0.
     */
    private static Sfx.Layer soundLayer(Supplier<SoundEvent> s, float volume, float pitch, int delay) {
        return new Sfx.Layer(s, volume, pitch, 0.04f, delay);
    }
    private static Sfx.Layer soundLayer(Supplier<SoundEvent> s, float volume, float pitch) {
        return soundLayer(s, volume, pitch, 0);
    }

    // === Sound cues (layered) ===
    static final Sfx.Cue EYES_OPEN = Sfx.cue("six_eyes_open",
            Sfx.layer(SoundEvents.ENDER_EYE_DEATH, 0.5f, 1.4f),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.35f, 1.6f));
    /**
     * EYES_CLOSE is also the failure cue when Read or Weak Spot finds no target, and the closing
     * cue at the end of Overdrive.
     */
    static final Sfx.Cue EYES_CLOSE = Sfx.cue("six_eyes_close",
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_DEPLETE, 0.35f, 1.3f));
    static final Sfx.Cue READ = Sfx.cue("six_eyes_read",
            Sfx.layer(SoundEvents.SCULK_CLICKING, 0.5f, 1.4f),
            Sfx.layer(SoundEvents.ENDER_EYE_LAUNCH, 0.3f, 1.6f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_WEAK, 0.25f, 2.0f, 2));
    static final Sfx.Cue DODGE = Sfx.cue("six_eyes_dodge",
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.7f, 1.6f),
            Sfx.layer(SoundEvents.ENDERMAN_TELEPORT, 0.25f, 1.7f),
            Sfx.layer(SoundEvents.BREEZE_DEFLECT, 0.3f, 1.5f));
    static final Sfx.Cue MARK = Sfx.cue("six_eyes_mark",
            Sfx.layer(SoundEvents.SCULK_CLICKING, 0.8f, 1.2f),
            Sfx.layer(SoundEvents.SHIELD_BREAK, 0.3f, 1.8f),
            Sfx.layer(SoundEvents.ENDER_EYE_DEATH, 0.6f, 1.6f, 1));
    static final Sfx.Cue OVERDRIVE = Sfx.cue("six_eyes_overdrive",
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.6f, 1.5f),
            Sfx.layer(SoundEvents.BEACON_ACTIVATE, 0.8f, 1.4f),
            Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8f, 1.2f),
            Sfx.layer(SoundEvents.ENDER_EYE_DEATH, 0.7f, 1.1f, 2));

    /**
     * Only the ward predicate and the tick hook make up the passive's behaviour: the ward matches
     * blindness and darkness, and the tick runs sixEyesPassive.
     */
    public SixEyesTechnique() {
        super("six_eyes", "Six Eyes");
        description("Eyes that see cursed energy down to the atom: techniques cost far "
                + "less, nothing hides from you and no attack comes as a surprise.");
        colors(EYE, WHITE);
        passive(Passive.of("Six Eyes",
                "Techniques cost far less cursed energy, anything carrying cursed energy "
                + "shows through walls (further as you grow, and the stronger its cursed "
                + "energy the further away you see it) and nothing can blind you.")
                .ward((u, d, e) -> e.is(MobEffects.BLINDNESS) || e.is(MobEffects.DARKNESS))
                .tick(SixEyesTechnique::sixEyesPassive));

        weight(5);
        noFlaunt();

        // The needsTarget ranges (400 for Read, 160 for Weak Spot) equal the ranges passed to
        // perceived inside the callbacks. Unlocks rise from GRADE_4 to GRADE_1 down the list.
        addMove(Move.tap("read", "Read").desc("Study your target and learn its health, armour, grade and techniques")
                .unlock(Grade.GRADE_4).cost(5).cooldownSeconds(2).needsTarget(400).anim("se_read").onCast(SixEyesTechnique::read));
        // The per-dodge energy charge is not part of cost or upkeep. modifyIncomingDamage charges
        // it separately each time a dodge happens.
        addMove(Move.toggle("foresight", "Foresight")
                .desc("Read every blow before it's thrown: a good chance to sidestep melee hits entirely (costs energy per dodge)")
                .unlock(Grade.GRADE_3).cost(10).upkeep(0.15f).cooldownSeconds(2).anim("se_foresight")
                .onToggle((ctx, on) -> toggleFx(ctx, on, "Foresight")));
        addMove(Move.tap("weak_spot", "Weak Spot")
                .desc("Find the flaw in your target's cursed energy: it glows and takes 30% more damage from you for 10 seconds")
                .unlock(Grade.GRADE_3).cost(20).cooldownSeconds(12).needsTarget(160).anim("se_weak_spot").onCast(SixEyesTechnique::weakSpot));
        addMove(Move.toggle("precision", "Precision")
                .desc("Every attack lands on the exact point where it hurts most: 25% more damage on all your hits")
                .unlock(Grade.GRADE_2).cost(15).upkeep(0.25f).cooldownSeconds(2).anim("se_precision")
                .onToggle((ctx, on) -> toggleFx(ctx, on, "Precision")));
        addMove(Move.tap("overdrive", "Overdrive")
                .desc("Open the eyes fully: recover over half your cursed energy in ten seconds and move faster")
                .unlock(Grade.GRADE_1).cost(0).cooldownSeconds(90).anim("se_overdrive").onCast(SixEyesTechnique::overdrive));
    }

    /**
     * Point halfway up the bounding box. For example, a body 1.8 high standing at y=64 gives
     * y=64.9. It is used as the aim point for lines, reticles and hit flashes.
     */
    private static Vec3 mid(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    // What the eyes can "see": anything that carries cursed energy (see {@link #carriesCursedEnergy}).
    private static boolean seen(Entity e) {
        return carriesCursedEnergy(e);
    }

    /**
     * Whether the eyes can detect cursed energy in the target. Living cursed spirits
     * and shikigami always carry it; other entities only when awakened, not heavenly
     * restricted, and holding a technique (players need no technique). Excluded are
     * the dead, inventory curse pets and anything {@link LoreRules#perceivableByCursedEnergy}
     * rules out.
     */
    public static boolean carriesCursedEnergy(Entity e) {
        // The order of checks matters. A living MAKI-kind NPC is accepted before any other rule.
        // Inventory curse pets are rejected before the spirit rule, so a pet that is also a spirit
        // stays unseen. The lore rule can veto spirits and shikigami.
        if (!(e instanceof LivingEntity le) || !le.isAlive()) return false;
        if (e instanceof SorcererNpc n && n.kind() == NpcKind.MAKI) return true;
        if (e instanceof InventoryCursePet) return false;
        if (!LoreRules.perceivableByCursedEnergy(e)) return false;
        if (e instanceof CursedSpirit || e instanceof Shikigami) return true;       // always carries CE
        // An entity with no sorcerer attachment, such as a plain mob, has no cursed energy here.
        if (!le.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = le.getData(ModAttachments.SORCERER);
        // Players only need to be awakened and not heavenly restricted. Other entities also need
        // at least one technique.
        return d.awakened() && !d.heavenly() && (d.hasTechnique() || e instanceof Player);
    }

    @Nullable
    private static LivingEntity perceived(MoveContext ctx, double range) {
        // A target that exists but carries no cursed energy returns null, so callers cannot tell
        // it apart from having no target.
        LivingEntity t = ctx.target(range);
        return t != null && seen(t) ? t : null;
    }

    private static void one(ServerLevel level, FxOptions o, Vec3 at) {
        Fx.one(level, o, at, Vec3.ZERO);
    }

    // === Eye glint ===
    // A spinning white-to-blue flare over a soft glow, just ahead of the eyes.
    private static void eyeGlint(LivingEntity user, float size) {
        ServerLevel level = (ServerLevel) user.level();
        Vec3 look = user.getLookAngle();
        Vec3 eye = user.getEyePosition().add(look.scale(0.3));
        // Both particles appear 0.3 blocks ahead of the eyes along the look direction. With size
        // 0.5 the flare gets sizes 0.2 and 0.5, and the glow gets 0.025 and 0.5, because
        // 0.5*(size*2) equals size.
        one(level, Fx.particle(FxKind.FLARE).color(WHITE).to(EYE).size(size * 0.4f, size)
                .life(9).easeOut().flash().spin(0.08f).build(), eye);
        one(level, Fx.particle(FxKind.GLOW).color(WHITE).to(EYE).size(0.025f, 0.5f * (size * 2f))
                .life(8).easeOut().flash().build(), eye);
    }

    // === Gaze line ===
    // A faint line of glowing motes from one point to another; sparser beyond 64 blocks.
    private static void gazeLine(ServerLevel level, Vec3 from, Vec3 to) {
        // The squared distance is compared with 64*64 to avoid a square root. Lines longer than 64
        // blocks pass 1 instead of 2 to Fx.line, which makes them sparser.
        Fx.line(level, Fx.particle(FxKind.MOTE).color(WHITE).to(EYE)
                        .size(0.04f, 0f).life(8).drag(1.0f).glowing().build(),
                from, to, from.distanceToSqr(to) > 64 * 64 ? 1 : 2, 0f);
    }

    // === Target reticle ===
    // A glow ring at the target's feet plus a spinning flare at the focus point.
    private static void reticle(ServerLevel level, LivingEntity t, Vec3 focus, int color) {
        // For a body 0.6 wide, w = 0.3 + 0.4 = 0.7, so the ring sizes are 0.5*(0.7*2.2/0.8) =
        // 0.9625 and 0.5*(0.7/0.8) = 0.4375. The ring sits 0.06 above the feet.
        float w = t.getBbWidth() * 0.5f + 0.4f;       // a little past the body's edge
        one(level, Fx.particle(FxKind.GLOW).color(WHITE).to(color)
                .size(0.5f * (w * 2.2f / 0.8f), 0.5f * (w / 0.8f))
                .life(16).easeIn().hold().build(), t.position().add(0, 0.06, 0));
        one(level, Fx.particle(FxKind.FLARE).color(WHITE).to(color)
                .size(0.15f, 0.5f).life(10).easeOut().flash().spin(0.06f).build(), focus);
    }

    // === On / off acknowledgement ===
    // On: the eye glint and the opening sound; off: the closing sound. The action
    // bar confirms the toggle.
    private static void toggleFx(MoveContext ctx, boolean on, String name) {
        // Turning off plays only the quieter closing sound, with no glint, and uses a grey
        // action-bar colour.
        LivingEntity user = ctx.caster();
        if (on) {
            eyeGlint(user, 0.45f);
            Sfx.play(ctx.level(), user.getEyePosition(), EYES_OPEN, 0.8f);
            ctx.actionBar(name + ": ON", EYE);
        } else {
            Sfx.play(ctx.level(), user.getEyePosition(), EYES_CLOSE, 0.6f);
            ctx.actionBar(name + ": OFF", 0x8899AA);
        }
    }

    @Nullable
    private static SorcererData sorcerer(LivingEntity e) {
        // Returns null when the entity has no sorcerer attachment, unlike getData, so callers
        // below must check for null.
        return e.getExistingDataOrNull(ModAttachments.SORCERER);
    }

    /**
     * Joins technique names with ", " in the order techniques() gives them. An empty list yields
     * the translated no-technique text.
     */
    private static Component techniqueNames(SorcererData d) {
        MutableComponent out = null;
        for (CursedTechnique t : d.techniques()) {
            out = out == null ? t.nameComponent() : out.append(", ").append(t.nameComponent());
        }
        return out == null ? Component.translatable("jjk.tech_msg.six_eyes.no_technique") : out;
    }

    private static Component grade(Grade g) {
        // The key is built from the enum name in lower case, for example GRADE_1 becomes
        // jjk.grade.grade_1. It falls back to displayName when no translation exists. Locale.ROOT
        // keeps the lowercasing the same in every locale.
        return Component.translatableWithFallback(
                "jjk." + "grade." + g.name().toLowerCase(Locale.ROOT), g.displayName);
    }

    /** Essence line: grade and technique of a cursed spirit or awakened sorcerer, else null. */
    @Nullable
    private static Component essence(LivingEntity e) {
        // Unseen entities get no essence line. For spirits, techniques from attached sorcerer data
        // win, and otherwise the spirit kind's technique id is looked up in the registry. An id
        // the registry does not know gives the grade-only curse line.
        if (!seen(e)) return null;
        SorcererData d = sorcerer(e);
        if (e instanceof CursedSpirit cs) {
            Component tech = d != null && d.hasTechnique() ? techniqueNames(d) : null;
            if (tech == null && cs.kind().technique != null) {
                CursedTechnique t = TechniqueRegistry.get(cs.kind().technique);
                if (t != null) tech = t.nameComponent();
            }
            return tech != null
                    ? Component.translatable("jjk.tech_msg.six_eyes.curse_tech", grade(cs.kind().grade), tech)
                    : Component.translatable("jjk.tech_msg.six_eyes.curse", grade(cs.kind().grade));
        }
        // Non-spirits get grade, then " | ", then their technique list, built from displayGrade
        // rather than the raw grade.
        if (d != null && (d.awakened() || d.hasTechnique())) {
            return grade(d.displayGrade()).copy().append(" | ").append(techniqueNames(d));
        }
        return null;
    }

    // === Read ===
    private static void read(MoveContext ctx) {
        LivingEntity user = ctx.caster();
        ServerLevel level = ctx.level();
        LivingEntity t = perceived(ctx, 400);
        // The glint plays even when nothing is found, so the cast is always visible.
        eyeGlint(user, 0.5f);
        if (t == null) {
            Sfx.play(level, user.getEyePosition(), EYES_CLOSE, 0.5f);
            ctx.actionBar("Nothing to read", 0x8899AA);
            return;
        }
        Sfx.play(level, user.getEyePosition(), READ, 0.9f);
        // Mark the target through walls for 60 ticks.
        SixEyesMarkPayload.send(user, t, 60);
        // Header colour: a spirit's grade colour, otherwise EYE. It is shared by the reticle and
        // the first readout line.
        int hdr = t instanceof CursedSpirit cs ? cs.kind().grade.color : EYE;
        // The gaze starts 0.4 blocks ahead of the eyes, so the line does not begin inside the
        // caster's head.
        gazeLine(level, user.getEyePosition().add(user.getLookAngle().scale(0.4)), mid(t));
        reticle(level, t, mid(t), hdr);

        ServerPlayer sp = ctx.player();
        // Non-player casters still get the mark, sound, line and reticle; only the chat readout
        // needs a ServerPlayer.
        if (sp == null) return;     // only players get the readout
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("◉ ").append(t.getName()).withColor(hdr));
        Component species = Species.name(t);
        if (species != null) lines.add(Component.literal("  ").append(species).withColor(0xB8C4D0));
        // Health and maximum health use one decimal place. Armour is shown as the integer armour
        // value, and toughness is rounded to a whole number.
        lines.add(line("health", 0xFF8080, String.format("%.1f", t.getHealth()), String.format("%.1f", t.getMaxHealth())));
        double toughness = t.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        lines.add(line("armour", 0xC0C0C0, t.getArmorValue(), String.format("%.0f", toughness)));

        SorcererData d = sorcerer(t);
        // Spirits show their kind and grade. An entity with no sorcerer data shows ShownGrade only
        // when it returns a Grade; a null result fails the pattern match and adds nothing.
        if (t instanceof CursedSpirit cs) {
            lines.add(line("cursed_spirit", cs.kind().grade.color, cs.kind().nameComponent(), grade(cs.kind().grade)));
        } else if (d == null && ShownGrade.of(t) instanceof Grade sg) {
            // No sorcerer data: show the grade the entity presents, if any.
            lines.add(line("grade", sg.color, grade(sg)));
        }
        // Sorcerer data that is awakened or has a technique wins over the essence line, so such a
        // spirit gets both the kind line and the sorcerer lines. Mob data skips the energy line.
        Component ess = essence(t);
        if (d != null && (d.awakened() || d.hasTechnique())) {
            lines.add(line("grade_level", d.displayGrade().color, grade(d.displayGrade()), d.notch()));
            lines.add(line("technique", d.color(), techniqueNames(d)));
            if (!d.mob())
                lines.add(line("cursed_energy", EYE, String.format("%.0f", d.ce()), String.format("%.0f", d.maxCe())));
            if (d.domainUnlocked()) lines.add(line("can_expand", 0xFFB23F));
        } else if (ess == null) {
            lines.add(line("no_ce", 0x8899AA));
        } else if (t instanceof CursedSpirit) {
            // Spirits get their essence line.
            lines.add(Component.literal("  ").append(ess).withColor(EYE));
        }
        // All lines go to the reader in a single notice, with the header first.
        NoticePayload.send(sp, lines.toArray(Component[]::new));
    }

    /**
     * Every readout line is indented by two spaces and uses the jjk.tech_msg.six_eyes. key prefix,
     * with args filling the translation's placeholders.
     */
    private static Component line(String key, int color, Object... args) {
        return Component.literal("  ").append(Component.translatable("jjk.tech_msg.six_eyes." + key, args)).withColor(color);
    }

    // === Foresight ===
    // Melee blows from a seen attacker may be read before they land: a chance to
    // sidestep and take no damage, paid with a small energy cost per dodge. If the
    // energy cannot be paid, the hit goes through.
    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        // The guards run in this order: Foresight off, no damage, or a non-melee source all pass
        // the full amount through. A missing attacker or self-inflicted damage also passes
        // through, and the energy is charged only after every check and the roll have succeeded.
        if (!data.toggled(FORESIGHT) || amount <= 0 || !Aim.isMelee(source)) return amount;
        Entity attacker = source.getEntity();
        if (attacker == null || attacker == user) return amount;
        // Only a sighted attacker can be foreseen.
        if (!seen(attacker)) return amount;
        // Chance = 0.3 + statLevel/100, capped at 0.7. A statLevel of 10 gives 0.4, and 40 or more
        // gives 0.7. The roll dodges when nextFloat is at most the chance.
        float chance = Math.min(0.7f, 0.3f + data.statLevel() * 0.01f);
        if (user.getRandom().nextFloat() > chance) return amount;
        // The dodge costs energy, scaled by the technique's cost multiplier.
        if (!data.trySpend(5f * Progression.costMultiplier(data, this))) return amount;

        // This cast is reached only after the dodge is paid for, and it assumes the hook runs on
        // the server.
        ServerLevel level = (ServerLevel) user.level();
        // Sidestep perpendicular to the line from the attacker to the user.
        Vec3 toward = user.position().subtract(attacker.position());
        // The vertical part is dropped so the sidestep stays level even when the attacker is above
        // or below.
        toward = new Vec3(toward.x, 0, toward.z);
        // When attacker and user are less than 0.01 blocks apart horizontally, the reversed look
        // direction is used instead, so normalize is not given a near-zero vector.
        if (toward.lengthSqr() < 1e-4) toward = user.getLookAngle().reverse();
        // Crossing the horizontal direction with UP gives a horizontal perpendicular. The random
        // sign picks left or right for each dodge.
        Vec3 side = toward.normalize().cross(UP).scale(user.getRandom().nextBoolean() ? 1 : -1);

        // The spot the user dodges from, taken before the push so the afterimage and streaks start
        // where the user stood.
        Vec3 was = mid(user);
        // Afterimage glow, a mote pillar at the vacated spot and streaks along the dodge.
        one(level, Fx.particle(FxKind.GLOW).color(EYE).to(DEEP)
                .size(user.getBbWidth() * 0.9f, user.getBbWidth() * 0.5f)
                .life(10).easeOut().build(), was);
        Fx.pillar(level, Fx.particle(FxKind.MOTE).color(WHITE).to(EYE).size(0.05f, 0f).life(12).drag(0.9f).glowing().build(),
                user.position(), 0.3, user.getBbHeight(), 12);
        Fx.streaks(level, was, was.add(side.scale(1.4)), EYE, 5);
        Sfx.play(level, was, DODGE, 0.9f);

        // The push is 0.95 sideways, plus 0.2 further away from the attacker, plus 0.28 upward.
        Aim.push(user, side.scale(0.95).add(toward.normalize().scale(0.2)).add(0, 0.28, 0));
        Feel.skid(level, user, side, 0.6f);
        // Only living attackers can be staggered; other attacking entities just miss.
        if (attacker instanceof LivingEntity la) Feel.stagger(la, 6);
        if (user instanceof ServerPlayer sp) {
            Fx.chroma(sp, 6, 35);
            Fx.actionBar(sp, "Foreseen", EYE);
        }
        // Returning zero cancels the whole hit.
        return 0f;
    }

    // === Weak spot ===
    // Mark a target: it glows and takes 30% more damage for 10 seconds.
    private static void weakSpot(MoveContext ctx) {
        LivingEntity user = ctx.caster();
        ServerLevel level = ctx.level();
        // Perceived at 160, matching the move's needsTarget range.
        LivingEntity t = perceived(ctx, 160);
        eyeGlint(user, 0.5f);
        if (t == null) {
            Sfx.play(level, user.getEyePosition(), EYES_CLOSE, 0.5f);
            ctx.actionBar("No target", 0x8899AA);
            return;
        }
        // Expires 200 game ticks after casting, which is 10 seconds at 20 ticks per second. A
        // second cast on any target overwrites the previous mark.
        MARKS.put(user.getUUID(), new Mark(t.getUUID(), level.getGameTime() + 200));
        // Show the weak-spot bracket through walls too, not just in line of sight.
        SixEyesMarkPayload.send(user, t, 200);

        // The weak spot sits at 30% of the target's height, lower than the mid point used
        // elsewhere.
        Vec3 at = t.position().add(0, t.getBbHeight() * 0.3, 0);
        gazeLine(level, user.getEyePosition().add(user.getLookAngle().scale(0.4)), at);
        one(level, Fx.particle(FxKind.GLOW).color(WHITE).to(EYE)
                .size(0.75f, 0.025f).life(10).easeIn().build(), at);
        // 8 ticks later, if the target still lives, strike a flash on the marked spot.
        Scheduler.later(8, () -> {
            // The lambda holds the target entity itself. If it has died in the 8 ticks, nothing is
            // shown and the stagger is skipped.
            if (!t.isAlive()) return;
            // Recompute the spot: the target may have moved.
            Vec3 now = t.position().add(0, t.getBbHeight() * 0.3, 0);
            one(level, Fx.particle(FxKind.FLARE).color(WHITE).to(EYE)
                    .size(0.2f, 0.7f).life(10).easeOut().flash().spin(0.1f).build(), now);
            Fx.sparks(level, now, Vec3.ZERO, EYE, 6, 0.2f, 1.0f);
            one(level, Fx.particle(FxKind.GLOW).color(WHITE).to(DEEP)
                    .size(0.025f, 0.45f).life(7).easeOut().flash().build(), now);
            Fx.spawn(level, ParticleTypes.ENCHANTED_HIT, now, 8, 0.2, 0.1);
            Feel.stagger(t, 6);
            Feel.felt(t, 0.4f);
            if (user instanceof ServerPlayer sp) Fx.kick(sp, 14);
        });
        // The mark sound plays at the original spot right away, before the delayed flash fires.
        Sfx.play(level, at, MARK, 1.0f);
        ctx.actionBar("Weak spot: " + t.getName().getString(), EYE);
    }

    // === Outgoing damage helpers ===
    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target, DamageSource source, float amount) {
        // Bonuses only apply to targets the eyes can see.
        if (!seen(target)) return amount;
        // Worked example: a 10 damage hit on the marked target with Precision on becomes 10 * 1.3
        // * 1.25 = 16.25. An unseen target returns earlier, so its hits neither gain bonuses nor
        // prune an expired mark.
        float out = amount;
        boolean hit = false;
        Mark mark = MARKS.get(user.getUUID());
        if (mark != null) {
            // Expiry is strict, so a hit on the tick equal to until still gets the bonus. A live
            // mark on a different target is kept.
            if (user.level().getGameTime() > mark.until()) MARKS.remove(user.getUUID());
            else if (mark.target().equals(target.getUUID())) { out *= 1.3f; hit = true; }
        }
        if (data.toggled(PRECISION)) { out *= 1.25f; hit = true; }
        // Punctuate only the outgoing hit that actually carried a bonus.
        if (hit && user.level() instanceof ServerLevel level)
            one(level, Fx.particle(FxKind.FLARE).color(WHITE).to(EYE)
                    .size(0.12f, 0.4f).life(6).easeOut().flash().randomRoll().build(), mid(target));
        return out;
    }

    // === Overdrive ===
    // Ten seconds of energy recovery (60% of the maximum), speed, haste and jump
    // boost, with a flash, a shock wave and an aura.
    private static void overdrive(MoveContext ctx) {
        LivingEntity user = ctx.caster();
        SorcererData data = ctx.data();
        ServerLevel level = ctx.level();
        // The rate is fixed at cast time. With maxCe 100 it gives 100 * 0.6 / 200 = 0.3 per tick,
        // or 60 over the full duration, even if maxCe changes later.
        float perTick = data.maxCe() * 0.6f / 200f;     // over 200 ticks
        // Speed and Haste use amplifier 1 (level II) and Jump Boost uses 0 (level I), all for 200
        // ticks. The flags turn off ambient and particles but keep the icon.
        user.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 1, false, false, true));
        user.addEffect(new MobEffectInstance(MobEffects.HASTE, 200, 1, false, false, true));
        user.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 200, 0, false, false, true));
        eyeGlint(user, 0.9f);
        Fx.flash(level, user.getEyePosition(), EYE, 0.7f, 10);
        Oomph.shock3d(level, user.position().add(0, 0.1, 0), UP, EYE, 6.0, 16);
        Fx.aura(user, EYE, 200, 0.9f);
        Sfx.play(level, user.getEyePosition(), OVERDRIVE, 1.2f);
        if (ctx.player() != null) Fx.kick(ctx.player(), 30);
        ctx.actionBar("Overdrive", EYE);

        // Each run refills perTick, adds embers when t is a multiple of 12, and plays the closing
        // glint and sound when t reaches 199. A dead or removed user makes the callback return
        // false without refilling.
        Scheduler.repeat(200, t -> {
            if (!user.isAlive() || user.isRemoved()) return false;
            // Mob data gets no refill, and the value is clamped so energy never goes past maxCe.
            if (!data.mob()) data.setCe(Math.min(data.maxCe(), data.ce() + perTick));
            if (t % 12 == 0) Fx.embers(level, user.getEyePosition(), EYE, 1, 0.25);
            if (t == 199) {
                eyeGlint(user, 0.35f);
                Sfx.play(level, user.getEyePosition(), EYES_CLOSE, 0.6f);
            }
            return true;
        });
    }

    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        // Dropping the mark stops a user who lost the technique from keeping the Weak Spot bonus
        // until it expires.
        MARKS.remove(user.getUUID());
    }

    /**
     * Range of the through-walls sight, grown with progression between 12 and 28.
     */
    public static double sightRange(SorcererData d) {
        // Passive.grow produces the value between 12 at the low end and 28 at the high end from
        // the user's progression.
        return Passive.grow(d, 12f, 28f);
    }

    /**
     * Factor for how far away an entity's cursed energy can be seen, from 0.5 to 2
     * by its grade; 1 for entities without a grade.
     */
    public static double ceReach(Entity e) {
        // The grade comes from the spirit's kind, or from displayGrade for entities with sorcerer
        // data; anything else, including a null displayGrade, gives 1.0.
        Grade g = null;
        if (e instanceof CursedSpirit cs) g = cs.kind().grade;
        else if (e instanceof LivingEntity le && le.hasData(ModAttachments.SORCERER))
            g = le.getData(ModAttachments.SORCERER).displayGrade();
        // The reach scales linearly with the grade's position. With five grades, ordinal 0 gives
        // 0.5, ordinal 2 gives 0.5 + 1.5*2/4 = 1.25, and ordinal 4 gives 2.0.
        if (g == null) return 1.0;
        // First grade = 0.5, last grade = 2.
        return 0.5 + 1.5 * g.ordinal() / (Grade.values().length - 1.0);
    }

    // === Passive ===
    // Blindness and darkness are warded off; every 10 ticks this also clears any
    // that are already applied.
    private static void sixEyesPassive(LivingEntity user, SorcererData d) {
        // Runs only when tickCount is a multiple of 10, so an effect already on the user stays at
        // most until the next such tick.
        if (user.tickCount % 10 != 0) return;
        // If either effect is present, both are removed and the clearing is traced.
        if (user.hasEffect(MobEffects.BLINDNESS) || user.hasEffect(MobEffects.DARKNESS)) {
            user.removeEffect(MobEffects.BLINDNESS);
            user.removeEffect(MobEffects.DARKNESS);
            Passive.trace(user, "six eyes clears blindness");
        }
    }

}
