package com.melberel.jjk.entity.npc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.prison.PrisonData;
import com.melberel.jjk.prison.PrisonRealm;
import com.melberel.jjk.prison.PrisonSealEntity;
import com.melberel.jjk.prison.SealedPrisonRealmItem;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.ShownGrade;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Stun;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * kenjaku seals. fully automatic: he watches his current target and acts on his own.
 *
 * the chain is one motion — gate open, victim freezes, he closes in, a purple thread draws the
 * realm onto the victim, then the gate closes.
 *
 * the capture itself is `PrisonSealEntity`.
 *
 * only survival players fit the realm, and not oversized ones or those already in prison.
 */
public final class KenjakuPrison {
    /** opens the gate on anyone at or below this share of their max hp. */
    static final float SEAL_BELOW = 0.30f;
    /**
     * Every tick length here is in ticks: the freeze lasts 30, the hold runs 60, and the retry
     * wait is 160 after either a seal or a let-go.
     */
    static final int FREEZE_TICKS = 30;
    static final int HOLD_TICKS = 60;
    static final int COOLDOWN = 160;
    static final double HOLD_RANGE = 4.0;
    /** persistent-data key for the sealed boxes he keeps; the special ones drop on his death. */
    static final String REALMS = "jjk_kenjaku_realms";

    static final int PURPLE = 0x6A3F9A;    // the Prison Realm itself: violet
    static final int EYE = 0xE8E2D2;

    private final SorcererNpc kenjaku;

    @Nullable private UUID victim;
    private int freezeFrom;
    private int holdFrom = -1;
    private int nextTry;

    /** range of the seal announcement, in blocks. */
    static final double ANNOUNCE = 160.0;
    /**
     * Running count of completed seals across every Kenjaku, kept only for the life of the
     * process.
     */
    public static int sealed;

    KenjakuPrison(SorcererNpc kenjaku) {
        this.kenjaku = kenjaku;
    }

    boolean busy() { return victim != null; }
    boolean holding() { return holdFrom >= 0; }

