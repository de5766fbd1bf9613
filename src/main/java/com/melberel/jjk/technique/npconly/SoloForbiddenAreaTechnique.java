package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * <b>Solo Forbidden Area</b> - amplifies the cursed energy of every willing sorcerer around the user, the user included:
 * output, cursed energy regeneration and technique cooldowns. Raised into the Kagura ritual, the area stays where the
 * dance ended and works at a higher level; Dedication pours it all into one sorcerer.
 */
public class SoloForbiddenAreaTechnique extends CursedTechnique {

    public static final String ID = "solo_forbidden_area";
    public static final int VERMILION = 0xD8343C, PAPER = 0xFFF4E8;
    /**
     * This is the FxPayload kind id that clients read as the area cue sent by send().
     */
    public static final int P_AREA = 231;
    /** Output multiplier per level. */
    public static final float[] OUTPUT = {1.25f, 1.30f, 1.50f};
    /** Cursed energy regen multiplier per level, applied on each pulse. */
    static final float[] REGEN = {0.50f, 0.60f, 0.60f};
    /** Cooldown hurries per pulse, per level. */
    static final int[] HURRY = {2, 3, 3};
    /**
     * This key is never read in this class.
     */
    static final String AREA_KEY = "solo_forbidden_area/solo_forbidden_area";

