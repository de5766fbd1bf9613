package com.melberel.jjk.technique.copy;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Copy: takes one technique from the one you're looking at into the Copy key, used once. With the
 * Rika Ring, Rika keeps every copied move and any of them can be loaded back into the key.
 * Also carries the domain Authentic Mutual Love.
 */
public class CopyTechnique extends CursedTechnique {

    public static final String ID = "copy";
    public static final String COPIED = "copied";

    public static final int PALE  = 0xE8E0F0;
    public static final int PINK  = 0xFF7AC8;
    public static final int YUTA  = 0xECEAF2;

    public static final String COPY_KEY   = "copy/copy";
    public static final String COPIED_MOVE = "copied_move";            // MoveRef key held in Copy
    public static final String COPY_LOADED = "copy_loaded";
    static final String COPY_DRAWN = "copy_drawn";                    // firing this copy arms the caster's power window
    static final String COPY_UNTIL_DONE = "copy_until_done";            // a sustained copy: the key stays until it ends
    public static final String STORE       = "rika_store";             // MoveRef key list (deposits under the ring)
    static final String TAKEN       = "copy_taken";            // holder-uuid(string) -> ListTag of move keys Copy read
    public static final int PLAIN_REST = 60;                          // ~3s
    public static final float LOADED_REST = 1.25f;
    static final float THIRD_CHANCE = 0.15f;
    static final float ECHO = 0.6f;                    // share of the held technique's own damage change that applies
    static final float DRAWN_POWER = 1.5f;               // outgoing damage multiplier during the drawn window
    // caster -> game time until which the drawn window lasts
    private static final Map<UUID, Long> POWERED = new HashMap<>();

    private static Supplier<SoundEvent> s(SoundEvent e) {
        return () -> e;
    }

    private static Supplier<SoundEvent> h(Holder<SoundEvent> e) {
        return e::value;
    }

    private static Sfx.Layer timed(Supplier<SoundEvent> sound, float v, float p, int delay) { return new Sfx.Layer(sound, v, p, 0.05f, delay); }