    void tick(ServerLevel level, @Nullable LivingEntity target) {
        int t = kenjaku.tickCount;

        if (victim == null) {
            // debug: the watch loop does not announce itself like a cast does, and "why isn't he
            // sealing" is the first answer anyone needs. one line per two seconds, autotest only.
            if (target != null && t % 40 == 0) {
                // Logs only when the jjk.autotest system property is set; the last field is how
                // many ticks remain until he may try again, and it is negative once he is ready.
                log("eyes {} ({}/{} hp, {} m, sealable {}, next {})",
                        target.getName().getString(), target.getHealth(), target.getMaxHealth(),
                        (int) kenjaku.distanceTo(target), sealable(target), nextTry - t);
            }
            // Nothing starts until the cooldown that end() sets has run out.
            if (target == null || t < nextTry || !sealable(target)) return;
            // don't waste the eyes on somebody across the street
            if (kenjaku.distanceTo(target) > 16f) return;
            // only worth a seal once the target is worn down
            if (target.getHealth() > target.getMaxHealth() * SEAL_BELOW) return;
            gateOpen(level, target);
            return;
        }

        // A victim who died or whose entity can no longer be found counts as gone, and he lets go.
        LivingEntity v = level.getEntity(victim) instanceof LivingEntity le && le.isAlive() ? le : null;
        // Any of these drops the seal at any stage, so someone who is freed, held, switched to
        // creative or more than 24 blocks away breaks the chain.
        if (v == null || PrisonSealEntity.isHeld(v) || !sealable(v) || kenjaku.distanceTo(v) > 24f) {
            log("lets go ({})", v == null ? "gone" : PrisonSealEntity.isHeld(v) ? "held" : !sealable(v) ? "unsealable" : "too far");
            end();
            return;
        }
        // Renewed every tick for 4 ticks, so the victim stays frozen only while this loop keeps
        // running.
        Stun.apply(v, 4);
        kenjaku.getLookControl().setLookAt(v, 60f, 60f);

        Vec3 mid = v.position().add(0, v.getBbHeight() * 0.55, 0);

        if (!holding()) {
            // Ticks since the gate opened; it keeps counting through the freeze until the hold
            // starts.
            int used = t - freezeFrom;
            // eyes swirl around the frozen victim until the hold begins
            if (used % 4 == 0) eyes(level, v, used);
            double d = kenjaku.distanceTo(v);
            // Moves are spaced six ticks apart and skipped while he is already fast-running, so no
            // move starts on top of one still in progress.
            if (d > 3.5 && used % 6 == 0 && !FastRun.running(kenjaku)) {
                // close in: flash-step to a spot just in front of the victim, walk if that fails
                Vec3 to = v.position().add(kenjaku.position().subtract(v.position()).horizontal().normalize().scale(2.6));
                if (!NpcMove.flashStep(kenjaku, to, v, false)) {
                    kenjaku.getNavigation().moveTo(v, 1.3);
                }
            }
            // the hold starts once the freeze has run and he is within reach; if he still can't
            // reach after three freezes' worth of ticks, he lets go.
            if (used >= FREEZE_TICKS && d <= HOLD_RANGE) seal(level, v);
            else if (used >= FREEZE_TICKS * 3) {
                log("{} out of reach of the realm", v.getName().getString());
                end();
            }
            return;
        }

        int used = t - holdFrom;
        kenjaku.getNavigation().stop();
        // the thread starts at a point in front of and below his eyes, roughly his hand
        Vec3 hand = kenjaku.getEyePosition()
                .add(kenjaku.getLookAngle().scale(0.8))
                .subtract(0, 0.4, 0);
        // the thread thickens as the hold goes on
        if (used % 3 == 0) {
            // The dust size grows from 0.6 at the start of the hold to 1.1 by HOLD_TICKS.
            Fx.line(level, Fx.dust(0x9A1020, 0.6f + used / (float) HOLD_TICKS * 0.5f),
                    hand, mid, 1, 0f);
        }
        // the ground ring tightens around him
        if (used % 5 == 0) {
            // The ring radius shrinks from 1.2 to 0.6 over the hold.
            Fx.ring(level, Fx.dust(PURPLE, 0.9f), v.position().add(0, 0.1, 0),
                    Fx.UP, 1.2 - used / (double) HOLD_TICKS * 0.6, 14, 0f);
        }
        // rising hum every few ticks, and a soft squish every 12
        if (used % 4 == 0) {
            Fx.sound(level, hand, SoundEvents.BEACON_AMBIENT,
                    0.6f + used * 0.01f, 0.6f + used * 0.02f);
        }
        // The used > 0 check skips the squish on the very first hold tick, when 0 % 12 would
        // otherwise fire it.
        if (used > 0 && used % 12 == 0) {
            Fx.sound(level, hand, SoundEvents.SLIME_SQUISH_SMALL,
                    0.9f, 0.7f + used * 0.01f);
        }
        if (used >= HOLD_TICKS) {
            // Players always count as special, which decides whether this box drops on his death.
            boolean special = v instanceof Player || ShownGrade.of(v) instanceof Grade g && g.atLeast(Grade.SPECIAL);
            String name = v.getDisplayName().getString();  // snapshot before the seal takes the entity
            Speech.say(kenjaku, "Gate, close.");
            Fx.burst(level, Fx.dust(PURPLE, 1.3f), mid, 30, 0.3f);
            Fx.sound(level, mid, SoundEvents.SHULKER_CLOSE, 1.2f, 0.6f);
            PrisonSealEntity.sealFor(level, kenjaku, v, special);
            // The display name is read again here, after sealFor has run on the entity.
            announce(level, v.getDisplayName(), v instanceof Player p ? p : null);
            sealed++;
            log("seals {} (special={})", name, special);
            end();
        }
    }

