/*
 * Adds a Rika technique: a toggle that summons a Rika shikigami, four moves and a damage-catching
 * passive, all of which depend on that toggle being on. Two static sets of state, keyed by owner
 * UUID, hold the live Rika entity and whether she died. manifest fills the first, onGone clears it
 * and records a death, and rikaActive reads the death flag each tick to switch the toggle off. Out
 * time is stored as a game time under RIKA_AT in the sorcerer's extra data. rikaActive turns it
 * into ticks left and writes them to Rika's state, where RikaBehavior reads them to fade her.
 * Calling her back runs lockDown on dependent toggles and charges, then sets a cooldown as long as
 * the stint was. Delayed move steps run through Scheduler callbacks that check liveness again
 * before they act.
 */
package com.melberel.jjk.technique.copy;

import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.BeamClash;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.technique.limitless.InfinityHold;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rika, granted by the Rika Ring: a toggled shikigami whose presence gates the rest of this technique's moves.
 */
public class RikaTechnique extends CursedTechnique {
    /**
     * Matched against MoveRef.tech() by needsRika and refuses, so every move registered below
     * counts as a Rika move.
     */
    public static final String ID = "rika";
    /**
     * Same text as the "rika/rika" key that the methods below check as a literal.
     */
    public static final String RIKA_KEY = "rika/rika";

    // How long Rika may stay out in one stint; after being called back she rests as long as she was out.
    public static final int RIKA_OUT = 6000; // 5 minutes
    /**
     * fade() returns 1 while more ticks than this are left, and scales down in a straight line
     * below it. For example, 300 ticks left gives 0.5.
     */
    public static final int RIKA_FADE = 600; // fade-out window, 30s
    /**
     * Set as the base max health in manifest, after which her health is filled to match.
     */
    public static final float RIKA_HEALTH = 750;

    /**
     * worn() reads this same "rika_ring" key from the sorcerer's extra data.
     */
    public static final String RING = "rika_ring";
    /**
     * A missing value is read as -1 and means "not out". rikaActive replaces a missing or future
     * value with the current time, and debugAdvance moves it back.
     */
    static final String RIKA_AT = "rika_at"; // gameTime she was toggled out
    /**
     * YUTA colours the Overflow effects on the caster; PINK and PALE colour Rika's own effects.
     */
    static final int PINK = 0xFF7AC8, PALE = 0xE8E0F0, YUTA = 0xECEAF2;
    private static final int LOVE = 0xFFE2F0;

    /**
     * Held in memory as a static map for every owner. Entries are removed by ringLost, by calling
     * her back, and by onGone when the gone entity is the one recorded.
     */
    private static final Map<UUID, UUID> RIKA = new HashMap<>(); // owner -> Rika

    // Owners whose Rika fell (not called off); cleared on her next manifest.
    private static final Set<UUID> RIKA_FELL = new HashSet<>();

    /**
     * Each builder chain sets the unlock grade, CE cost, cooldown, animation and handler. The
     * "rika" toggle's cooldown is reset by toggleRika to the length of the stint when she is
     * called back.
     */
    public RikaTechnique() {
        super(ID, "Rika");
        description("The Rika Ring answers: Rika, the Queen of Curses, comes when you call her. While she's out your techniques cost 15% less.");
        colors(PINK, PALE);
        weight(0);
        noFlaunt();
        // Runs rikasProtection on every hit the wearer takes; that method decides whether to
        // cancel the damage.
        passive(Passive.of("Rika's Protection", "While Rika is out, a blow that would leave you below a quarter of your health is caught by her hand (cooldown shortens as you grow).").onHurt(RikaTechnique::rikasProtection));

        // An upkeep of 0 lets her stay out for free. rikaActive runs every tick the toggle is on
        // and enforces the RIKA_OUT limit.
        addMove(Move.toggle("rika", "Manifest Rika").desc("Call Rika out - or send her back. Out for up to 5 minutes; she then rests as long as she was out. 750 health; your techniques cost 15% less while she's here").unlock(Grade.GRADE_4).cost(30).upkeep(0).cooldown(RIKA_OUT).damage(24, "per hit").anim("cp_rika").onToggle(RikaTechnique::toggleRika).whileActive(RikaTechnique::rikaActive));

        addMove(Move.tap("rikas_arm", "Rika's Arm").desc("Rika's arm stretches out and lashes whatever is in front of you (needs Rika out)").unlock(Grade.GRADE_4).cost(20).cooldownSeconds(3).damage(11).anim("cp_rikas_arm").releaseDelay(-1).color(PINK).onCast(RikaTechnique::rikasArm));

        addMove(Move.tap("embrace", "Rika's Embrace").desc("Rika sinks into the ground, rises out of your target's shadow behind it and holds it crushed in her arms for a few seconds (needs Rika out)").unlock(Grade.GRADE_3).cost(55).cooldownSeconds(16).needsTarget(48).damage(14, "over the hold").anim("cp_rika_embrace").releaseDelay(-1).color(PINK).onCast(RikaTechnique::embrace));

        addMove(Move.tap("rika_grab", "Rika Grab").desc("Rika's arm stretches out to your target, seizes it, hauls it high over her and slams it into the ground (needs Rika out)").unlock(Grade.GRADE_2).cost(70).cooldownSeconds(14).needsTarget(24).damage(18).anim("cp_rika_grab").releaseDelay(-1).color(PINK).onCast(RikaTechnique::rikaGrab));

        // Unlike the Rika toggle, this one drains 0.5 upkeep while on. overflow applies its buffs
        // each active tick, and modifyOutgoingDamage adds the damage bonus.
        addMove(Move.toggle("overflow", "Overflow").desc("Let Rika's enormous cursed energy overflow into you: stronger, faster, and healing as you fight (needs Rika out)").unlock(Grade.GRADE_1).cost(60).upkeep(0.5f).cooldownSeconds(10).anim("cp_overflow").onToggle(RikaTechnique::overflowToggle).whileActive(RikaTechnique::overflow));

        // The charging callback plays its cues at ticks 40 and 80, the same two numbers given to
        // charge().
        addMove(Move.charge("pure_love", "Pure Love").desc("Rika coils behind you and your love pours out of your outstretched hand as one colossal beam that erases everything in its path (needs Rika out)").unlock(Grade.SPECIAL).cost(400).cooldownSeconds(120).damage(90, "max").charge(40, 80).slowWhileCharging(0.9f).chargeAnim("cp_pure_love_charge").anim("cp_pure_love").color(LOVE).whileCharging(RikaTechnique::pureLoveCharging).onCast(RikaTechnique::pureLove));
    }

