package com.melberel.jjk.technique.hakari;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.DomainProps;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.AnimeHint;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.network.NoticePayload;
import com.melberel.jjk.network.RevealPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.prop.TechniqueProp;
import com.melberel.jjk.technique.prop.TechniqueProps;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Idle Death Gamble (Private Pure Love Train): a slot machine whose jackpot grants unlimited cursed
 * energy, constant healing and shorter cooldowns for 4:11, followed by a minute of burnout. */
public class IdleDeathGambleTechnique extends CursedTechnique {

    public static final int GREEN = 0x7CE85A, PINK = 0xFF5FA8, GOLD = 0xFFD54A;
    /** Jackpot: 4 minutes 11 seconds. During it CE never runs out, the user heals constantly,
     * and cooldowns are shorter. */
    public static final int JACKPOT_TICKS = 5020; // 4:11
    static final String UNTIL = "jjk_jackpot_until";
    /**
     * The odds of a spin from the move outside the domain; spins inside the domain use DOMAIN_ODDS
     * instead.
     */
    public static final float SPIN_ODDS = 0.0041841003f; // 1 in ~239 casts
    /** Cursed energy is off throughout the very next minute. */
    public static final int BURNOUT_TICKS = 1200;
    /** Extra-data flag: the jackpot is active. */
    public static final String JACKPOT_SHOWN = "idg_jp";

    /** Extra-data key: game time at which the jackpot ends. */
    public static final String JACKPOT_END = "idg_jp_end";
    /** NPCs get one jackpot roll when a hit drops them below a quarter of their health. */
    public static final float NPC_LOW_ODDS = 0.25f;
    /**
     * A share of max health, not an absolute value; it is separate from NPC_LOW_ODDS, which is the
     * chance of winning.
     */
    public static final float NPC_LOW = 0.25f;
    static final String LOW_ROLLED = "jjk_idg_low_rolled";
    /** Forces the next spin or low-health roll to win. */
    static final String RIGGED = "jjk_idg_rigged";
    /** Starting odds of the spin inside the domain; each miss raises them. */
    public static final float DOMAIN_ODDS = 0.18f;

    /** Reel symbols. */
    static final String[] SYMBOLS =
            {"1", "2", "3", "4", "5", "6", "7"};

    /** Expiry tick of the window in which the domain is ready; the saved cooldown returns when it lapses. */
    static final String WINDOW = "jjk_idg_window";
    /**
     * Domain cooldown put aside while the window is open; it returns minus 200 ticks if the window
     * lapses unused.
     */
    static final String SAVED_CD = "jjk_idg_saved_cd";
    private static final int STEEL = 0xD8DEE6, CHROME = 0xFFFFFF;

    public IdleDeathGambleTechnique() {
        super("idle_death_gamble", "Private Pure Love Train");
        description("Gamble on the reels. Hit the jackpot and for 4:11 your cursed energy never runs out and your body won't stay broken.");
        colors(GREEN, PINK);
        weight(4);

        passive(Passive.of("Jackpot", "Jackpot (4:11): unlimited cursed energy, constant free healing, 2.5x damage, a third of the damage taken, 10x shorter cooldowns. Then a minute with no cursed energy and no passives.")
                .tick(IdleDeathGambleTechnique::jackpotTick).onHurt(IdleDeathGambleTechnique::jackpotHurt));

        // --- 1) Rough Energy ---
        addMove(Move.tap("rough_energy", "Rough Energy")
                .desc("A burst of jagged, raw cursed energy that shoves everything in front of you away")
                .unlock(Grade.GRADE_4).cost(12).cooldownSeconds(2.0f).damage(11, "AoE").anim("hk_rough_energy")
                .onCast(IdleDeathGambleTechnique::roughEnergy));
        addMove(Move.tap("shutter_doors", "Shutter Doors")
                .desc("Train doors slam shut on the target from both sides, pinning them for a moment")
                .unlock(Grade.GRADE_3).cost(25).cooldownSeconds(2.0f).damage(16).anim("hk_shutter").needsTarget(18)
                .onCast(IdleDeathGambleTechnique::shutterDoors));
        addMove(Move.channel("ball_barrage", "Chip Barrage")
                .desc("Hold to fling a stream of gambling chips that ricochet off walls and floors; every tenth is a gold chip that bursts into a spray")
                .unlock(Grade.GRADE_2).cost(5).interval(4).cooldownSeconds(5.0f).damage(11, "/s")
                .chargeAnim("hk_ball_barrage")
                .onCast(IdleDeathGambleTechnique::ballBarrage));
        addMove(Move.tap("lucky_spin", "Lucky Spin")
                .desc("Spin the reels outside your domain - it rarely pays, but when it does it's the jackpot")
                .unlock(Grade.GRADE_2).cost(40).cooldownSeconds(5.0f).anim("hk_lucky_spin")
                .onCast(ctx -> spin(ctx.caster(), ctx.data(), SPIN_ODDS
                        * (ctx.data().has(Trait.FORTUNATE) ? 2 : 1), null)));
        addMove(Move.tap("rush", "Fever Rush")
                .desc("Close in and land a blinding flurry of blows; during the jackpot every blow heals you")
                .unlock(Grade.GRADE_1).cost(45).cooldownSeconds(10.0f).damage(44, "6 hits").needsTarget(14).anim("hk_fever_rush")
                .onCast(IdleDeathGambleTechnique::rush));

        domain(IdgDomain.spec());
    }