    private void gateOpen(ServerLevel level, LivingEntity target) {
        // Setting victim is what makes busy() true and sends later ticks down the victim branch.
        victim = target.getUUID();
        freezeFrom = kenjaku.tickCount;
        holdFrom = -1;
        Stun.apply(target, FREEZE_TICKS);
        kenjaku.getNavigation().stop();
        kenjaku.combat().interrupt();
        // Lasts for the full freeze and hold plus 60 ticks of slack; end() releases it early.
        kenjaku.personality().hold(FREEZE_TICKS + HOLD_TICKS + 60);
        // fall back to the generic special animation when the gesture is not available
        if (!kenjaku.gesture("kenjaku_gate")) kenjaku.triggerAnim("action", "special");

        Speech.say(kenjaku, "Prison Realm.", "Gate, open.");

        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Fx.burst(level, Fx.dust(PURPLE, 1.2f), mid, 24, 0.2f);
        Fx.shockwave(level, target.position().add(0, 0.1, 0), Fx.UP, PURPLE, 2.5, 14);
        Fx.sound(level, target.position(), SoundEvents.WARDEN_HEARTBEAT, 1.4f, 0.6f);
        Fx.sound(level, target.position(), SoundEvents.ENDER_EYE_DEATH, 1.0f, 0.5f);
        log("gate open on {}", target.getName().getString());
    }

    private void seal(ServerLevel level, LivingEntity v) {
        holdFrom = kenjaku.tickCount;
        kenjaku.getNavigation().stop();
        if (!kenjaku.gesture("kenjaku_seal")) kenjaku.triggerAnim("action", "special");
        Fx.sound(level, kenjaku.position(), SoundEvents.BEACON_ACTIVATE, 0.8f, 0.5f);
        log("holds the Prison Realm on {}", v.getName().getString());
    }

    /** the eyes themselves: pale points with dark pupils spiralling around the victim, more of
     *  them the longer the freeze runs. */
    private static void eyes(ServerLevel level, LivingEntity v, int used) {
        // Radius is half the victim's width plus 0.7, so the eyes circle just outside the hitbox.
        double r = v.getBbWidth() * 0.5 + 0.7;
        // One more eye every 5 ticks of freeze: 4 at the start, 10 at used = 30.
        int n = 4 + used / 5;
        for (int i = 0; i < n; i++) {
            // 2.39996 radians is roughly the golden angle, so the eyes spread around the circle
            // without lining up in rows.
            double a = i * 2.39996 + used * 0.02;
            Vec3 p = v.position().add(Math.cos(a) * r, v.getBbHeight() * (0.2 + 0.7 * ((i * 0.37) % 1.0)), Math.sin(a) * r);
            Fx.spawn(level, Fx.dust(EYE, 1.05f), p, 1, 0, 0);
            // A small dark dot at the same point serves as the pupil on top of the pale eye.
            Fx.spawn(level, Fx.dust(0x140A1C, 0.5f), p, 1, 0, 0);
        }
    }

    /** chat line to every player within ANNOUNCE blocks, and always to the victim. */
    private void announce(ServerLevel level, Component name, @Nullable Player who) {
        net.minecraft.network.chat.MutableComponent line =
                Component.literal("<").append(kenjaku.getDisplayName())
                        .append("> ").withColor(0x9A7AC8)
                        .append(Component.translatable("jjk.npc.kenjaku.sealed", name)
                                .withColor(0xE8E0F0));
        lastAnnounce = line.getString();
        for (ServerPlayer p : level.players()) {
            // The victim always gets the line, however far away they are, as long as they are in
            // this level.
            if (p == who || p.distanceToSqr(kenjaku) < ANNOUNCE * ANNOUNCE) p.sendSystemMessage(line);
        }
        // a victim in another dimension still gets the line
        if (who instanceof ServerPlayer sp && sp.level() != level) {
            sp.sendSystemMessage(line);
        }
    }