    static final Sfx.Cue RIKA_SCREAM = Sfx.cue("copy_rika_scream",
        Sfx.layer(SoundEvents.GHAST_SCREAM, 1.4f, 0.55f),
        Sfx.layer(SoundEvents.WARDEN_ROAR, 0.8f, 1.35f),
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.8f, 0.6f),
        Sfx.layer(SoundEvents.GHAST_SCREAM, 0.7f, 0.5f, 4),
        Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4f, 0.8f, 5));
    static final Sfx.Cue RIKA_STEP = Sfx.cue("copy_rika_step",
        Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.2f, 0.55f),
        Sfx.layer(SoundEvents.WARDEN_STEP, 1.5f, 0.6f),
        Sfx.layer(SoundEvents.MACE_SMASH_GROUND, 0.5f, 0.6f));
    static final Sfx.Cue RIKA_REACH = Sfx.cue("copy_rika_reach",
        Sfx.layer(SoundEvents.ENDER_DRAGON_FLAP, 1.0f, 0.7f),
        Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.6f, 0.7f, 1),
        Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.5f, 0.6f));
    static final Sfx.Cue RIKA_SMASH = Sfx.cue("copy_rika_smash",
        Sfx.layer(SoundEvents.IRON_GOLEM_ATTACK, 1.4f, 0.5f),
        Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.2f, 0.7f),
        Sfx.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 0.9f, 0.8f),
        Sfx.layer(SoundEvents.DEEPSLATE_BREAK, 0.8f, 0.6f, 1),
        Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3f, 1.1f, 3));
    static final Sfx.Cue KATANA_CUT = Sfx.cue("copy_katana",
        Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.25f),
        Sfx.layer(SoundEvents.TRIDENT_THROW, 0.5f, 1.6f),
        Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.3f, 1.5f));
    static final Sfx.Cue KATANA_HIT = Sfx.cue("copy_katana_hit",
        Sfx.layer(SoundEvents.TRIDENT_HIT, 0.8f, 1.3f),
        Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 1.1f),
        Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.6f),
        Sfx.layer(SoundEvents.PHANTOM_BITE, 0.3f, 0.8f, 1));

    // ---- the Copy tells ----
    static final Sfx.Cue COPY_DRAW = Sfx.cue("copy_draw",
        Sfx.layer(SoundEvents.SOUL_ESCAPE, 1.4f, 0.7f),
        Sfx.layer(SoundEvents.BREEZE_INHALE, 0.7f, 0.6f),
        Sfx.layer(SoundEvents.ELDER_GUARDIAN_CURSE, 0.35f, 1.5f, 2),
        Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, 0.8f, 0.6f, 4));
    static final Sfx.Cue COPY_BITE = Sfx.cue("copy_bite",
        Sfx.layer(SoundEvents.EVOKER_FANGS_ATTACK, 1.3f, 0.6f),
        Sfx.layer(SoundEvents.RAVAGER_ATTACK, 0.8f, 0.8f),
        Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.8f, 0.9f),
        Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.9f, 0.6f, 2),
        Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.6f, 0.9f, 2));
    static final Sfx.Cue OVERFLOW_ON = Sfx.cue("copy_overflow",
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.7f, 1.2f),
        Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.9f, 0.8f),
        Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.8f, 0.7f, 1),
        Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.6f, 1.2f, 2),
        Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.25f, 1.3f, 3));

    // ---- Authentic Mutual Love (Yuta's domain) ----
    static final Sfx.Cue PURE_LOVE_SWELL = Sfx.cue("copy_pure_love_swell",
        Sfx.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0f, 0.6f),
        Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.8f, 0.5f),
        Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.9f, 0.8f));
    static final Sfx.Cue PURE_LOVE = Sfx.cue("copy_pure_love",
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 2.0f, 0.6f),
        Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 2.0f, 0.55f),
        Sfx.layer(SoundEvents.BEACON_ACTIVATE, 1.4f, 1.4f),
        Sfx.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.4f, 0.6f),
        Sfx.layer(SoundEvents.GLASS_BREAK, 1.0f, 0.5f, 1),
        Sfx.layer(SoundEvents.GHAST_SCREAM, 1.3f, 0.6f, 2),
        Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8f, 0.7f, 6),
        Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.9f, 0.5f, 12));
    static final Sfx.Cue MUTUAL_LOVE_OPEN = Sfx.cue("copy_mutual_love",
        Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4f, 0.6f),
        Sfx.layer(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.4f, 0.6f, 2),
        Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.8f, 4),
        Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.6f, 6),
        Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.0f, 8));
    static final Sfx.Cue SWORD_FALL = Sfx.cue("copy_sword_fall",
        Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.9f),
        Sfx.layer(SoundEvents.TRIDENT_HIT, 1.0f, 0.8f),
        Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.7f, 1.2f));

    public CopyTechnique() {
        super(ID, "Copy");
        description("Copy the techniques of those you fight: one held in the Copy key at a time, used once. " + "With the Rika Ring, Rika keeps every one you have copied.");
        colors(PALE, PINK);
        flightFrom(Grade.GRADE_3);

        addMove(Move.tap("copy", "Copy").desc("Take one technique from the one you're looking at into this key (never the same one twice from them). " + "Press it again to use it - once, then the key is plain Copy again (a move that stays out, like Max Lapse Blue, keeps the key until it is over - press again to end it)").unlock(Grade.GRADE_4).cost(30).cooldownSeconds(3).anim("cp_copy").releaseDelay(-1).onCast(CopyTechnique::copy));

        domain(DomainSpec.builder("true_love", "Authentic Mutual Love").subtitle("真贋相愛").unlock(Grade.SPECIAL).style(DomainStyle.SWORDS).color(0xFF7AC8).size(64).seconds(20).cost(0.60f).damageBonus(1.5f).burnoutSeconds(20f).outside(0xF4A7BF).look(ShellLook.FLAT, ShellLook.ROPE_FIELD).sky(0x74707E, 0xD3CFD8).fog(0xD3CFD8, 230).floor(DomainSpec.Floor.STYLE).light(9).timing(40, 14, 24).anim("domain_yuta").opening(OpeningScript.builder().signCue(OpeningScript.LOVE_SIGN).burstCue(OpeningScript.LOVE_BURST).onHush(MutualLove::hush).onBurst(MutualLove::burst).build()).onCharge(MutualLove::charge).interior(MutualLove::interior).onOpen(MutualLove::open).onTick(MutualLove::tick).onClose(MutualLove::close).sureHitFilter(MutualLove::focus).sureHitScale(MutualLove::imbue));
    }

    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target, DamageSource source, float amount) {
        // a fired drawn copy powers the caster's hits until its window ends
        Long until = POWERED.get(user.getUUID());
        // The drawn bonus is applied before the echo, so the held technique sees the already
        // multiplied amount: 10 becomes 15, and a held doubling then adds (30 - 15) * 0.6 = 9 for
        // 24.
        if (until != null && until >= user.level().getGameTime()) amount *= DRAWN_POWER;
        // an ECHO of whatever is held: part of the held technique's own change to outgoing damage
        var held = heldTechnique(data);
        if (held != null) {
            float out = held.modifyOutgoingDamage(user, data, target, source, amount);
            // Only ECHO of the held technique's change applies: if the held technique turns 10
            // into 20, this adds (20 - 10) * 0.6 = 6, giving 16. A reduction is scaled the same
            // way.
            amount += (out - amount) * ECHO;
        }
        return amount;
    }

    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        var held = heldTechnique(data);
        // Zero or negative amounts pass through untouched, so neither the echo nor the Limitless
        // ring fires for them.
        if (held == null || amount <= 0) return amount;
        // an ECHO of whatever is held: part of the held technique's own change to incoming damage
        float incoming = held.modifyIncomingDamage(user, data, source, amount);
        // Same echo as outgoing damage: a held technique that halves 10 to 5 leaves 10 + (5 - 10)
        // * 0.6 = 7.
        amount += (incoming - amount) * ECHO;
        // a held Limitless copy halves hits from others that neither bypass infinity nor are sure-hits
        if (held.id().equals("limitless") && source.getEntity() != null && source.getEntity() != user && !ModDamage.bypassesInfinity(source) && !DomainManager.isSureHit(source, user) && user.level() instanceof ServerLevel level) {
            var center = user.position().add(0, user.getBbHeight() * 0.55, 0);
            var from = source.getSourcePosition() != null ? source.getSourcePosition() : center.add(user.getLookAngle());
            var n = from.subtract(center);
            // A source at the body centre gives a near-zero direction that cannot be normalized;
            // the look direction stands in for it.
            n = n.lengthSqr() < 1.0E-4 ? user.getLookAngle() : n.normalize();
            // a ring facing the incoming hit
            Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(0xBFE6FF).size(0.15f, 1.1f).life(8).flat(n).easeOut().build(), center.add(n.scale(0.7)), Vec3.ZERO);
            Passive.trace(user, String.format("copied infinity halves %.1f", amount));
            // The halving comes after the echo, so the two stack: 10 echoed to 7 ends as 3.5.
            amount *= 0.5f;
        }
        return amount;
    }

    @Override
    public void tick(LivingEntity user, SorcererData data) {
        // a sustained copy keeps the key while it is still the sustained move; once it is not,
        // Copy goes back to plain and the cooldown lands
        if (!data.extra().getBooleanOr(COPY_UNTIL_DONE, false) || user.level().isClientSide()) return;
        MoveRef held = heldRef(data);
        // While the held move is still the one sustained, the key is kept; any other held move, or
        // none, falls through and clears the copy.
        if (held != null && held.key().equals(Casting.sustained(user))) return;
        data.extra().remove(COPY_UNTIL_DONE);
        data.extra().remove(COPIED_MOVE);
        data.extra().remove(COPY_DRAWN);
        data.markExtraChanged();
        // The rest is applied when the sustained move ends, not when it was fired, which is why
        // onFired returns early for it.
        data.setCooldown(COPY_KEY, DomainManager.ownerCooldown(user, PLAIN_REST));
    }

    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        // Copy is lost: clear the held copy, then drop the copied technique
        data.extra().remove(COPIED_MOVE);
        data.extra().remove(COPY_LOADED);
        data.extra().remove(COPY_DRAWN);
        data.extra().remove(COPY_UNTIL_DONE);
        data.markExtraChanged();
        String cur = data.extra().getStringOr(COPIED, "");
        // Nothing was copied as a technique, so there is nothing more to undo.
        if (cur.isEmpty()) return;
        // go through applyCopy only while the copied technique is still known; otherwise just forget it
        if (data.hasTechnique(cur)) applyCopy(user, data, null);
        else {
            data.extra().remove(COPIED);
            data.markExtraChanged();
        }
    }

    public static @Nullable MoveRef heldRef(SorcererData d) {
        if (!d.hasTechnique(ID)) return null;
        MoveRef r = MoveRef.parse(d.extra().getStringOr(COPIED_MOVE, ""));
        // A key that no longer parses, names an unregistered technique or has no matching move
        // counts as empty.
        if (r == null || TechniqueRegistry.get(r.tech()) == null || r.resolve() == null) return null;
        // a technique the holder already has is not held as a copy
        if (d.hasTechnique(r.tech())) return null;
        return r;
    }

    public static @Nullable CursedTechnique heldTechnique(SorcererData d) {
        MoveRef r = heldRef(d);
        return r == null ? null : r.technique();
    }

    public static @Nullable MoveRef redirect(SorcererData d, MoveRef ref) {
        return ref.key().equals(COPY_KEY) ? heldRef(d) : null;
    }

    public static MoveRef shownRef(SorcererData d, MoveRef ref) {
        MoveRef r = redirect(d, ref);
        return r != null ? r : ref;
    }

    /**
     * A move was cast: if it is the held copy, a plain copy is spent and Copy rests; a sustained plain
     * copy keeps the key until it ends ({@link #tick}); a loaded copy stays and rests by its own cooldown.
     */
    public static void onFired(LivingEntity c, SorcererData d, CursedTechnique t, Move m) {
        // only the move held in the Copy key counts
        MoveRef held = heldRef(d);
        // Casts of any other move, including the same technique's other moves, leave the Copy key
        // untouched.
        if (held == null || !held.tech().equals(t.id()) || !held.move().equals(m.id())) return;
        boolean loaded = d.extra().getBooleanOr(COPY_LOADED, false);
        // a fired drawn copy arms the caster's power window
        if (d.extra().getBooleanOr(COPY_DRAWN, false)) POWERED.put(c.getUUID(), c.level().getGameTime() + 60L);
        // A sustained plain copy is not spent yet; tick clears it and sets the rest when the
        // sustain ends.
        if (!loaded && m.sustain() > 0) {
            d.extra().putBoolean(COPY_UNTIL_DONE, true);
            d.markExtraChanged();
            return;
        }
        if (!loaded) {
            d.extra().remove(COPIED_MOVE);
            d.extra().remove(COPY_DRAWN);
            d.markExtraChanged();
        }
        // A loaded copy rests by its own cooldown scaled by LOADED_REST, at least 10: a 40-tick
        // move rests 50, a 4-tick move rests 10. A plain copy always rests PLAIN_REST.
        int rest = loaded ? Math.max(10, Math.round(m.cooldown() * LOADED_REST)) : PLAIN_REST;
        d.setCooldown(COPY_KEY, DomainManager.ownerCooldown(c, rest));
    }

    /** Swap the copy into the held key. {@code drawn} marks techniques worth powering on use. */
    static void hold(SorcererData d, MoveRef ref, boolean loaded, boolean drawn) {
        d.extra().putString(COPIED_MOVE, ref.key());
        // A new hold always drops any pending sustained state from the previous copy.
        d.extra().remove(COPY_UNTIL_DONE);
        if (loaded) d.extra().putBoolean(COPY_LOADED, true);
        else d.extra().remove(COPY_LOADED);
        if (drawn) d.extra().putBoolean(COPY_DRAWN, true);
        else d.extra().remove(COPY_DRAWN);
        d.markExtraChanged();
    }

    /** Whether a move can be copied at all. */
    public static boolean copyable(String techId, Move m) {
        var t = TechniqueRegistry.get(techId);
        // not Copy or Six Eyes, only registered techniques, never one that pays hunger
        if (t == null || techId.equals(ID) || techId.equals("six_eyes") || t.paysHunger()) return false;
        if (techId.equals("ten_shadows") && m.id().equals("mahoraga")) return false;
        if (techId.equals("limitless") && m.id().equals("zero_two")) return false;
        if (techId.equals("limitless") && m.id().equals("purple")) return false;
        // no Flaunt, domain expansions, reverse cursed moves, toggles or channels
        if (m.id().equals("flaunt") || m.isDomainExpansion()) return false;
        return !m.isReverseCursed() && m.kind() != Move.Kind.TOGGLE && m.kind() != Move.Kind.CHANNEL;
    }

    /** Copy key press: take a random copyable move from the target into the key. */
    private static void copy(MoveContext ctx) {
        if (MutualLove.draw(ctx)) return;                  // the domain's draw took this press
        var c = ctx.caster();
        var data = ctx.data();
        var level = ctx.level();
        // With no target within 160 blocks the press is refunded instead of spent.
        var t = ctx.target(160.0);
        if (t == null) {
            RikaTechnique.refund(ctx);
            return;
        }
        List<String> taken = taken(data, t);
        List<String> cands = new ArrayList<>();
        if (t.hasData(ModAttachments.SORCERER)) cands.addAll(t.getData(ModAttachments.SORCERER).techniqueIds());
        if (t instanceof CursedSpirit cs && cs.kind().technique != null) cands.add(cs.kind().technique);
        List<MoveRef> pool = new ArrayList<>();
        for (String cand : cands) {
            var ct = TechniqueRegistry.get(cand);
            // Techniques the caster already owns give no candidates, matching heldRef, which would
            // ignore them anyway.
            if (ct == null || data.hasTechnique(cand)) continue;
            for (Move m : ct.moves()) {
                var ref = new MoveRef(cand, m.id());
                if (copyable(cand, m) && !taken.contains(ref.key())) pool.add(ref);
            }
        }
        // after two takes from the same target, further takes only succeed by chance
        if (pool.isEmpty() || (taken.size() >= 2 && level.getRandom().nextFloat() > THIRD_CHANCE)) {
            RikaTechnique.cant(c, PALE);
            JJK.devLog("[Copy] nothing taken from {} (pool {}, taken {})", t.getName().getString(), pool.size(), taken.size());
            return;
        }
        var picked = pool.get(level.getRandom().nextInt(pool.size()));
        // A fresh copy is held plain and not drawn, so it is spent on first use and never arms the
        // power window.
        hold(data, picked, false, false);
        take(data, t, picked.key());
        // Every successful take also goes into Rika's store, whether or not the ring is worn.
        store(data, picked.key());
        MutualLove.remember(data, picked.tech());
        Sfx.play(level, c.position(), COPY_DRAW, 0.7f);
        JJK.devLog("[Copy] {} copied {} from {}", c.getName().getString(), picked.key(), t.getName().getString());
    }

    /**
     * Move keys already read from this one (never the same one from them twice).
     */
    static List<String> taken(SorcererData d, LivingEntity target) {
        List<String> out = new ArrayList<>();
        for (Tag tag : d.extra().getCompoundOrEmpty(TAKEN).getListOrEmpty(target.getUUID().toString())) {
            tag.asString().ifPresent(out::add);
        }
        return out;
    }

    private static void take(SorcererData d, LivingEntity target, String key) {
        // Works on copies of the compound and list and writes the whole compound back with put, so
        // the stored tag changes only through that one put.
        CompoundTag all = d.extra().getCompoundOrEmpty(TAKEN).copy();
        String id = target.getUUID().toString();
        ListTag list = all.getListOrEmpty(id).copy();
        list.add(StringTag.valueOf(key));
        // Removing the target before trimming keeps its own history from being counted or dropped
        // by the size cap below.
        all.remove(id);
        while (all.size() >= 32) all.remove(all.keySet().iterator().next());
        all.put(id, list);
        d.extra().put(TAKEN, all);
        d.markExtraChanged();
    }

    /**
     * The copies Rika keeps.
     */
    public static List<MoveRef> stored(SorcererData d) {
        List<MoveRef> out = new ArrayList<>();
        for (Tag tag : d.extra().getListOrEmpty(STORE)) {
            tag.asString().ifPresent(s -> {
                var r = MoveRef.parse(s);
                // drop keys that no longer resolve
                if (r != null && r.resolve() != null && TechniqueRegistry.get(r.tech()) != null) out.add(r);
            });
        }
        return out;
    }

    static void store(SorcererData d, String key) {
        Set<String> keys = new LinkedHashSet<>();
        // Rebuilding through stored drops keys that no longer resolve; the LinkedHashSet keeps
        // first-stored order and ignores a duplicate key.
        for (MoveRef r : stored(d)) keys.add(r.key());
        keys.add(key);
        ListTag list = new ListTag();
        for (String k : keys) list.add(StringTag.valueOf(k));
        d.extra().put(STORE, list);
        d.markExtraChanged();
    }

    /** Whether the storage panel shows: Copy with the Rika Ring worn. */
    public static boolean storageShown(SorcererData d) {
        return d.hasTechnique(ID) && RikaTechnique.worn(d);
    }

    /** Load a stored copy into the key, from the panel: ""-key withdraws the copy. */
    public static boolean load(LivingEntity user, SorcererData d, String key) {
        if (!storageShown(d)) return false;
        if (key.isEmpty()) {
            // withdraw the copy from the key (the stored copy stays for next time)
            if (d.charging().startsWith(d.extra().getStringOr(COPIED_MOVE, "~"))) Casting.stopAll(user, d);
            d.extra().remove(COPIED_MOVE);
            d.extra().remove(COPY_LOADED);
            d.extra().remove(COPY_DRAWN);
            d.extra().remove(COPY_UNTIL_DONE);
            d.markExtraChanged();
            return true;
        }
        // Loading needs Rika out, while withdrawing above only needs the ring.
        if (!RikaTechnique.out(d)) {
            RikaTechnique.cant(user, PINK);
            return false;
        }
        var ref = MoveRef.parse(key);
        // Only keys already in the store can be loaded, and never a technique the holder owns.
        if (ref == null || stored(d).stream().noneMatch(r -> r.key().equals(key)) || d.hasTechnique(ref.tech())) return false;
        var m = ref.resolve();
        // the same gate a fresh copy goes through
        if (m == null || !copyable(ref.tech(), m)) return false;
        // Loaded copies stay in the key after firing and rest by their own cooldown in onFired.
        hold(d, ref, true, false);                                         // loaded, now
        if (user.level() instanceof ServerLevel level) {
            Shikigami r = RikaTechnique.rika(user);
            Sfx.play(level, r != null ? r.position().add(0, r.getBbHeight() * 0.7, 0) : user.position(), COPY_DRAW, 0.6f, 1.2f);
        }
        return true;
    }

    /**
     * Make {@code newId} the one copied technique ({@code null} clears it): the previous copy is ended
     * and removed, and slots, preset, toggles, cooldowns and the domain choice are kept where their
     * technique remains.
     */
    public static void applyCopy(LivingEntity user, SorcererData data, @Nullable String newId) {
        String prev = data.extra().getStringOr(COPIED, "");
        List<String> ids = new ArrayList<>(data.techniqueIds());
        // end what is running before the technique set changes under it
        Casting.stopAll(user, data);
        // Copy itself is never removed as the previous copy, and re-applying the same id does
        // nothing to it.
        if (!prev.isEmpty() && !prev.equals(newId) && ids.contains(prev) && !prev.equals(ID)) {
            var prevTech = TechniqueRegistry.get(prev);
            if (prevTech != null) {
                // toggles of the previous copy end cleanly first
                for (String key : List.copyOf(data.toggles())) {
                    MoveRef ref = MoveRef.parse(key);
                    if (ref == null || !ref.tech().equals(prev)) continue;
                    Move m = ref.resolve();
                    if (m != null) Casting.setToggle(user, data, prevTech, m, false, null);
                    else data.setToggled(key, false);
                }
                // onLost runs while the previous technique is still in the set; its id is dropped
                // from ids only afterwards.
                prevTech.onLost(user, data);
            }
            ids.remove(prev);
        }
        boolean added = newId != null && !ids.contains(newId);
        if (added) ids.add(newId);
        // snapshot slots, toggles and cooldowns, swap the ids, then restore
        String[][] slots = new String[3][4];
        for (int p = 0; p < 3; p++) for (int i = 0; i < 4; i++) {
            MoveRef ref = data.slot(p, i);
            slots[p][i] = ref == null ? "" : ref.key();
        }
        int preset = data.preset();
        Set<String> toggles = new LinkedHashSet<>(data.toggles());
        Map<String, Integer> cooldowns = new HashMap<>();
        for (MoveRef ref : data.allMoves()) {
            int cd = data.cooldown(ref.key());
            if (cd > 0) cooldowns.put(ref.key(), cd);
        }
        CursedTechnique domainTech = data.domainTechnique();
        // setTechniques can reset slots, toggles, cooldowns and the domain choice, hence the
        // snapshots taken above.
        data.setTechniques(ids);
        for (int p = 0; p < 3; p++)
            for (int i = 0; i < 4; i++) {
                MoveRef ref = MoveRef.parse(slots[p][i]);
                // Entries of hidden techniques are restored even though they are not in ids.
                if (ref != null && (ids.contains(ref.tech()) || TechniqueRegistry.hidden(ref.tech()) != null)) data.setSlot(p, i, ref);
            }
        data.setPreset(preset);
        for (String key : toggles) {
            MoveRef ref = MoveRef.parse(key);
            // hidden techniques keep their state too
            if (ref != null && (ids.contains(ref.tech()) || TechniqueRegistry.hidden(ref.tech()) != null)) data.setToggled(key, true);
        }
        cooldowns.forEach((key, cd) -> {
            MoveRef ref = MoveRef.parse(key);
            if (ref != null && (ids.contains(ref.tech()) || TechniqueRegistry.hidden(ref.tech()) != null)) data.setCooldown(key, cd);
        });
        // The domain choice is kept only if its technique is still known.
        if (domainTech != null && ids.contains(domainTech.id())) data.setDomainTech(domainTech.id());
        if (newId == null) data.extra().remove(COPIED);
        else data.extra().putString(COPIED, newId);
        data.markExtraChanged();
        if (added) {
            var t = TechniqueRegistry.get(newId);
            // onGained runs after the id and COPIED are written, so the new technique sees itself
            // as the current copy.
            if (t != null) t.onGained(user, data);
        }
        // Slots emptied by the removed technique are refilled last, after everything else is
        // restored.
        data.fillEmptySlots();
    }

    // --- geometry ---

    /** A point behind and to the left of the owner. */
    static Vec3 overShoulder(LivingEntity owner, double back) {
        Vec3 look = flat(owner.getLookAngle());
        // Rotating the flat look direction a quarter turn about the vertical gives a horizontal
        // side vector; it stays unit length because flat normalizes.
        Vec3 left = new Vec3(look.z, 0, -look.x);
        // The point is back blocks behind along the look and 2.6 blocks to the side, at the
        // owner's foot height.
        return owner.position().subtract(look.scale(back)).add(left.scale(2.6));
    }

    static Vec3 flat(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        // Looking straight up or down leaves no horizontal part; +Z is used then so callers always
        // get a unit vector.
        return h.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : h.normalize();
    }
}