    /** Cursed energy colour: green during the jackpot, blue otherwise. */
    static int ce(LivingEntity e) {
        return jackpot(e) ? GREEN : 0x5DB4F0;
    }

    /* ---------- Jackpot ---------- */
    public static boolean jackpot(LivingEntity e) {
        // With no key stored the default 0 is never ahead of the game time, so there is no
        // jackpot.
        return e.level().getGameTime() < e.getPersistentData().getLongOr(UNTIL, 0L);
    }

    public static int jackpotLeft(LivingEntity e) {
        // Clamped at zero, so after the end tick it reads 0 rather than a negative number.
        return (int) Math.max(0, e.getPersistentData().getLongOr(UNTIL, 0L) - e.level().getGameTime());
    }

    /** Forces the next spin or low-health roll of this entity to win. Consumed on one use. */
    public static void rig(LivingEntity user) { user.getPersistentData().putBoolean(RIGGED, true); }
    static boolean takeRig(LivingEntity user) {
        if (!user.getPersistentData().getBooleanOr(RIGGED, false)) return false;
        user.getPersistentData().remove(RIGGED);
        return true;
    }

    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target, DamageSource source, float amount) {
        // Outgoing damage is multiplied by 2.5 during the jackpot.
        return jackpot(user) ? amount * 2.5f : amount;
    }

    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        // Incoming damage is cut to a third during the jackpot.
        return jackpot(user) ? amount / 3.0f : amount; // a third
    }

    /** Cooldowns are ten times shorter during the jackpot. */
    public static float cooldownMult(LivingEntity user) { return jackpot(user) ? 0.1f : 1f; }

    /** Trigger the jackpot for user (spin win / low-health roll), with an anime reveal, flares and jingle. */
    public static void hit(LivingEntity user) {
        if (!(user.level() instanceof ServerLevel level)) return;
        // UNTIL on the entity drives the jackpot logic; JACKPOT_END in the extra data only feeds
        // the HUD. Both are set to the same tick.
        user.getPersistentData().putLong(UNTIL, level.getGameTime() + JACKPOT_TICKS);
        SorcererData sd = user.getData(ModAttachments.SORCERER);
        sd.extra().putBoolean(JACKPOT_SHOWN, true); // tooltip reveal
        sd.extra().putLong(JACKPOT_END, level.getGameTime() + JACKPOT_TICKS); // remaining-time HUD
        // Winning during burnout lifts the cursed energy lock at once.
        sd.extra().remove("ce_lock"); // winning the jackpot ends the burnout lock immediately
        sd.markExtraChanged();
        Vec3 c = user.position().add(0, 1.0, 0);
        AnimeHint.cue(level, 1, c, Vec3.ZERO, 3.2f, GREEN, 44);
        AnimeHint.scope(1, () -> {
            Fx.flare(level, c, GREEN, 6f, 20);
            Fx.flare(level, c, PINK, 4f, 26);
            Fx.shockwave(level, user.position().add(0, 0.1, 0), Fx.UP, GOLD, 9.0, 24);
        });
        Fx.burst(level, Fx.dust(GOLD, 1.6f), c, 60, 0.6f);
        Fx.sound(level, c, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.6f, 1.0f);
        Fx.sound(level, c, SoundEvents.PLAYER_LEVELUP, 1.2f, 0.7f);
        Fx.sound(level, c, SoundEvents.BELL_BLOCK, 1.4f, 1.6f); // slot-machine jingle
        announce(user, "jjk.tech_msg.idle_death_gamble.jackpot", "jjk.tech_msg.idle_death_gamble.jackpot_sub");
        JJKTrigger.fire(user, "jackpot");
        // Clear slowness and restore full health at once.
        user.removeEffect(MobEffects.SLOWNESS);
        // Full health is set after the jackpot state is written, so the jackpot damage rules
        // already apply to the next hit.
        user.setHealth(user.getMaxHealth());
    }

    /** A fullscreen headline card pushed to the triggering player's client. */
    static void announce(LivingEntity user, String title, String sub) {
        if (user instanceof ServerPlayer sp)
            PacketDistributor.sendToPlayer(sp,
                    new RevealPayload("jjk.technique.idle_death_gamble", title, sub, GREEN, 70));
    }

    /* ---------- Jackpot state machine + low-health luck ---------- */
    private static void jackpotTick(LivingEntity user, SorcererData d) {
        CompoundTag tag = user.getPersistentData();
        // Clears the HUD flags once the jackpot has lapsed by any path other than burnout, so the
        // tooltip and timer don't outlive it.
        if (!jackpot(user) && d.extra().getBooleanOr("idg_jp", false)) {
            d.extra().remove("idg_jp");
            d.extra().remove("idg_jp_end");
            d.markExtraChanged();
        }
        long now = user.level().getGameTime();
        // NPCs regain their low-health roll once healed back above the threshold.
        if (!(user instanceof Player) && user.tickCount % 20 == 3
                && tag.getBooleanOr(LOW_ROLLED, false) && user.getHealth() > user.getMaxHealth() * NPC_LOW) {
            tag.remove(LOW_ROLLED);
        }
        // Domain-ready window: opening a domain spends it; if it lapses the saved cooldown (minus 200 ticks) returns.
        if (tag.contains(WINDOW)) {
            long until = tag.getLongOr(WINDOW, 0L);
            // Opening a domain while the window is open spends it, and the saved cooldown is
            // discarded.
            if (DomainManager.domainOf(user) != null) {
                tag.remove(WINDOW);
                tag.remove(SAVED_CD);
            } else if (now >= until) {
                // The lapsed window gives back the saved cooldown less 200 ticks, but never lowers
                // a cooldown that is already longer. Example: saved 1000 and current 300 give 800.
                d.setDomainCooldown(Math.max(d.domainCooldown(), tag.getIntOr(SAVED_CD, 0) - 200));
                tag.remove(WINDOW);
                tag.remove(SAVED_CD);
            } else if (user instanceof ServerPlayer sp && user.tickCount % 10 == 0) {
                String m = tag.getStringOr("jjk_idg_mode", "NORMAL");
                Fx.actionBar(sp, "DOMAIN READY · "
                        + (m.equals("KAKUHEN") ? "確変" : m.equals("NORMAL") ? "通常" : "時短"), GOLD);
            }
        }
        if (!jackpot(user)) return;
        if (!(user.level() instanceof ServerLevel level)) return;
        // Infinite CE; constant free healing; shorter domain cooldown.
        d.setCe(d.maxCe());
        // Heals 2 every 3 ticks, about 13 health per second, only while below max.
        if (user.tickCount % 3 == 0 && user.getHealth() < user.getMaxHealth())
            user.heal(2f);
        if (user.tickCount % 20 == 0) // Speed II, refreshed every second
            user.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1, false, false, true));
        // The domain-expansion cooldown drains 9 extra ticks per tick.
        if (d.domainCooldown() > 0) d.setDomainCooldown(Math.max(0, d.domainCooldown() - 9));
        // Green/pink motes + timer.
        if (user.tickCount % 3 == 0) {
            Vec3 p = user.position().add((user.getRandom().nextDouble() - 0.5) * 1.2, user.getRandom().nextDouble() * 2, (user.getRandom().nextDouble() - 0.5) * 1.2);
            Fx.spawn(level, Fx.dust(user.getRandom().nextBoolean() ? GREEN : PINK, 1.1f), p, 1, 0.05, 0.02);
        }
        int left = jackpotLeft(user);
        if (user instanceof ServerPlayer sp && user.tickCount % 20 == 0)
            Fx.actionBar(sp, String.format("JACKPOT  %d:%02d", left / 1200, (left / 20) % 60), GOLD);
        // Burnout fires on the tick with one tick left, while the jackpot is still active; it
        // removes UNTIL itself. A tick skipped at that moment means no burnout for this jackpot.
        if (left == 1)
            burnout(user, d, level);
    }

    /** The jackpot ends: one quiet minute of no cursed energy and no passives. */
    static void burnout(LivingEntity user, SorcererData d, ServerLevel level) {
        Fx.sound(level, user.position(), SoundEvents.BEACON_DEACTIVATE, 1f, 1.2f);
        Fx.sound(level, user.position(), SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.6f);
        user.getPersistentData().remove(UNTIL);
        d.extra().remove("idg_jp");
        d.extra().remove("idg_jp_end");
        d.extra().putInt("ce_lock", BURNOUT_TICKS);
        d.setCe(0);
        d.markExtraChanged();
        Passive.seal(user, BURNOUT_TICKS);
        if (user instanceof ServerPlayer sp)
            NoticePayload.send(sp, Component
                    .translatable("jjk.hakari.burnout").withColor(GREEN));
    }

    /** Outside the jackpot a hit may win the NPC low-health roll or goes to the machine; during the
     * jackpot a lethal hit leaves the user at 1 HP. */
    private static float jackpotHurt(LivingEntity victim, SorcererData d, DamageSource source, float amount) {
        if (!jackpot(victim) && lowRoll(victim, amount)) {
            hit(victim);
            // The winning hit is cut to a third, the same cut modifyIncomingDamage applies during
            // the jackpot.
            return amount / 3f; // this jackpot-winning hit still takes jackpot-reduced damage
        }
        // Outside the jackpot every hit that does not win the low roll goes through
        // IdgMachine.consecutive, which sets the damage that is taken.
        if (!jackpot(victim)) return IdgMachine.consecutive(victim, amount);
        // Jackpot never lets the user DIE: a lethal later hit leaves them at 1 hp.
        return amount >= victim.getHealth() ? Math.max(0, victim.getHealth() - 1f) : amount;
    }

    static boolean lowRoll(LivingEntity victim, float amount) {
        if (victim instanceof Player || !(victim.level() instanceof ServerLevel)) return false;
        float low = victim.getMaxHealth() * NPC_LOW; float hp = victim.getHealth();
        // Rolls only on the hit that takes the NPC from at or above a quarter of max health to
        // below it. Example: max 40, so low is 10; at 12 health a hit of 3 rolls, a hit of 1 does
        // not.
        if (hp < low || hp - amount >= low) return false;
        if (victim.getPersistentData().getBooleanOr(LOW_ROLLED, false)) return false;
        // Set before the roll, so a losing roll also spends the gate until the NPC heals back
        // above the threshold.
        victim.getPersistentData().putBoolean(LOW_ROLLED, true);
        // A rigged win spends the same low-health gate as a normal roll.
        return takeRig(victim) || victim.getRandom().nextFloat() < NPC_LOW_ODDS;
    }

    /* ---------- Slot machine ---------- */
    /** One spin: a reel screen appears in front of the user and stops its three reels one by one;
     * three matching symbols win the Jackpot. {@code then} runs after the reels stop. */
    public static void spin(LivingEntity user, SorcererData d, float odds, Consumer<Boolean> then) {
        if (!(user.level() instanceof ServerLevel level)) return;
        RandomSource r = user.getRandom();
        // A rigged flag is consumed before the odds are rolled, so it always wins and is spent
        // even when the odds alone would have won.
        boolean win = takeRig(user) || r.nextFloat() < odds;
        String a = SYMBOLS[r.nextInt(SYMBOLS.length)];
        String b = win ? a : SYMBOLS[r.nextInt(SYMBOLS.length)];
        // When the first two reels already match on a loss, the third is drawn from the other six
        // symbols: offset 1..6 from a's index, wrapped, so it can never equal a. Example: a at
        // index 6, offset 3 gives (6+3)%7 = 2.
        String c = win ? a : (b.equals(a) ? SYMBOLS[(Arrays.asList(SYMBOLS).indexOf(a) + 1
                + r.nextInt(SYMBOLS.length - 1)) % SYMBOLS.length] : SYMBOLS[r.nextInt(SYMBOLS.length)]);
        // Never give a "near miss" that is actually three of a kind.
        if (!win && a.equals(b) && b.equals(c))
            c = SYMBOLS[(Arrays.asList(SYMBOLS).indexOf(a) + 1) % SYMBOLS.length];
        String[] reel = {a, b, c};
        final int[] num = new int[3];
        // Symbol numbers run 1..7 rather than 0..6, so a packed reel field of zero on the screen
        // means that reel has not stopped yet.
        for (int k = 0; k < 3; k++) num[k] = 1 + Arrays.asList(SYMBOLS).indexOf(reel[k]);  // 1..7

        // Raise the machine a stride ahead of the user, facing them.
        DomainProp screen = new DomainProp(DomainProps.type(PropKind.REEL_SCREEN), level);
        Vec3 fwd = user.getLookAngle().multiply(1, 0, 1);
        // Looking straight up or down leaves almost no horizontal look vector; fall back to +Z so
        // normalize() has something to work on.
        if (fwd.lengthSqr() < 1.0E-4) fwd = new Vec3(0, 0, 1);
        Vec3 at = user.position().add(fwd.normalize().scale(2.2)).add(0, user.getBbHeight() + 0.3, 0);
        // Yaw plus 180 turns the screen to face the user.
        screen.snapTo(at.x, at.y, at.z, user.getYRot() + 180f, 0f);
        screen.setScale(0.16f);
        screen.lifetime(48);
        level.addFreshEntity(screen);

        // Reel i stops at 8/16/24 ticks - clack + the symbol lighting up, building the tension.
        for (int i = 0; i < 3; i++) {
            final int n = i;
            Scheduler.later(8 + i * 8, () -> {
                if (!user.isAlive()) return;
                Fx.sound(level, user.position(), SoundEvents.NOTE_BLOCK_HAT.value(), 1f, 1.4f + n * 0.15f);
                Fx.sound(level, user.position(), SoundEvents.LEVER_CLICK, 0.7f, 1.6f);
                if (!screen.isRemoved()) {
                    int st = 0;
                    // Each reel's symbol number 1..7 takes three bits, so reel k sits at bits
                    // 3k..3k+2; after the third stop all nine low bits are filled. Example: reels
                    // 7,7,2 give 7 | 7<<3 | 2<<6 = 191.
                    for (int k = 0; k <= n; k++) st |= num[k] << (3 * k); // cumulative symbol bits
                    // Bit 9 marks that the first two reels match and is only set on the second
                    // stop; bit 10 marks a win and is only set on the third.
                    if (n == 1 && num[0] == num[1]) st |= 1 << 9;          // first two reels match
                    if (n == 2 && win) st |= 1 << 10;                      // win: all three match
                    screen.setState(st);
                }
                if (n == 1 && reel[0].equals(reel[1]))
                    Fx.sound(level, user.position(), SoundEvents.NOTE_BLOCK_CHIME.value(), 1f, 1.8f);
            });
        }
        // Runs at 34 ticks, after the last reel stops at 24, so the jackpot or the losing note
        // comes after the third symbol shows. A dead user gets neither, and then is never called,
        // which leaves any caller waiting on it.
        Scheduler.later(34, () -> {
            if (!user.isAlive()) return;
            if (win) {
                hit(user);
            } else {
                // The losing note.
                Fx.sound(level, user.position(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f, 0.6f);
            }
            if (then != null) then.accept(win);
        });
    }

    /* ---------- Casino parlour ---------- */
    /** Everyone inside but the owner is slowed; every 3.5 s the reels spin with odds that grow with
     * each miss (capped at 90%), and a win closes the domain. */
    private static void parlourTick(DomainManager.Domain domain, LivingEntity owner, List<LivingEntity> inside) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        CompoundTag dt = owner.getPersistentData();
        if (owner.tickCount % 20 == 0) // refresh the slowness every second so it never runs out
            for (LivingEntity e : inside)
                if (e != owner) e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1, false, false));
        // The busy flag stops a new spin from starting while one is still running; it is cleared
        // only inside the spin callback. If the owner dies mid-spin the callback never runs, so
        // the flag stays set on the owner.
        if (owner.tickCount % 70 == 0 && !jackpot(owner) && !dt.getBooleanOr("jjk_reels_busy", false)) {
            int misses = dt.getIntOr("jjk_reels_missed", 0);
            // Odds grow 8 points per miss from 18% and stop at 90%. Example: 3 misses give 0.18 +
            // 0.24 = 0.42; 9 or more misses give 0.9.
            float odds = Math.min(0.9f, DOMAIN_ODDS + misses * 0.08f);
            dt.putBoolean("jjk_reels_busy", true);
            SorcererData d = owner.getData(ModAttachments.SORCERER);
            spin(owner, d, odds, win -> {
                dt.putBoolean("jjk_reels_busy", false);
                if (win) { dt.putInt("jjk_reels_missed", 0); DomainManager.close(domain); }
                else dt.putInt("jjk_reels_missed", misses + 1);
            });
            Fx.ring(level, Fx.dust(PINK, 1.6f), owner.position().add(0, 0.2, 0), Fx.UP, 6, 40, 0.1f);
        }
    }

    /* ---------- Technique moves ---------- */
    private static void roughEnergy(MoveContext ctx) {
        ServerLevel level = ctx.level();
        Vec3 eye = ctx.eye(), look = ctx.look();
        float p = ctx.power();
        for (LivingEntity e : ctx.around(eye.add(look.scale(3.0)), 3.2)) {
            // Skips entities behind the caster, so the 3.2-radius sphere only catches the forward
            // half.
            if (e.position().subtract(ctx.caster().position()).dot(look) < 0) continue;
            ctx.damage(e, 11);
            ctx.knockFrom(e, ctx.caster().position(), 1.5 * Math.min(2.0f, p), 0.35);
        }
        Vec3 c = eye.add(look.scale(1.5));
        // A jagged wave of dust and sparks along the push.
        Fx.cone(level, Fx.dust(ce(ctx.caster()), 1.5f), c, look, 0.5f, 40, 0.6f);
        Fx.cone(level, Fx.dust(PINK, 1.1f), c, look, 0.4f, 20, 0.5f);
        Fx.sparks(level, c, look, ce(ctx.caster()), 14, 0.6f, 0.5f);
        ctx.sound(SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.0f, 0.8f);
        ctx.sound(SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.7f);
    }

    /** Doors appear at the target, slam together on the beat (clang + anvil), deal damage and stun
     * them for a moment, then vanish. */
    private static void shutterDoors(MoveContext ctx) {
        LivingEntity t = ctx.target(18);
        if (t == null) return;
        ServerLevel level = ctx.level();
        TechniqueProp door = TechniqueProps.SHUTTER_DOOR.get().create(level, EntitySpawnReason.TRIGGERED);
        // Without a door entity the move does nothing: no damage and no stun.
        if (door == null) return;
        Vec3 at = t.position();
        Vec3 toCaster = ctx.caster().position().subtract(at);
        float yaw = (float) Math.toDegrees(Math.atan2(-toCaster.x, toCaster.z));
        door.snapTo(at.x, at.y, at.z, yaw, 0f);
        door.lifetime(26);
        level.addFreshEntity(door);
        door.play("appear");
        Vec3 c = at.add(0, 0.5, 0);
        Fx.sound(level, c, SoundEvents.PISTON_EXTEND, 1.2f, 0.8f); // doors sliding open
        // Inside the caster's own domain, a flare and ring in the colour of the machine's last held entry.
        DomainManager.Domain own = IdgDomain.ownDomain(ctx.caster());
        IdgMachine machine = own == null ? null : IdgMachine.of(own);
        if (machine != null && !machine.hold.isEmpty()) {
            int rgb = IdgMachine.colourRgb(machine.hold.peekLast());
            Scheduler.later(6, () -> {
                Fx.flare(level, at.add(0, 0.7, 0), rgb, 2.4f, 14);
                Fx.ring(level, Fx.dust(rgb, 1.6f), at.add(0, 0.7, 0), Fx.UP, 1.4, 30, 0.05f);
            });
        }
        Scheduler.later(3, () -> door.play("slam"));
        Scheduler.later(6, () -> {
            Fx.sound(level, c, SoundEvents.IRON_DOOR_CLOSE, 1.8f, 0.5f); // the slam
            Fx.sound(level, c, SoundEvents.ANVIL_LAND, 0.8f, 0.9f);
            door.play("hold");
            // The slam sound and hold animation play even if the target died in the 6-tick delay;
            // only the damage and stun are skipped.
            if (!t.isAlive()) return;
            boolean fever = jackpot(ctx.caster());
            ctx.damage(t, fever ? 24 : 16);
            Stun.apply(t, 25);
            Fx.impact(level, c, 0xB8C4CC, 1.4f);
        });
        Scheduler.later(16, () -> {
            door.play("vanish");
            JJK.devLog("[Doors] shut on {} - vanishing", t.getName().getString());
        });
    }

    /** Flash to a random free spot next to the target and face them - a short-ranged blink
     * around the target. */
    private static void flashAround(MoveContext ctx, LivingEntity t) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        RandomSource r = c.getRandom();
        Vec3 old = c.position().add(0, c.getBbHeight() * 0.5, 0);
        Vec3 to = t.position(); // stays the target's position if no free spot is found
        for (int tries = 0; tries < 6; tries++) {
            double a = r.nextDouble() * Math.PI * 2;
            double dist = t.getBbWidth() * 0.5 + 1.0 + r.nextDouble() * 0.5;
            Vec3 at = t.position().add(Math.cos(a) * dist, 0, Math.sin(a) * dist);
            if (level.noCollision(c, c.getBoundingBox().move(at.subtract(c.position())))) {
                to = at; break;
            }
        }
        // to is only the same object as t.position() when none of the six tries found room, so the
        // identity check detects a failed search.
        if (to == t.position()) return; // boxed in - skip the hop
        Vec3 face = t.position().subtract(to);
        float yaw = (float) Math.toDegrees(Math.atan2(-face.x, face.z));
        FastRun.run(c, to, () -> { // move first, then turn the body to the target
            // A server player's body is not turned, because that player's client controls the
            // camera.
            if (c instanceof ServerPlayer) return; // the real player owns
            c.setYRot(yaw); c.setYHeadRot(yaw); // their camera - no body snap
        });
        // Departure/arrival flashes plus a few motes at the departure point.
        Fx.flare(level, old, ce(c), 0.9f, 4);
        Fx.flare(level, to.add(0, c.getBbHeight() * 0.5, 0), PINK, 0.7f, 4);
        Fx.spawn(level, Fx.dust(r.nextBoolean() ? ce(c) : PINK, 1.2f), old, 6, 0.25, 0.02);
        Fx.sound(level, to, SoundEvents.ENDERMAN_TELEPORT, 0.35f, 1.9f);
    }

    /** Chip colours. */
    private static final int[] CHIPS = {0xC8323A /* red */, 0x2FA35A /* green */, 0xEDE6D6 /* white */};

    private static void ballBarrage(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        Vec3 from = ctx.hand(true);
        RandomSource r = c.getRandom();
        boolean fever = jackpot(c);
        int shot = ctx.ticks() / 4;
        float dmg = 2.2f;

        // A flash in the hand and the launcher clack.
        Fx.flare(level, from, ce(c), 0.35f, 3);
        Fx.sound(level, from, SoundEvents.CHAIN_PLACE, 0.5f, 1.7f + r.nextFloat() * 0.3f);
        // Two chips per shot, loosely spread around the look direction.
        for (int k = 0; k < 2; k++) {
            // Only the first of the two chips in a shot can be gold: every 10th shot, every 5th
            // during the jackpot, on the last shot of each cycle. Example: with four ticks per
            // shot, shots 9, 19 and so on.
            boolean gold = k == 0 && shot % (fever ? 5 : 10) == (fever ? 4 : 9); // jackpot: every 5th
            Vec3 v = ctx.look().add((r.nextDouble() - 0.5) * 0.14,
                            0.04 + (r.nextDouble() - 0.5) * 0.1,
                            (r.nextDouble() - 0.5) * 0.14).normalize().scale(1.9);
            pachinko(ctx, from, v, gold ? 5.0f : dmg, gold, 3);
        }
    }

    /** One pachinko chip: falls under gravity and ricochets off walls and floor. It ends on hitting
     * an entity, when its bounces run out, or after 30 ticks; a gold chip bursts into a spray. */
    private static void pachinko(MoveContext ctx, Vec3 from, Vec3 v, float dmg, boolean gold, int bounces) {
        TechniqueProjectile.spawn(ctx.caster(),
                TechniqueProjectile.Visual.ORB,
                gold ? GOLD : CHIPS[ctx.caster().getRandom().nextInt(CHIPS.length)], gold ? 0.3f : 0.17f,
                from, v, 30, new TechniqueProjectile.Behavior() {
            int left = bounces;

            @Override
            public void onTick(TechniqueProjectile p, ServerLevel level) {
                p.setDeltaMovement(p.getDeltaMovement().add(0, -0.04, 0)); // gravity
                p.needsSync = true;
                Fx.one(level, Fx.particle(FxKind.SPARK)
                                .color(CHROME).to(gold ? GOLD : STEEL).size(gold ? 0.07f : 0.04f, 0.01f)
                                .life(3).streak().build(),
                        p.position(), p.getDeltaMovement().scale(0.3));
            }

            @Override
            public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity e) {
                Hits.noFrames(e);
                Hits.withoutKnockback(e, () -> ctx.damage(e, dmg));
                Aim.addPush(e, p.getDeltaMovement().normalize().scale(gold ? 0.16 : 0.02));
                Fx.sparks(level, p.position(), p.getDeltaMovement().scale(-1).normalize(),
                        gold ? GOLD : CHROME, gold ? 8 : 3, 0.3f, 0.6f);
                Fx.sound(level, e.position(), SoundEvents.CHAIN_HIT, 0.6f, 1.6f + level.getRandom().nextFloat() * 0.3f);
                if (gold) payout(p, level);
                return true;
            }

            @Override
            public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
                Vec3 n = new Vec3(hit.getDirection().getStepX(), hit.getDirection().getStepY(), hit.getDirection().getStepZ());
                Fx.sparks(level, hit.getLocation(), n, gold ? GOLD : CHROME, gold ? 5 : 2, 0.25f, 0.5f);
                Fx.sound(level, hit.getLocation(), SoundEvents.CHAIN_STEP, 0.45f, 1.8f + level.getRandom().nextFloat() * 0.2f);
                if (gold) { payout(p, level); return true; }
                // Gold chips never bounce. Each normal chip reflects off a block up to its bounce
                // count and ends on the next block it hits.
                if (left-- <= 0) return true;
                // Reflect off the struck face and lose a quarter of the speed.
                Vec3 d = p.getDeltaMovement();
                // Mirror reflection about the face normal, d - 2(d·n)n, then keep 75% of the
                // speed.
                Vec3 out = d.subtract(n.scale(2 * d.dot(n))).scale(0.75);
                // The chip is moved 0.15 off the face so it does not hit the same block again on
                // the next tick.
                Vec3 at = hit.getLocation().add(n.scale(0.15));
                p.setPos(at.x, at.y, at.z);
                p.setDeltaMovement(out);
                p.needsSync = true;
                return false;
            }

            /** Gold chip payout: a spray of six weaker chips from the hit spot. */
            private void payout(TechniqueProjectile p, ServerLevel level) {
                Vec3 at = p.position();
                Fx.flare(level, at, GOLD, 1.3f, 8);
                Fx.burst(level, Fx.dust(GOLD, 1.2f), at, 14, 0.35f);
                Fx.sound(level, at, SoundEvents.NOTE_BLOCK_BELL.value(), 1.0f, 1.6f);
                Fx.sound(level, at, SoundEvents.CHAIN_BREAK, 0.8f, 1.5f);
                RandomSource r = level.getRandom();
                for (int i = 0; i < 6; i++) {
                    Vec3 dir = new Vec3(r.nextGaussian(), 0.4 + r.nextDouble() * 0.6, r.nextGaussian())
                            .normalize().scale(0.9);
                    // Payout chips deal 40% of the gold chip's damage, 5.0 to 2.0, get one bounce
                    // and are never gold, so a payout never sets off another payout.
                    pachinko(ctx, at.add(dir.scale(0.3)), dir, dmg * 0.4f, false, 1);
                }
            }
        });
    }

    /** Close in and land a blinding flurry of blows; the flurry ends with a big hit on the target. */
    private static void rush(MoveContext ctx) {
        LivingEntity t = ctx.target(14);
        if (t == null) return;
        ServerLevel level = ctx.level();
        // Teleport just in front of the target.
        Vec3 to = t.position().subtract(ctx.look().multiply(1, 0, 1).normalize().scale(1.3));
        ctx.teleport(to);
        boolean fever = jackpot(ctx.caster());
        // Six blows, 3 ticks apart, stopping if the target or caster dies. Each hit flash-hops to
        // a fresh spot around the target and faces them. Jackpot heals as it strikes.
        for (int i = 0; i < 6; i++) {
            final int n = i;
            // Blows land at ticks 2, 5, 8, 11, 14 and 17. Five blows deal 6 and the last deals 14,
            // 44 in all, which matches the listed damage.
            Scheduler.later(2 + i * 3, () -> {
                if (!t.isAlive() || !ctx.caster().isAlive()) return;
                flashAround(ctx, t);
                ctx.damage(t, n == 5 ? 14 : 6);
                // fever is read once when the move is cast, so a jackpot that starts or ends
                // during the flurry does not change the healing.
                if (fever) ctx.caster().heal(2f); // while the jackpot runs, every blow heals
                // Impacts alternate between the cursed energy colour and pink.
                Vec3 at = t.position().add(0, t.getBbHeight() * 0.6, 0);
                Fx.impact(level, at, n % 2 == 0 ? ce(ctx.caster()) : PINK,
                        n == 5 ? 1.4f : 0.6f);
                Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 0.8f + n * 0.08f);
                if (n == 5) Aim.knockFrom(t, ctx.caster().position(), 1.6, 0.4);
            });
        }
    }
}