    /** the last announced line. */
    public static String lastAnnounce = "";

    private void end() {
        // The personality hold is released only if a victim was set, so a stray end() never
        // releases a hold it did not take.
        if (victim != null) kenjaku.personality().releaseHold();
        victim = null;
        holdFrom = -1;
        // Every end sets the cooldown, whether the seal succeeded or not.
        nextTry = kenjaku.tickCount + COOLDOWN;
    }

    boolean sealable(LivingEntity e) {
        // Only survival and adventure players can be sealed; every other entity is refused.
        if (!(e instanceof Player p) || p.isCreative() || p.isSpectator()) return false;
        if (e.getBbHeight() > 4.5f || e.getBbWidth() > 3.0f) return false;
        return !PrisonRealm.inPrison(e);
    }

    // ---- the boxes he keeps ----

    /** stores a sealed box in his persistent data; `special` boxes drop when he dies. */
    public static void keep(SorcererNpc kenjaku, ItemStack box, boolean special) {
        if (!(kenjaku.level() instanceof ServerLevel level)) return;
        RegistryOps<Tag> ops =
                level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // A box that fails to encode is dropped silently, but the sound still plays.
        ItemStack.CODEC.encodeStart(ops, box).result().ifPresent(tag -> {
            var c = new CompoundTag();
            c.put("box", tag);
            c.putBoolean("special", special);
            ListTag list = kenjaku.getPersistentData().getListOrEmpty(REALMS);
            list.add(c);
            // Written back explicitly, so the list is stored even when getListOrEmpty handed back
            // a fresh empty one.
            kenjaku.getPersistentData().put(REALMS, list);
        });
        Fx.sound(level, kenjaku.position(), SoundEvents.SHULKER_CLOSE, 1.0f, 0.5f);
    }

    public static int kept(SorcererNpc kenjaku) {
        return kenjaku.getPersistentData().getListOrEmpty(REALMS).size();
    }

    /** on death: drops every kept special box whose prisoner is still sealed, clears the list,
     *  and drops a fresh Prison Realm. */
    static void dropRealms(SorcererNpc kenjaku, ServerLevel level) {
        RegistryOps<Tag> ops =
                level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        PrisonData prison = PrisonData.get(level.getServer());
        for (Tag t : kenjaku.getPersistentData().getListOrEmpty(REALMS)) {
            if (!(t instanceof CompoundTag c) || !c.getBooleanOr("special", false))
                continue;
            Tag b = c.get("box");
            if (b == null) continue;
            ItemStack.CODEC.parse(ops, b).result().ifPresent(box -> {
                // A box with no prisoner recorded is still dropped; only boxes whose prisoner is
                // known and already free are skipped.
                UUID who = SealedPrisonRealmItem.prisoner(box);
                // already freed: nothing to drop
                if (who != null && !prison.isPrisoner(who)) {
                    log("drops nothing for {}: no longer sealed", who);
                    return;
                }
                drop(level, kenjaku, box);
            });
        }
        // The list is cleared after the loop, so boxes are never dropped twice, and the fresh
        // realm below drops every time.
        kenjaku.getPersistentData().remove(REALMS);
        drop(level, kenjaku, new ItemStack(ModItems.PRISON_REALM.get()));
    }

    private static void drop(ServerLevel level, SorcererNpc kenjaku, ItemStack stack) {
        var drop = new ItemEntity(level, kenjaku.getX(), kenjaku.getY() + 0.6, kenjaku.getZ(), stack,
                kenjaku.getRandom().nextGaussian() * 0.08, 0.25, kenjaku.getRandom().nextGaussian() * 0.08);
        // Dropped boxes never despawn.
        drop.setUnlimitedLifetime();
        level.addFreshEntity(drop);
    }

    private static void log(String msg, Object... args) {
        if (Boolean.getBoolean("jjk.autotest")) JJK.LOGGER.info("[Kenjaku] " + msg, args);
    }
}