    /** The drum that keeps time while the area pulses and while the Kagura is danced. */
    static final com.melberel.jjk.fx.Sfx.Cue BEAT = com.melberel.jjk.fx.Sfx.cue("kagura_beat",
            com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASEDRUM, 0.9f, 0.6f),
            com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASEDRUM, 0.6f, 0.5f, 6));
    static final com.melberel.jjk.fx.Sfx.Cue OPEN = com.melberel.jjk.fx.Sfx.cue("forbidden_area",
            com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 0.7f, 1.4f),
            com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASEDRUM, 1.0f, 0.6f),
            com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE, 0.5f, 0.75f, 4));

    /** An active Kagura: who, where, how far, until when. Transient - a ritual doesn't survive a reload. */
    record Ritual(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
                  net.minecraft.world.phys.Vec3 centre, double radius, long until) {}
    /**
     * Keyed by caster UUID, so each caster holds at most one standing ritual and a new Kagura
     * replaces the old one. The map is static, not saved, and shared across worlds.
     */
    private static final java.util.Map<java.util.UUID, Ritual> RITUALS = new java.util.HashMap<>();

    /** How many were amplified by the last pulse. */
    public static int lastAmplified;
    /** How many Kagura rituals have been cast. */
    public static int rituals;
    /** Entity id of the last Dedication's recipient. */
    public static int lastDedicated;

    public SoloForbiddenAreaTechnique() {
        super(ID, "Solo Forbidden Area");
        description("Amplify the cursed energy of every willing sorcerer around you, yourself included - their output, and how fast their energy and techniques come back. Raised into a ritual of song and dance, it works at 120%.");
        colors(VERMILION, PAPER);
        weight(0);

        // The passive does nothing per tick; its effect lives in modifyIncomingDamage.
        passive(com.melberel.jjk.technique.Passive.of("Songstress",
                "Your own cursed energy answers your song: while you're amplified, the first blow that would take you below a quarter of your health is softened by half (once every 20 s).")
                .tick((u, d) -> { }));

        addMove(Move.toggle("solo_forbidden_area", "Solo Forbidden Area")
                .desc("An area around you, moving with you: every willing sorcerer in it (you too) hits harder with cursed energy (+25%), recovers it 50% faster, and their techniques are ready 20% sooner")
                .unlock(Grade.GRADE_4)
                .cost(15).upkeep(0.45f).cooldown(60).releaseDelay(-1)
                .requires(c -> c instanceof Player || allies(c, radius(c) + 6).size() > 1, "No one to amplify")
                .anim("ut_zone")
                .onToggle(SoloForbiddenAreaTechnique::toggle)
                .whileActive(SoloForbiddenAreaTechnique::areaTick));

        addMove(Move.charge("kagura", "Ritual: Kagura")
                .desc("Raise it into a ritual - incantation, hand signs, dance and music. You can't move while you dance; when it's done, the ritual area stays where you danced for a while, everything at 120% (+30% output, faster still), and everyone in it gets a surge of cursed energy")
                .unlock(Grade.GRADE_3)
                .cost(60).cooldownSeconds(40).charge(56, 60).slowWhileCharging(1.0f)
                .releaseDelay(-1)
                .requires(c -> c instanceof Player || (allies(c, 16).size() > 1 && !threatened(c, 7)), "Not now")
                .chargeAnim("ut_kagura_charge").anim("ut_kagura")
                .whileCharging(SoloForbiddenAreaTechnique::dance)
                .onCast(SoloForbiddenAreaTechnique::ritual));

        addMove(Move.tap("dedication", "Dedication")
                .desc("Pour it all into one sorcerer - the one you look at (or yourself): for 8 s their cursed energy output is amplified by half, and a quarter of their cursed energy comes back at once")
                .unlock(Grade.GRADE_2)
                .cost(40).cooldownSeconds(36).releaseDelay(-1)
                .requires(c -> c instanceof Player || best(c, null) != null, "No one to amplify")
                .anim("ut_dedication")
                .onCast(SoloForbiddenAreaTechnique::dedication));
    }

    // ----- targets -----

    /** Whether e takes the amplification: always the caster itself; otherwise a living ally that is neither a cursed
     * spirit nor fronted by one ({@link com.melberel.jjk.entity.npc.NpcRelations#principal}). An NPC caster goes by
     * whom it protects; a player caster by party, faction, or a sorcerer NPC that isn't against them. */
    public static boolean willing(LivingEntity caster, LivingEntity e) {
        if (e == caster) return true;
        // Rejection happens before any relation check, so even a party member who is a cursed
        // spirit is refused.
        if (!e.isAlive() || e.isSpectator() || e instanceof com.melberel.jjk.entity.curse.CursedSpirit) return false;
        var who = com.melberel.jjk.entity.npc.NpcRelations.principal(e);
        if (who instanceof com.melberel.jjk.entity.curse.CursedSpirit) return false;
        // An NPC caster decides purely by whom it protects; the player rules below never apply to
        // it.
        if (caster instanceof com.melberel.jjk.entity.npc.SorcererNpc n)
            return com.melberel.jjk.entity.npc.NpcRelations.protects(n, e);
        if (caster instanceof net.minecraft.world.entity.player.Player p) {
            if (who == p || e.isAlliedTo(p)) return true;
            if (com.melberel.jjk.games.Factions.allies(p, e)
                    || (who instanceof net.minecraft.world.entity.player.Player wp && com.melberel.jjk.games.Factions.allies(p, wp)))
                return true;
            // A sorcerer NPC with no other tie counts as willing unless it targets or holds a
            // grudge against this player.
            if (e instanceof com.melberel.jjk.entity.npc.SorcererNpc n)
                return n.kind().isSorcerer() && n.getTarget() != p && !n.hasGrudge(p);
        }
        return false;
    }

    @org.jetbrains.annotations.Nullable
    static com.melberel.jjk.sorcerer.SorcererData ce(LivingEntity e) {
        // Entities without awakened cursed energy, and heavenly ones, are excluded, so callers
        // treat null as "not amplifiable".
        if (!e.hasData(ModAttachments.SORCERER)) return null;
        var d = e.getData(ModAttachments.SORCERER);
        return d.awakened() && !d.heavenly() ? d : null;
    }

    static java.util.List<LivingEntity> allies(LivingEntity caster, double r) {
        List<LivingEntity> out = new ArrayList<>();
        // On the client this always returns an empty list, so a requires() check reports no allies
        // there.
        if (caster.level().isClientSide) return out;
        // The box is a cube inflated by r on every axis, not a sphere, and the caster itself is
        // included.
        for (var e : caster.level().getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(r),
                e -> ce(e) != null && willing(caster, e))) out.add(e);
        return out;
    }

    /** Whether an NPC caster's target is alive and closer than r. */
    static boolean threatened(LivingEntity caster, double r) {
        if (!(caster instanceof com.melberel.jjk.entity.npc.SorcererNpc n)) return false;
        var t = n.getTarget();
        return t != null && t.isAlive() && t.distanceTo(n) < r;
    }

    /** Who to point Dedication at: the aimed entity if it is willing; for a player, whoever they look at if willing,
     * else themselves; otherwise the ally in a fight scoring highest on skill plus how hurt it is. Null if there's no
     * one. */
    @org.jetbrains.annotations.Nullable
    static LivingEntity best(LivingEntity caster, @org.jetbrains.annotations.Nullable LivingEntity aim) {
        if (aim != null && aim != caster && aim.distanceTo(caster) < 24 && ce(aim) != null && willing(caster, aim)) return aim;
        // A player never falls through to the scoring pass: it gets whoever it looks at within 24
        // blocks if willing, or else itself.
        if (caster instanceof Player p) { var look = com.melberel.jjk.util.Aim.entity(p, 24); return look != null && ce(look) != null && willing(p, look) ? look : p; }
        LivingEntity pick = null; double score = 0;
        for (var e : allies(caster, 20)) {
            // Only allies already fighting, meaning mobs with a target or any player, are scored.
            // The caster itself is skipped.
            if (e == caster || !((e instanceof Mob m && m.getTarget() != null) || e instanceof Player)) continue;
            // For example, a level-20 ally at half health scores 20 + 10 = 30. Score starts at 0,
            // so an ally scoring 0 is never picked.
            double s = ce(e).statLevel() + (1f - e.getHealth() / e.getMaxHealth()) * 20; // skilled + hurt
            if (s > score) { score = s; pick = e; }
        }
        return pick;
    }

    /** Radius of the area that moves with the caster; grows with stat level. */
    public static double radius(LivingEntity caster) {
        // Without sorcerer data the radius falls back to level 20, which gives 8.5.
        float lvl = caster.hasData(ModAttachments.SORCERER) ? caster.getData(ModAttachments.SORCERER).statLevel() : 20f;
        // The bonus caps at level 40, so the radius ranges from 7 to 10.
        return 7.0 + Math.min(3.0, lvl * 0.075);                        // L20 -> 8.5, capped 10
    }

    // ----- the zone -----

    private static void toggle(MoveContext ctx, boolean on) {
        LivingEntity me = ctx.caster(); ServerLevel level = ctx.level();
        if (on) {
            com.melberel.jjk.fx.Sfx.play(level, me.position(), OPEN, 1f);
            send(level, me, me.position(), radius(me), 0, 14);
            if (me instanceof SorcererNpc n && !com.melberel.jjk.speech.Speech.busy(n))
                com.melberel.jjk.speech.Speech.say(n, "Solo Forbidden Area.");
        } else send(level, me, me.position(), radius(me), -1, 10);
    }

    private static void areaTick(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        // The area pulses every 10 ticks. The 30-tick effect it grants therefore overlaps the next
        // pulse and does not flicker off between pulses.
        if (me.tickCount % 10 != 0) return;
        ServerLevel level = ctx.level();
        double r = radius(me);
        amplify(level, me, me.position(), r, 0);
        send(level, me, me.position(), r, 0, 14);
        if (me.tickCount % 20 == 0) com.melberel.jjk.fx.Sfx.play(level, me.position(), BEAT, 0.7f); // once a second
    }

    /** One pulse of amplification over everyone willing within r of a point. Shared by the moving area and the Kagura.
     * Returns how many were amplified. */
    static int amplify(ServerLevel level, LivingEntity caster, net.minecraft.world.phys.Vec3 centre, double r, int lvl) {
        int n = 0;
        for (var e : level.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(centre, centre).inflate(r, 4, r),
                e -> e.position().subtract(centre).horizontalDistance() <= r && Math.abs(e.getY() - centre.y) < 4)) {
            var d = ce(e);
            if (d == null || !willing(caster, e)) continue;
            n++;
            var cur = e.getEffect(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED);
            // A weaker or equal effect is refreshed, but a stronger one is never overwritten. This
            // keeps a Dedication level 2 from being cut to a level 0 pulse.
            if (cur == null || cur.getAmplifier() <= lvl)
                e.addEffect(new net.minecraft.world.effect.MobEffectInstance(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED,
                        30, lvl, true, false, true));
            // At level 0 this runs 2 hurry calls per pulse, which is 4 per second at 10-tick
            // pulses.
            for (int i = 0; i < HURRY[lvl]; i++) d.hurryCooldowns();              // "technique cooldowns pulled in"
            // Extra regen only while nothing is being sustained or held.
            if (!d.infiniteCe() && d.sustaining().isEmpty() && d.held == null) {
                boolean player = e instanceof ServerPlayer;
                float max = player ? d.maxCe() : com.melberel.jjk.ability.MobSorcery.mobPool(d);
                float regen = player ? com.melberel.jjk.sorcerer.Progression.ceRegen(d) : com.melberel.jjk.ability.MobSorcery.mobRegen(d);
                // The guard keeps a pool already above max from being cut down to it.
                if (d.ce() < max) d.setCe(Math.min(max, d.ce() + REGEN[lvl] * regen * 10));
            }
            var wisp = Fx.particle(FxKind.WISP).color(VERMILION).to(0x8A1018).size(0.14f, 0.04f).life(14)
                    .gravity(-0.04f).inked().build();
            for (int i = 0; i < 2; i++)
                Fx.one(level, wisp, e.position().add((e.getRandom().nextDouble() - 0.5) * e.getBbWidth(),
                        e.getBbHeight() * (0.3 + 0.5 * e.getRandom().nextDouble()),
                        (e.getRandom().nextDouble() - 0.5) * e.getBbWidth()), new net.minecraft.world.phys.Vec3(0, 0.03, 0));
        }
        // This value is overwritten by every pulse from every area and ritual, so it reflects only
        // the most recent call.
        lastAmplified = n; return n;
    }

    // ----- the Kagura: the proper ritual -----

    /** While the caster dances: the area is shown once at the start, the drum keeps time and quickens, a flute note
     * sounds each second, and a ribbon spirals around the dancer. */
    private static void dance(MoveContext ctx) {
        LivingEntity me = ctx.caster(); ServerLevel level = ctx.level();
        int t = ctx.ticks();
        if (t == 1) {
            send(level, me, me.position(), 12.0, 2, 70);
            if (me instanceof SorcererNpc n && !com.melberel.jjk.speech.Speech.busy(n))
                com.melberel.jjk.speech.Speech.say(n, "Solo Forbidden Area.", "Raise it to a ritual.");
        }
        // The drum volume climbs from about 0.88 at tick 10 to about 1.3 at tick 60, which makes
        // the beat swell.
        if (t % 10 == 0) com.melberel.jjk.fx.Sfx.play(level, me.position(), BEAT, 0.8f + t / 120f);
        if (t % 20 == 10)
            Fx.sound(level, me.position(), net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE, 0.5f, 0.6f + (t / 20) * 0.1f);
        if (t % 4 == 0) {
            // At 0.35 rad per tick, a 4-tick spacing moves the ribbon 1.4 rad per puff, so it
            // circles about once every 18 ticks.
            double a = t * 0.35;
            var ribbon = Fx.particle(FxKind.WISP).color(PAPER).to(VERMILION).size(0.12f, 0.03f).life(18).gravity(-0.02f).inked().build();
            Fx.one(level, ribbon, me.position().add(Math.cos(a) * 1.1, 0.8 + 0.4 * Math.sin(a * 0.5), Math.sin(a) * 1.1),
                    new net.minecraft.world.phys.Vec3(-Math.sin(a) * 0.05, 0.02, Math.cos(a) * 0.05));
        }
    }

    /** The finished Kagura: anchors a ritual area where the dance ended, refills the cursed energy of everyone willing
     * in it, and amplifies them at level 1. */
    private static void ritual(MoveContext ctx) {
        LivingEntity me = ctx.caster(); ServerLevel level = ctx.level();
        // A charge below half is treated as half, so an early release still gives at least half
        // the duration and refill.
        float k = Math.max(0.5f, ctx.charge());
        double r = 12 + Math.min(4, ctx.data().statLevel() * 0.10);
        // For example, at level 20 with a full charge, (20 + 5) × 20 = 500 ticks, or 25 s. The
        // ritual is capped at 30 s of full-charge life at level 40.
        int life = Math.round((20 + Math.min(10, ctx.data().statLevel() * 0.25f)) * 20 * k);
        var c = me.position();
        // Anchored at the dance site; tick() keeps it pulsing until it lapses.
        RITUALS.put(me.getUUID(), new Ritual(level.dimension(), c, r, level.getGameTime() + life));
        // The cue is capped at 60 ticks. tick() resends it every 20 ticks for as long as the
        // ritual stands.
        send(level, me, c, r, 1, Math.min(60, life));
        for (var e : level.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(c, c).inflate(r, 4, r),
                e -> e.position().distanceTo(c) <= r)) {
            var d = ce(e); if (d == null || !willing(me, e) || d.infiniteCe()) continue;
            float max = e instanceof ServerPlayer ? d.maxCe() : com.melberel.jjk.ability.MobSorcery.mobPool(d);
            // The refill is 20% of the pool, scaled by charge, so a full charge gives +20% and the
            // minimum gives +10%. The result is clamped at max.
            d.setCe(Math.min(max, d.ce() + max * 0.20f * k));
            Fx.ring(level, Fx.dust(VERMILION, 1.0f), e.position().add(0, 0.1, 0), Fx.UP, 0.9, 12, 0.02f);
        }
        amplify(level, me, c, r, 1);
        Fx.shockwave(level, c.add(0, 0.1, 0), Fx.UP, VERMILION, r, 24);
        com.melberel.jjk.fx.Sfx.play(level, c, OPEN, 1.3f);
        rituals++;
    }

    @Override
    public void tick(LivingEntity user, com.melberel.jjk.sorcerer.SorcererData data) {
        // Rituals are kept only by their caster's own tick, so they pulse only while this
        // technique is ticking for that user.
        if (user.tickCount % 10 != 0 || !(user.level() instanceof ServerLevel level)) return;
        var r = RITUALS.get(user.getUUID());
        if (r == null) return;
        // Lapsed, a different world, or the keeper died: lift it at the dance site.
        if (level.getGameTime() > r.until() || r.dim() != level.dimension() || !user.isAlive()) {
            RITUALS.remove(user.getUUID());
            send(level, user, r.centre(), r.radius(), -1, 10);
            return;
        }
        amplify(level, user, r.centre(), r.radius(), 1);
        if (user.tickCount % 20 == 0) {
            send(level, user, r.centre(), r.radius(), 1, 30);                  // re-send the area to clients
            com.melberel.jjk.fx.Sfx.play(level, r.centre(), BEAT, 0.6f);
        }
    }

    @Override
    public void onLost(LivingEntity user, com.melberel.jjk.sorcerer.SorcererData data) {
        RITUALS.remove(user.getUUID());
    }

    // ----- Dedication: one sorcerer, ALL of it -----

    private static void dedication(MoveContext ctx) {
        LivingEntity me = ctx.caster(); ServerLevel level = ctx.level();
        LivingEntity t = best(me, ctx.target(24));
        // best() only returns null for an NPC caster; in that case the caster dedicates to itself.
        if (t == null) t = me;                                                         // no willing ally: point it at yourself
        var d = ce(t);
        // Amplifier 2 selects OUTPUT's top entry, ×1.5, for 8 s. amplify() never downgrades it,
        // because pulses only replace effects at or below their own level.
        t.addEffect(new net.minecraft.world.effect.MobEffectInstance(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED,
                8 * 20, 2, false, true, true));
        if (d != null && !d.infiniteCe()) {
            float max = t instanceof ServerPlayer ? d.maxCe() : com.melberel.jjk.ability.MobSorcery.mobPool(d);
            d.setCe(Math.min(max, d.ce() + max * 0.25f));                              // a quarter back now
        }
        // A ribbon into the recipient and rings around it - not a silent buff.
        var from = ctx.hand(true);
        var to = t.position().add(0, t.getBbHeight() * 0.6, 0);
        var ribbon = Fx.particle(FxKind.WISP).color(VERMILION).to(PAPER).size(0.13f, 0.04f).life(16).inked().build();
        if (t != me) Fx.line(level, ribbon, from, to, 4, 0.01f);
        Fx.ring(level, Fx.dust(VERMILION, 1.2f), t.position().add(0, 0.1, 0), Fx.UP, 1.2, 18, 0.03f);
        Fx.ring(level, Fx.dust(PAPER, 0.9f), t.position().add(0, t.getBbHeight() + 0.3, 0), Fx.UP, 0.6, 10, 0.01f);
        Fx.sound(level, t.position(), net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.5f);
        com.melberel.jjk.fx.Sfx.play(level, t.position(), BEAT, 1.0f);

        lastDedicated = t.getId();
        if (me instanceof SorcererNpc n && t != me && !com.melberel.jjk.speech.Speech.busy(n))
            com.melberel.jjk.speech.Speech.say(n, "Take it - all of it!");
    }

    // ----- the amplification itself -----

    /** Outgoing damage multiplier for an amplified attacker, by amplifier level; domain damage is left alone. */
    public static float outgoing(LivingEntity attacker, DamageSource source) {
        var a = attacker.getEffect(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED);
        if (a == null) return 1f;
        var d = ce(attacker);
        // Output is boosted only for attackers who still have cursed energy data, so the effect
        // alone is not enough.
        if (d == null || source.is(com.melberel.jjk.registry.ModDamage.DOMAIN)) return 1f;
        // The amplifier is clamped into OUTPUT's range, so any amplifier level from any source
        // maps to a valid entry.
        return OUTPUT[Math.max(0, Math.min(OUTPUT.length - 1, a.getAmplifier()))];
    }

    /** Whether e has a Kagura ritual area standing. */
    public static boolean ritualUp(LivingEntity e) {
        return RITUALS.containsKey(e.getUUID());
    }

    /** Songstress: while amplified, the first blow that would leave the user at a quarter of max health or below is
     * halved, then the passive cools down for 20 s. */
    @Override
    public float modifyIncomingDamage(LivingEntity user, com.melberel.jjk.sorcerer.SorcererData data,
                                      DamageSource source, float amount) {
        if (!(user.hasEffect(com.melberel.jjk.econ.effect.CursedEffects.AMPLIFIED))) return amount;
        // The passive triggers only if the hit would leave health at or below 25% of max.
        if (user.getHealth() - amount > user.getMaxHealth() * 0.25f) return amount;
        if (!com.melberel.jjk.technique.Passive.ready(user, "jjk_songstress")) return amount;
        // The 400-tick cooldown (20 s) is set before halving, so only the first qualifying blow in
        // the window is softened.
        com.melberel.jjk.technique.Passive.cooldown(user, "jjk_songstress", 400);
        if (user.level() instanceof net.minecraft.server.level.ServerLevel level)
            Fx.ring(level, Fx.dust(VERMILION, 1.1f), user.position().add(0, 1, 0), Fx.UP, 0.8, 14, 0.02f);
        return amount * 0.5f;
    }

    // ----- client cue -----

    static void send(ServerLevel level, LivingEntity caster, net.minecraft.world.phys.Vec3 centre, double radius, int lvl, int life) {
        var opts = Fx.particle(FxKind.GLOW).color(VERMILION).to(PAPER).life(Math.max(1, life)).build();
        var payload = new com.melberel.jjk.network.FxPayload(P_AREA, opts, centre,
                new net.minecraft.world.phys.Vec3(caster.getId(), lvl, 0), (float) radius, caster.getId(), life);
        // The packet goes to players within 128 blocks of the centre, not of the caster.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersNear(level, null, centre.x, centre.y, centre.z, 128, payload);
    }
}