    public static boolean worn(SorcererData d) {
        // A sorcerer without the key counts as not wearing the ring.
        return d.extra().getBooleanOr("rika_ring", false);
    }

    // Techniques cost 15% less while Rika is out.
    public static float costMult(SorcererData d) {
        // For example, a 100 CE cost becomes 85 while the Rika toggle is on.
        return d.toggled("rika/rika") ? 0.85f : 1f;
    }

    public static void tickWearer(LivingEntity user, SorcererData d) {
        // Non-wearers skip the per-tick details entirely.
        if (!worn(d)) return;
        RikaDetails.tick(user, d);
    }

    // The ring was lost: send Rika back, drop everything she backed and unslot the technique.
    public static void ringLost(LivingEntity user, SorcererData d) {
        // The toggle is switched off through Casting only when both the hidden technique and its
        // move resolve.
        CursedTechnique t = TechniqueRegistry.hidden("rika");
        Move m = t == null ? null : t.move("rika");
        if (t != null && m != null && d.toggled("rika/rika")) Casting.setToggle(user, d, t, m, false, null);
        // The dismiss below covers a live Rika even when the toggle was already off or the lookup
        // returned null.
        lockDown(user, d);
        Shikigami r = rika(user);
        if (r != null) r.dismiss();
        RIKA.remove(user.getUUID());
        d.unslotTechnique("rika");
    }

    @Nullable
    public static Shikigami rika(LivingEntity owner) {
        // Returns null on the client side, for an owner with no recorded UUID, or when the
        // recorded entity is missing or dead. A stale entry stays in the map.
        UUID id = RIKA.get(owner.getUUID());
        if (id == null || !(owner.level() instanceof ServerLevel sl)) return null;
        Entity e = sl.getEntity(id);
        return (e instanceof Shikigami s && s.isAlive()) ? s : null;
    }

    // Remaining out time in ticks (-1 when she isn't out) and the toggle's cooldown.
    public static long[] debugClock(LivingEntity user) {
        SorcererData d = user.getData(ModAttachments.SORCERER);
        // For example, she came out at tick 1000 and it is now tick 1600: 6000 − 600 = 5400 ticks
        // left.
        long now = user.level().getGameTime(), at = d.extra().getLongOr(RIKA_AT, -1L);
        return new long[] {d.toggled("rika/rika") && at >= 0 ? RIKA_OUT - (now - at) : -1, d.cooldown("rika/rika")};
    }

    // Summons her over the owner's shoulder; loud plays the full arrival, otherwise just a glow.
    static Shikigami manifest(LivingEntity c, SorcererData data, boolean loud) {
        // Reclaiming a live Rika avoids stacking a second entity and leaves her health and stats
        // untouched.
        Shikigami old = rika(c);
        if (old != null) return old; // reclaim the live one
        ServerLevel level = (ServerLevel) c.level();
        Vec3 pos = overShoulder(c, 2.2);
        Shikigami r = Shikigami.summon(ShikigamiKind.RIKA, c, pos, 0, new RikaBehavior());
        // Mobs and sorcerers of grade 1 or higher scale her damage by full power. Others get 0.4 +
        // 0.03 per stat level, so stat level 10 gives 0.7.
        boolean full = data.mob() || data.grade().atLeast(Grade.GRADE_1);
        float p = Progression.power(data);
        double dmgScale = full ? p : 0.4 + 0.03 * data.statLevel();
        AttributeInstance hp = r.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(RIKA_HEALTH);
        AttributeInstance dmg = r.getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null) dmg.setBaseValue(ShikigamiKind.RIKA.damage * dmgScale);
        // Filled only after the new max is set, so she starts at the full 750.
        r.setHealth(r.getMaxHealth());
        // Read back in onAttack as the multiplier on her 4-point hit.
        r.state.putFloat("pow", p);
        r.state.putInt("left", RIKA_OUT);
        RIKA.put(c.getUUID(), r.getUUID());
        // Clearing the flag stops the next rikaActive tick from treating this fresh Rika as fallen
        // and shutting the toggle.
        RIKA_FELL.remove(c.getUUID());

        if (loud) emerge(level, c, r); else {
            Vec3 mid = r.position().add(0, r.getBbHeight() * 0.55, 0);
            Fx.glow(level, mid, PINK, 2f, 14);
        }
        return r;
    }

    // The loud arrival: a shadow pool, her rise and scream, then two heavy footfalls.
    private static void emerge(ServerLevel level, LivingEntity c, Shikigami r) {
        Vec3 pos = r.position();
        double h = r.getBbHeight();
        shadowPool(level, pos, 3.4f, 18);
        Fx.smoke(level, pos.add(0, 0.4, 0), 0x2A2430, 8, 1.4);

        r.playSpecial(); // she rises
        // The scream comes 9 ticks after she starts rising. The alive check skips it if she was
        // removed in the meantime.
        Scheduler.later(9, () -> {
            if (!r.isAlive()) return;
            Vec3 m = r.position().add(0, h * 0.8, 0);
            Sfx.play(level, m, CopyTechnique.RIKA_SCREAM, 2.2f);
            Fx.shockwave(level, r.position().add(0, 0.1, 0), Fx.UP, PALE, 7, 14);
            Fx.punchNear(level, m, 22, 0.55f);
            // Only players within 24 blocks (squared distance below 576) get the screen effect.
            for (ServerPlayer p : level.players()) if (p.distanceToSqr(m) < 24 * 24) Fx.chroma(p, 10, 40);
        });

        // Two footfalls 8 ticks apart, the second at 0.8 strength. footfall rechecks that she is
        // alive.
        Scheduler.later(30, () -> footfall(level, r, 1f));
        Scheduler.later(38, () -> footfall(level, r, 0.8f));
    }

    // A dark ring on the ground with a pink inner ring.
    static void shadowPool(ServerLevel level, Vec3 at, float radius, int life) {
        // The dark outer ring lasts the full life. The pink inner ring is 85% as wide and ends 4
        // ticks sooner, and the two are drawn at slightly different heights.
        Fx.one(level, Fx.particle(FxKind.RING).color(0x2A2430).to(0x0E0A12).size(0.3f, radius / 0.8f).life(life).flat(Fx.UP).easeOut().build(), at.add(0, 0.06, 0), Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.RING).color(PINK).to(0x2A2430).size(0.2f, radius * 0.85f / 0.8f).life(life - 4).flat(Fx.UP).easeOut().build(), at.add(0, 0.07, 0), Vec3.ZERO);
    }

    /**
     * Strength scales volume, dust radius, shake radius and shake duration. At 0.8 the dust radius
     * is 2.8 and the shake is 11.2 blocks for (int)5.6 = 5 ticks.
     */
    private static void footfall(ServerLevel level, Shikigami r, float strength) {
        if (!r.isAlive()) return;
        Vec3 at = r.position();
        Sfx.play(level, at, CopyTechnique.RIKA_STEP, 1.2f * strength);
        Fx.dustWave(level, at.add(0, 0.1, 0), 3.5 * strength, 8);
        Fx.shakeNear(level, at, 14 * strength, (int) (7 * strength));
    }

    private static void toggleRika(MoveContext ctx, boolean on) {
        LivingEntity c = ctx.caster();
        SorcererData d = ctx.data();
        long now = c.level().getGameTime();
        if (on) {
            // manifest may hand back an already-live Rika, so the out timer and start time are
            // reset here regardless.
            Shikigami r = manifest(c, d, true);
            // Each stint starts a fresh out timer.
            r.state.putInt("left", RIKA_OUT);
            d.extra().putLong(RIKA_AT, now);
            d.markExtraChanged();
            // She starts on whatever the caster is targeting within 160 blocks, if anything.
            LivingEntity t = ctx.target(160);
            if (t != null) r.setTarget(t);
            return;
        }

        // Called back: dismiss her, lock her moves and rest as long as she was out.
        Shikigami r = rika(c);
        if (r != null) r.dismiss();
        RIKA.remove(c.getUUID());
        lockDown(c, d);
        // A missing start time defaults to now, which counts as 0 ticks out and falls to the
        // 20-tick floor below.
        long at = d.extra().getLongOr(RIKA_AT, now);
        // The rest equals the time she was out, clamped to 20–6000 ticks; mobs get none. Out for
        // 1200 ticks gives 1200 ticks of rest, and out for 5 ticks gives 20.
        int rest = d.mob() ? 0 : (int) Math.max(20, Math.min(RIKA_OUT, now - at));
        d.extra().remove(RIKA_AT);
        d.markExtraChanged();
        // Applied one tick later, after the toggle-off call has returned.
        Scheduler.later(1, () -> d.setCooldown("rika/rika", rest));
    }

    // Turns off every toggle that needs Rika and stops a charge that needs her.
    private static void lockDown(LivingEntity c, SorcererData d) {
        // Iterates over a copy because setToggle changes the toggle set during the loop. The Rika
        // toggle itself is skipped.
        for (String key : List.copyOf(d.toggles())) {
            MoveRef ref = MoveRef.parse(key);
            if (ref == null || key.equals("rika/rika") || !needsRika(d, ref)) continue;
            Move m = ref.resolve();
            CursedTechnique t = ref.technique();
            // A key that no longer resolves to a technique and move is cleared directly instead.
            if (m != null && t != null) Casting.setToggle(c, d, t, m, false, null);
            else d.setToggled(key, false);
        }
        // A charging move that needs Rika, such as Pure Love, is cut off along with the toggles.
        MoveRef charging = MoveRef.parse(d.charging());
        if (charging != null && needsRika(d, charging)) Casting.stopAll(c, d);
    }

    private static void rikaActive(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        SorcererData d = ctx.data();
        // Stays on only while she hasn't fallen and the ring is worn.
        if (!RIKA_FELL.remove(c.getUUID()) && worn(d)) {
            long now = c.level().getGameTime();
            long at = d.extra().getLongOr(RIKA_AT, -1L);
            // A missing start time, or one later than now, is reset to now so the out time never
            // goes negative.
            if (at < 0 || at > now) {
                at = now;
                d.extra().putLong(RIKA_AT, now);
                d.markExtraChanged();
            }

            long out = now - at;
            // Mobs have no time limit.
            if (out >= RIKA_OUT && !d.mob()) {
                // out time spent: send her back
                Casting.setToggle(c, d, ctx.technique(), ctx.move(), false, null);
                return;
            }
            Shikigami r = rika(c);
            // If no live Rika is found but she did not fall, a new one is summoned quietly with
            // just a glow.
            if (r == null) r = manifest(c, d, false);
            // Mobs always report the full time, so she never fades for them.
            int left = d.mob() ? RIKA_OUT : (int) (RIKA_OUT - out);
            r.state.putInt("left", left);
            return;
        }
        Casting.setToggle(c, d, ctx.technique(), ctx.move(), false, null);
    }

    static float fade(int left) {
        // For example, 150 ticks left gives 0.25; 0 or fewer gives 0.
        return left >= RIKA_FADE ? 1f : Math.max(0f, left / (float) RIKA_FADE);
    }

    // Every move of this technique but the toggle needs her.
    public static boolean needsRika(SorcererData d, MoveRef ref) {
        // True for every move of this technique except the "rika" toggle itself.
        return ref.tech().equals(ID) && !ref.move().equals("rika");
    }

    public static boolean rikaLocked(SorcererData d, MoveRef ref) {
        // True for a dependent move while the Rika toggle is off.
        return needsRika(d, ref) && !d.toggled("rika/rika");
    }

    public static boolean out(SorcererData d) {
        return d.toggled("rika/rika");
    }

    public static boolean swordOnly(LivingEntity e) {
        // Entities with no sorcerer data are never restricted.
        if (!e.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = e.getData(ModAttachments.SORCERER);
        // True for holders of the copy technique while Rika is not out.
        return d.hasTechnique("copy") && !d.toggled("rika/rika");
    }

    // Refuses a Rika cast while the toggle is cooling down or a gated move is used without her.
    public static boolean refuses(LivingEntity caster, SorcererData d, MoveRef ref, Move m) {
        // Client side and other techniques are never refused here.
        if (caster.level().isClientSide() || !ref.tech().equals(ID)) return false;
        String key = ref.key();
        // Switching off an active toggle always passes, so a dependent toggle can still be turned
        // off.
        if (m.kind() == Move.Kind.TOGGLE && d.toggled(key)) return false;
        // A move already charging is let through, so its release is not blocked.
        if (key.equals(d.charging())) return false;
        if (key.equals("rika/rika")) {
            // The Rika toggle is refused only while its rest cooldown is running.
            if (d.cooldown(key) <= 0) return false;
            cant(caster, PINK);
            return true;
        }
        if (rikaLocked(d, ref)) {
            cant(caster, PINK);
            return true;
        }
        return false;
    }

    // A refused cast: a soft puff and a small flinch, throttled so a held key doesn't strobe.
    private static final Map<UUID, Long> CANT = new HashMap<>();

    /**
     * The map records the latest attempt even when the effect is suppressed. With calls at ticks
     * 0, 2, 4 and 6, only tick 0 plays, because each later call is within 4 ticks of the one
     * before it.
     */
    static void cant(LivingEntity caster, int color) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Long last = CANT.put(caster.getUUID(), now);
        // The now − last ≥ 0 check lets the effect play if game time went backwards.
        if (last != null && now - last >= 0 && now - last < 4) return;
        Vec3 hand = Aim.hand(caster, true);
        Fx.smoke(level, hand, 0x8A8A8A, 2, 0.15);
        Fx.spawn(level, Fx.dust(color, 0.5f), hand, 4, 0.2, 0.03);
        Sfx.play(level, caster.position(), Casting.FLINCH, 0.5f, 1.2f);
    }

    /**
     * Spoken on the first charging tick of Pure Love.
     */
    public static final String PURE_LOVE_LINE = "Ok, just this once.";
    /**
     * Over this hold the target takes 3 damage at ticks 15, 30 and 45 and 5 at tick 59, for 14 in
     * total, matching the move's listed damage.
     */
    static final int EMBRACE_HOLD = 60; // hold duration in ticks
    /**
     * RikaBehavior checks the same "pouring" text as a literal.
     */
    static final String POURING = "pouring";
    @Nullable
    public static Vec3 lastPureLoveFrom;

    public static void debugAdvance(LivingEntity user, int ticks) {
        if (!user.hasData(ModAttachments.SORCERER)) return;
        SorcererData d = user.getData(ModAttachments.SORCERER);
        // Moving the start time back by the given ticks makes rikaActive see her as out that much
        // longer. Advancing 1200 ticks takes 1200 off her remaining time.
        if (d.extra().contains(RIKA_AT)) d.extra().putLong(RIKA_AT, d.extra().getLongOr(RIKA_AT, 0L) - ticks);
        d.markExtraChanged();
    }

    /** Rika's own behaviour: idle effects, her melee hit and her exit. */
    static final class RikaBehavior implements Shikigami.Behavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            // While the stored busy tick is ahead of her age she neither walks nor keeps a target.
            // busy() and the Pure Love callbacks set it.
            if (s.state.getIntOr("busy", 0) > s.tickCount) {
                s.getNavigation().stop();
                s.setTarget(null);
            }
            // The pour animation stops once her age reaches the stored tick. Pure Love keeps
            // pushing that tick forward while the beam runs.
            if (s.state.contains("pouring") && s.state.getIntOr("pouring", 0) <= s.tickCount) {
                s.state.remove("pouring");
                s.stopTriggeredAnim("action", "pour");
            }
            // Motes drift off her as her out time runs down.
            float k = RikaTechnique.fade(s.state.getIntOr("left", RikaTechnique.RIKA_OUT));
            // Only in the last 600 ticks. Every 6 ticks a mote appears with chance 1 − 0.8k: 60%
            // at k = 0.5, and always once k reaches 0.
            if (k < 1f && s.tickCount % 6 == 0 && s.getRandom().nextFloat() > k * 0.8f) {
                Vec3 at = s.position().add((s.getRandom().nextDouble() - 0.5) * s.getBbWidth(), s.getBbHeight() * (0.2 + 0.7 * s.getRandom().nextDouble()), (s.getRandom().nextDouble() - 0.5) * s.getBbWidth());
                Fx.one(level, Fx.particle(FxKind.MOTE).color(0xE8E0F0).to(0x6A6474).size(0.12f, 0.02f).life(34).gravity(-0.02f).drag(0.93f).build(), at, new Vec3(0, 0.02, 0));
            }
            // footsteps while walking
            if (s.onGround() && s.tickCount % 12 == 0 && s.getDeltaMovement().horizontalDistanceSqr() > 0.004) {
                Sfx.play(level, s.position(), CopyTechnique.RIKA_STEP, 0.6f);
                Fx.dustWave(level, s.position().add(0, 0.1, 0), 1.8, 4);
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            // Her hit deals 4 × the power stored at manifest and is credited to her owner, or to
            // Rika herself when there is none.
            float p = s.state.getFloatOr("pow", 1f);
            LivingEntity o = s.owner();
            Hits.noFrames(target);
            Aim.hurt(target, ModDamage.source(level, ModDamage.TECHNIQUE, s, o != null ? o : s), 4f * p);
            Aim.knockFrom(target, s.position(), 1.8, 0.6);
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0);
            Vec3 dir = at.subtract(s.position().add(0, s.getBbHeight() * 0.6, 0));
            // A near-zero direction is replaced with zero so normalize() is not called on it.
            Fx.impact(level, at, dir.lengthSqr() < 1.0E-4 ? Vec3.ZERO : dir.normalize(), PINK, 1.1f);
            Sfx.play(level, at, CopyTechnique.RIKA_SMASH, 0.9f);
            Destruction.debris(level, target.position(), 2, 5, 0.3, 0.6);
        }

        @Override
        public boolean drawsOwnExit() {
            // Returning true means onGone below draws her exit.
            return true;
        }

        @Override
        public void onGone(Shikigami sh, ServerLevel level, @Nullable LivingEntity killer) {
            UUID owner = Minions.ownerId(sh);
            if (owner != null) {
                // The entry is cleared only if it still points at this entity, so removing an
                // older Rika cannot erase a newer one's entry.
                if (sh.getUUID().equals(RIKA.get(owner))) RIKA.remove(owner);
                // Only death, not dismissal, sets the flag that rikaActive uses to switch the
                // toggle off.
                if (sh.isDeadOrDying()) RIKA_FELL.add(owner);
            }
            Vec3 mid = sh.position().add(0, sh.getBbHeight() * 0.5, 0);
            Fx.one(level, Fx.particle(FxKind.RING).color(PINK).to(0x2A2430).size(4.25f, 0.1f).life(14).easeIn().flat(Fx.UP).build(), sh.position().add(0, 0.08, 0), Vec3.ZERO);
            Fx.smoke(level, mid, 0xCFC8D6, 10, 1.2);
            // Death plays a scream and a flash; a dismissal plays a soul-escape sound and a
            // whoosh.
            if (sh.isDeadOrDying()) {
                Sfx.play(level, mid, CopyTechnique.RIKA_SCREAM, 1.2f, 1.25f);
                Fx.flash(level, mid, PINK, 2f, 10);
            } else {
                Fx.sound(level, mid, SoundEvents.SOUL_ESCAPE, 1.5f, 0.6f);
                Sfx.play(level, mid, Sfx.WHOOSH, 0.7f, 0.6f);
            }
        }
    }

    // Moves a held target a fraction k of the way toward a point; players are pushed, others teleported.
    private static void carry(LivingEntity t, Vec3 to, double k) {
        // Each call closes fraction k of the remaining gap. At k = 0.6, a 5-block gap shrinks to 2
        // blocks, then to 0.8.
        Vec3 step = to.subtract(t.position()).scale(k);
        if (t instanceof ServerPlayer) Aim.push(t, step);
        else {
            Vec3 p = t.position().add(step);
            t.teleportTo(p.x, p.y, p.z);
            t.setDeltaMovement(Vec3.ZERO);
        }
        // Resetting fall distance on every step keeps the lift and hold from piling up fall
        // damage.
        t.resetFallDistance();
    }

    // Keeps her from walking or targeting for the given ticks.
    private static void busy(Shikigami r, int ticks) {
        // Stores an absolute tick, which RikaBehavior.tick compares with her age each tick.
        r.state.putInt("busy", r.tickCount + ticks);
        r.getNavigation().stop();
    }

    static void face(Shikigami r, Vec3 at) {
        Vec3 d = at.subtract(r.position());
        // Converts the direction to Minecraft yaw. A point straight along +z gives atan2(1, 0) =
        // 90°, and 90 − 90 = 0.
        float yaw = (float) (Math.atan2(d.z, d.x) * 180 / Math.PI) - 90;
        r.setYRot(yaw);
        r.yBodyRot = yaw;
        r.yHeadRot = yaw;
        r.getLookControl().setLookAt(at);
    }

    // The point her arm reaches from.
    private static Vec3 shoulder(Shikigami r) {
        // 72% of her height is used as the arm's origin for the Arm lash and the Grab.
        return r.position().add(0, r.getBbHeight() * 0.72, 0);
    }

    // If she is too far from the point, she sinks and rises again over the caster's shoulder.
    private static void closeIn(ServerLevel level, LivingEntity c, Shikigami r, double maxDist, Vec3 toward) {
        // She stays where she is within maxDist. Otherwise she reappears 1.6 back over the
        // caster's shoulder, at the caster's height.
        if (r.position().distanceTo(toward) <= maxDist) return;
        shadowPool(level, r.position(), 2.4f, 10); // departure
        Vec3 to = overShoulder(c, 1.6);
        r.teleportTo(to.x, c.getY(), to.z);
        shadowPool(level, r.position(), 2.4f, 10); // arrival
        Sfx.play(level, r.position(), Sfx.BLINK, 0.8f, 0.55f);
    }

    private static void rikasArm(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        Shikigami r = rika(c);
        // With no live Rika the cast does nothing further.
        if (r == null) return;
        Vec3 to = ctx.aimPoint(14);
        closeIn(level, c, r, 16, to);
        face(r, to);
        busy(r, 16);
        r.playAnim("reach");
        Sfx.play(level, shoulder(r), CopyTechnique.RIKA_REACH, 1.1f);
        // the lash lands a few ticks after the reach starts
        Scheduler.later(5, () -> {
            if (!r.isAlive() || !c.isAlive()) return;
            Vec3 from = shoulder(r);
            // The end point lies along the shoulder-to-aim line, capped at 14 blocks from the
            // shoulder.
            Vec3 end = from.add(to.subtract(from).normalize().scale(Math.min(14, to.distanceTo(from))));
            // Hits within 1.4 of the line are merged with those within 2.5 of the end, with no
            // duplicates. Rika is removed after each query because either one can include her.
            Set<LivingEntity> hit = new LinkedHashSet<>(Aim.along(level, from, end, 1.4, c));
            hit.remove(r);
            hit.addAll(ctx.around(end, 2.5));
            hit.remove(r);
            for (LivingEntity e : hit) {
                Hits.noFrames(e);
                // Targets within 3 blocks of the end (squared distance below 9) take 11 damage;
                // the rest take 7.
                ctx.damage(e, e.distanceToSqr(end) < 9 ? 11 : 7);
                ctx.knockFrom(e, from, 2, 0.5);
                Feel.land(null, e, from, PINK, 1.3f, 0, 0);
            }
            Fx.impact(level, end, end.subtract(from).normalize(), PINK, 1.3f);
            Sfx.play(level, end, CopyTechnique.RIKA_SMASH, 1.4f);
            Fx.dustWave(level, end, 3.5, 8);
            Feel.groundKick(level, end.add(0, 0.2, 0), PINK, 1.4f);
            Destruction.debris(level, end, 2.5, 8, 0.5, 0.7);
            Destruction.mow(level, end, 2.5);
            // The caster's landing feel is weaker when the lash hit nothing.
            Feel.landed(c, hit.isEmpty() ? 0.8f : 1.3f);
        });
    }

    private static void rikaGrab(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        Shikigami r = rika(c);
        LivingEntity t = ctx.target(24);
        // A missing Rika or target returns the cost through refund.
        if (r == null || t == null) {
            refund(ctx);
            return;
        }
        closeIn(level, c, r, 18, t.position());
        face(r, t.position());
        busy(r, 34); // held still for the whole grab
        r.playAnim("grab");
        Sfx.play(level, shoulder(r), CopyTechnique.RIKA_REACH, 1.2f);
        float power = ctx.power();
        boolean[] held = {false};
        // With i counting from 0 to 27: ticks 0–5 reach, tick 6 seizes, 6–17 lift, 18–21 hold
        // high, and 22 onward slam. Returning false ends the sequence early.
        Scheduler.repeat(28, i -> {
            if (!t.isAlive() || !r.isAlive()) return false;
            Vec3 sh = shoulder(r);
            Vec3 fwd = CopyTechnique.flat(t.position().subtract(r.position()));

            // the arm reaches out for 6 ticks, then seizes the target if it is still in range
            if (i < 6) return true;
            if (i == 6) {
                // A target more than 22 blocks from her at tick 6 escapes, and the grab ends
                // without an impact.
                held[0] = t.distanceTo(r) < 22;
                if (!held[0]) return false;
                Sfx.play(level, t.position(), CopyTechnique.COPY_BITE, 0.6f, 1.3f);
                Fx.impact(level, t.position().add(0, t.getBbHeight() * 0.5, 0), fwd.scale(-1), PINK, 0.8f);
                // Only players are stunned, for 26 ticks, roughly the rest of the sequence.
                if (t instanceof ServerPlayer) Stun.apply(t, 26);
            }

            // lift over her, hold at the top, then slam down in front of her
            Vec3 aim;
            // Lifts toward a point 1.5 ahead of her shoulder and 5 blocks up. The lerp fraction
            // grows from 0 at tick 6 to 11/12 at tick 17.
            if (i < 18) aim = t.position().lerp(sh.add(fwd.scale(1.5)).add(0, 5, 0), (i - 6) / 12.0);
            else if (i < 22) aim = sh.add(fwd.scale(1.5)).add(0, 5, 0);
            else aim = r.position().add(fwd.scale(4)).add(0, (26 - i) * 1.2, 0);
            if (i == 18) {
                Sfx.play(level, aim, Sfx.WHOOSH, 1.4f, 0.6f);
                Fx.sound(level, aim, SoundEvents.MACE_SMASH_AIR, 1.5f, 0.6f);
            }
            carry(t, aim, 0.6);
            // From tick 24 the impact fires on the first tick the target is on the ground, or at
            // tick 27 regardless.
            if (i < 24 || !t.onGround() && i != 27) return true;
            grabImpact(ctx, level, t, power);
            return false;
        });
    }

    // The slam: heavy damage to the target, splash damage and knockback around it, crater and explosion.
    private static void grabImpact(MoveContext ctx, ServerLevel level, LivingEntity t, float power) {
        LivingEntity c = ctx.caster();
        Vec3 at = t.position();
        // With power 2 the radius is 4.5: crater 3.6 and explosion (3 + 2) × 0.8 = 4.
        double radius = 3.5 + power * 0.5;
        Hits.noFrames(t);
        ctx.damage(t, 18);
        for (LivingEntity e : ctx.around(at, radius)) {
            // The held target already took the 18-damage hit, and Rika is excluded from the
            // splash.
            if (e == t || e == rika(c)) continue;
            Hits.noFrames(e);
            ctx.damage(e, 8);
            ctx.knockFrom(e, at, 1.2, 0.6);
        }
        Destruction.crater(level, at, radius * 0.8, 1.5);
        if (c.isAlive()) Destruction.explode(c, at, (3 + power) * 0.8f, false);
        Destruction.debris(level, at, radius + 1, 14, 0.6, 0.9);

        Sfx.play(level, at, CopyTechnique.RIKA_SMASH, 2.0f, 0.85f);
        Fx.dustWave(level, at, radius + 4, 16);
        Feel.groundKick(level, at.add(0, 0.2, 0), PINK, 2f);
        Feel.settle(level, at, 2f, null, 0);
        Feel.stagger(t, 16);
        Feel.felt(t, 2f);
        if (c instanceof ServerPlayer sp) {
            Fx.hitStop(sp, 3, 80);
            Fx.rumble(sp, 90, 10);
        }
    }

    private static void embrace(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        Shikigami r = rika(c);
        LivingEntity t = ctx.target(48);
        // A missing Rika or target refunds the cast.
        if (r == null || t == null) {
            refund(ctx);
            return;
        }

        // she sinks into her shadow and a shadow opens under the target
        shadowPool(level, r.position(), 2.6f, 10);
        Sfx.play(level, r.position(), Sfx.BLINK, 0.9f, 0.5f);
        Fx.sound(level, r.position(), SoundEvents.SOUL_ESCAPE.value(), 1.2f, 0.5f);
        // She is hidden for the 6 ticks between sinking and rising behind the target.
        r.setInvisible(true);
        // 74 ticks covers the 6-tick rise plus the 60-tick hold, with some margin.
        busy(r, EMBRACE_HOLD + 14);
        shadowPool(level, t.position(), 1.8f, 12);
        Scheduler.later(6, () -> {
            if (!r.isAlive()) return;
            r.setInvisible(false);
            if (!t.isAlive() || !c.isAlive()) {
                // nothing to hold: she returns to the caster
                Vec3 back = overShoulder(c, 2.2);
                r.teleportTo(back.x, c.getY(), back.z);
                return;
            }
            // fwd points from the caster to the target, so she reappears 1.4 blocks past the
            // target on the far side.
            Vec3 fwd = CopyTechnique.flat(t.position().subtract(c.position()));
            Vec3 behind = t.position().add(fwd.scale(1.4));
            r.teleportTo(behind.x, t.getY(), behind.z);
            face(r, t.position());
            r.playAnim("hold");
            shadowPool(level, r.position(), 2.4f, 12);
            Sfx.play(level, t.position(), CopyTechnique.COPY_BITE, 1f, 0.9f);
            Fx.sound(level, r.position(), SoundEvents.WARDEN_AMBIENT, 1.2f, 1.2f);
            if (t instanceof ServerPlayer tp) {
                Fx.vignette(tp, 0x3A1030, 0.5f, EMBRACE_HOLD);
                Fx.shake(tp, 8, 0.4f);
            }
            Stun.apply(t, EMBRACE_HOLD);
            Scheduler.repeat(EMBRACE_HOLD, i -> {
                if (!t.isAlive() || !r.isAlive()) return false;
                // f is the direction from her to the target, falling back to fwd when they
                // overlap. It aims the final impact.
                Vec3 f = CopyTechnique.flat(t.position().subtract(r.position()).lengthSqr() < 0.001 ? fwd : t.position().subtract(r.position()));
                // Her position minus 1.4 × fwd, plus 2 up, is the target's starting spot raised 2
                // blocks, as long as she hasn't moved.
                Vec3 hold = r.position().add(fwd.scale(-1.4)).add(0, 2.0, 0);
                carry(t, hold, 0.5);
                // Fires at i = 15, 30 and 45; i = 0 is excluded.
                if (i > 0 && i % 15 == 0) {
                    Hits.noFrames(t);
                    ctx.damage(t, 3);
                    Feel.felt(t, 0.8f);
                    Fx.sound(level, t.position(), SoundEvents.SNIFFER_EGG_CRACK, 0.9f, 0.6f);
                    if (t instanceof ServerPlayer tp1) Fx.shake(tp1, 5, 0.35f);
                }

                // final squeeze and release
                if (i == EMBRACE_HOLD - 1) {
                    Hits.noFrames(t);
                    ctx.damage(t, 5);
                    Sfx.play(level, t.position(), CopyTechnique.RIKA_SMASH, 1.1f, 1.1f);
                    Fx.impact(level, t.position().add(0, t.getBbHeight() * 0.5, 0), f, PINK, 1.0f);
                    Aim.knockFrom(t, r.position(), 1.2, 0.3);
                }
                return true;
            });
        });
    }

    private static void overflowToggle(MoveContext ctx, boolean on) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        Vec3 at = c.position();
        Vec3 mid = at.add(0, c.getBbHeight() * 0.55, 0);
        if (on) {
            // The streaks only appear when a live Rika is found.
            Shikigami r = rika(c);
            if (r != null) {
                Fx.streaks(level, r.position().add(0, r.getBbHeight() * 0.7, 0), mid, PINK, 6);
                r.playSpecial();
            }
            Sfx.play(level, at, CopyTechnique.OVERFLOW_ON, 1.2f);
            Fx.one(level, groundRing(YUTA, 4f, 14), at.add(0, 0.05, 0), Vec3.ZERO);
            Fx.aura(c, YUTA, 30, 1f);
            if (c instanceof ServerPlayer sp) Fx.kick(sp, 30);
        } else {
            Sfx.play(level, at, Sfx.BARRIER_OFF, 0.8f, 0.8f);
            Fx.glow(level, mid, YUTA, 1.2f, 10);
        }
    }

    private static void overflow(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        // The 30-tick effects are refreshed every 10 ticks, so they last at most 30 ticks after
        // the toggle ends.
        if (c.tickCount % 10 == 0) {
            // short effects refreshed every 10 ticks, so they lapse soon after the toggle ends
            int strength = ctx.data().grade().atLeast(Grade.SPECIAL) ? 2 : 1;
            c.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 30, strength, false, false));
            c.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 1, false, false));
            c.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 30, 1, false, false));
            c.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 0, false, false));
            c.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 30, 1, false, false));
            Shikigami r = rika(c);
            if (r != null) r.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 30, 1, false, false));
        }
        if (c.tickCount % 20 == 0) Fx.aura(c, YUTA, 26, 1.3f);
    }

    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target, DamageSource source, float amount) {
        // Adds 25% while Overflow is on: 20 damage becomes 25. Sparks are drawn only on the
        // server.
        if (!data.toggled("rika/overflow")) return amount;
        if (user.level() instanceof ServerLevel sl) Fx.sparks(sl, target.position().add(0, target.getBbHeight() * 0.6, 0), Vec3.ZERO, YUTA, 5, 0.3f, 1f);
        return amount * 1.25f;
    }

    private static Vec3 palm(MoveContext ctx) {
        // The beam's origin is 0.7 blocks along the look from the caster's hand.
        return ctx.hand(true).add(ctx.look().scale(0.7));
    }

    private static Vec3 aimFrom(MoveContext ctx, Vec3 from) {
        Vec3 dir = ctx.aimPoint(400).subtract(from);
        // An aim point closer than 1 block falls back to the look vector.
        return dir.lengthSqr() < 1 ? ctx.look() : dir.normalize();
    }

    private static void pureLoveCharging(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        // t is the charging tick count; k is the charge fraction used to scale the effects.
        int t = ctx.ticks();
        float k = ctx.charge();
        Shikigami r = rika(c);
        if (t == 1) Speech.say(c, PURE_LOVE_LINE);

        // Rika holds still facing the aim point while the charge builds.
        if (r != null) {
            if (t == 1) {
                busy(r, 4);
                r.playAnim("pour");
            }
            face(r, ctx.aimPoint(400));
            // busy and pouring are pushed 4 ticks ahead on every charging tick, so both lapse
            // shortly after charging stops.
            r.getNavigation().stop();
            r.state.putInt("busy", r.tickCount + 4);
            r.state.putInt("pouring", r.tickCount + 4);
        }
        Vec3 core = palm(ctx);
        Vec3 look = aimFrom(ctx, core);
        if (t % 5 == 0) Fx.glow(level, core, LOVE, 0.4f + 1.6f * k, 8);
        if (t % 10 == 0) Fx.one(level, Fx.particle(FxKind.RING).color(PINK).to(0xFFFFFF).size((1.5f + 3.0f * k) / 0.8f, 0.1f).life(12).easeIn().flat(look).build(), core, Vec3.ZERO);
        // heartbeat quickens as the charge grows
        int beat = k < 0.5f ? 14 : k < 0.9f ? 10 : 6;
        if (t % beat == 0) {
            Fx.sound(level, c.position(), SoundEvents.WARDEN_HEARTBEAT, 1.6f + k, 0.8f + 0.6f * k);
            if (c instanceof ServerPlayer sp) Fx.shake(sp, 4, 0.1f + 0.3f * k);
        }
        if (t == 40) Sfx.play(level, core, CopyTechnique.PURE_LOVE_SWELL, 1.2f);
        if (t == 80) {
            Sfx.play(level, core, CopyTechnique.RIKA_SCREAM, 1.6f, 1.15f);
            if (c instanceof ServerPlayer sp) Fx.chroma(sp, 16, 35);
        }
    }

    // Fires the beam: immediate damage along its reach, then a growing beam that erases terrain over the following ticks.
    private static void pureLove(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        float charge = ctx.charge();
        Shikigami r = rika(c);
        if (r != null) face(r, ctx.aimPoint(400));

        Vec3 from = palm(ctx);
        lastPureLoveFrom = from;
        Vec3 look = aimFrom(ctx, from);
        // Charge 0 gives 60 blocks of full-width erasing; full charge gives 120.
        double eraseLen = 60 + 60 * charge; // full-width erase up to this length, thinner beyond
        // The target point is 200 blocks out at zero charge and 400 at full. It is then cut by
        // Aim.loadedEnd and InfinityHold.stopBeam.
        Vec3 end = InfinityHold.stopBeam(c, from, Aim.loadedEnd(level, from, from.add(look.scale(400 * (0.5 + 0.5 * charge)))), 0xF0E8FF, 60 + 30 * charge);
        double len = Math.max(1, end.distanceTo(from));
        // The hit and erase radius runs from 3 at zero charge to 6 at full.
        double radius = 3 + 3 * charge;
        // beam clashes can cut the reach short
        float weight = (60 + 30 * charge) * ctx.power();
        double cap0 = BeamClash.reach(c, from, look, len, weight, PINK, 3);
        Vec3 hitEnd = from.add(look.scale(Math.min(len, cap0)));
        if (r != null) {
            r.state.putInt("busy", r.tickCount + 24);
            r.state.putInt("pouring", r.tickCount + 26);
        }
        if (c instanceof ServerPlayer sp) Anim.playFor(sp, "cp_pure_love", 30);
        // Instant damage of 60 + 30 × charge (75 at half charge) to everything along the capped
        // beam except the caster and Rika.
        for (LivingEntity e : Aim.along(level, from, hitEnd, radius, c)) {
            if (e == r) continue;
            Hits.noFrames(e);
            ctx.damage(e, 60 + 30 * charge);
            Aim.addPush(e, look.scale(3).add(0, 0.5, 0));
        }
        Sfx.play(level, from, CopyTechnique.PURE_LOVE, 3f);
        Fx.flash(level, from, 0xFFFFFF, 3f + 2f * charge, 10);
        Fx.shockwave(level, from, look, LOVE, 5f + 3f * charge, 14);
        Fx.shakeNear(level, from.add(look.scale(len * 0.5)), Math.min(len, 120), 30);
        if (c instanceof ServerPlayer sp1) {
            Fx.hitStop(sp1, 4, 100);
            Fx.chroma(sp1, 20, 70);
            Fx.screen(sp1, 7, 15, 0);
        }
        ctx.rumble(100, 30);
        // Radius 6 gives 3.6, capped to 3.4.
        float w = (float) Math.min(3.4, radius * 0.6);
        int steps = 12;
        // Runs 26 ticks. Over the first 12 the front advances to len × (i + 1)/12 and erases; the
        // last 14 only fade the visual.
        Scheduler.repeat(steps + 14, i -> {
            // The clash reach is checked again each tick while the caster lives, so a new clash
            // can pull the front back.
            double cap = c.isAlive() ? BeamClash.reach(c, from, look, len, weight, PINK, 3) : len;
            double reach = Math.min(cap, len * Math.min(1, (i + 1) / (double) steps));
            Vec3 front = from.add(look.scale(reach));
            if (i < steps) {
                // erase the segment covered this step, keeping clear of the caster
                double clear = radius + 2.0;
                if (reach > clear) {
                    Vec3 a = from.add(look.scale(Math.max(clear, len * i / steps)));
                    // Full width while the reach is within eraseLen plus one step, thinner beyond
                    // that. With len 240 and eraseLen 90, each step is 20 blocks, so the tube is
                    // wide up to 110 blocks.
                    Destruction.eraseTube(level, a, front, reach <= eraseLen + len / steps ? radius * 0.8 : radius * 0.35);
                }
            }
            if (i % 2 == 0) {
                // Width rises from 0.6 to about 0.97 while growing, then falls from 1 to 1/14 at
                // tick 25. It is drawn on even ticks only.
                float fade = i < steps ? 0.6f + 0.4f * i / steps : 1f - (i - steps) / 14f;
                Fx.beam(level, from, front, PINK, w * fade, 4);
            }
            // The end burst plays only when no clash cut the beam more than 0.5 blocks short.
            if (i == steps && cap >= len - 0.5) {
                Fx.impact(level, end, look, PINK, 3.2f);
                Fx.explosionVisual(level, end, PINK, 6f + 4f * charge);
            }
            return true;
        });
    }

    // Gives back the move's cost and sets a short cooldown when it couldn't be carried out.
    static void refund(MoveContext ctx) {
        SorcererData data = ctx.data();
        // Gives back the full cost, capped at max CE. The 10-tick cooldown is set on the next
        // tick.
        data.setCe(Math.min(data.maxCe(), data.ce() + Casting.fullCost(data, ctx.technique(), ctx.move())));
        String key = MoveRef.of(ctx.technique(), ctx.move()).key();
        Scheduler.later(1, () -> data.setCooldown(key, 10));
        cant(ctx.caster(), PINK);
    }

    static Vec3 overShoulder(LivingEntity owner, double back) {
        return CopyTechnique.overShoulder(owner, back);
    }

    static FxOptions groundRing(int color, float radius, int life) {
        // The ring flashes white and shifts to the given colour.
        return Fx.particle(FxKind.RING).color(0xFFFFFF).to(color).size(0.2f, radius / 0.8f).life(life).flat(Fx.UP).easeOut().flash().build();
    }

    // While Rika is out, her hand catches a blow that would leave the wearer below a quarter of max health.
    private static float rikasProtection(LivingEntity victim, SorcererData d, DamageSource source, float amount) {
        // Passes damage through unchanged unless Rika is out and the hit would leave under 25% of
        // max health. Hits that bypass invulnerability are never caught. For example, at max 40
        // and health 15, a 6-point hit leaves 9, below 10, so it is caught.
        if (!d.toggled("rika/rika") || victim.getHealth() - amount >= victim.getMaxHealth() * 0.25f || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return amount;
        if (!Passive.ready(victim, "rika_arm") || !(victim.level() instanceof ServerLevel level)) return amount;
        // The cooldown comes from Passive.grow(d, 900, 400), rounded to whole ticks.
        Passive.cooldown(victim, "rika_arm", Math.round(Passive.grow(d, 900, 400)));

        Vec3 c = victim.position().add(0, victim.getBbHeight() * 0.55, 0);
        // Without a source position, the block is drawn one block along the victim's look.
        Vec3 from = source.getSourcePosition() != null ? source.getSourcePosition() : c.add(victim.getLookAngle());
        Vec3 n = from.subtract(c);
        n = n.lengthSqr() < 1.0E-4 ? victim.getLookAngle() : n.normalize();
        Vec3 at = c.add(n.scale(0.8));
        Fx.one(level, Fx.particle(FxKind.RING).color(LOVE).to(PINK).size(0.2f, 1.5f).life(8).flat(n).easeOut().flash().build(), at, Vec3.ZERO);
        Sfx.play(level, at, CopyTechnique.RIKA_REACH, 0.8f);
        Shikigami r = rika(victim);
        if (r != null) {
            face(r, at);
            r.triggerAnim("action", "attack");
        }
        // Only an attacker within 5 blocks, other than the victim, is pushed back.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim && attacker.distanceTo(victim) < 5) Aim.knockFrom(attacker, victim.position(), 0.8, 0.25);
        Passive.trace(victim, "rika's arm blocks %.1f".formatted(amount));
        // Returning 0 cancels the whole hit.
        return 0f;
    }
}
