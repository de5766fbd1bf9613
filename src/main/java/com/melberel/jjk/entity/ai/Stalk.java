package com.melberel.jjk.entity.ai;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcScripts;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.speech.Reactions;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Lets mobs stalk a player before attacking: instead of targeting the player at once, the
 * mob follows them without a target and turns hostile after {@link #TICKS} ticks, when the
 * player hits it, or when it gets close. A player who recently hurt the mob, a sorcerer's
 * grudge, or a domain on either side skips the stalk.
 */
public final class Stalk {

    /** stalk duration in ticks (70 ticks = 3.5 s). */
    public static final int TICKS = 70;
    /**
     * Below a mob's normal walking speed, so the follow reads as trailing rather than chasing.
     */
    static final double SPEED = 0.65;
    static final double CONTACT = 2.75; // distance at which the stalk turns into the attack
    /**
     * Compared against game time, so it counts real ticks even when the mob is unloaded in
     * between.
     */
    static final int MEMORY = 600;      // 30 s without a new stalk after a fight with the same player
    static final String WHO = "jjk_stalk";
    static final String AT = "jjk_stalk_at";
    static final String FOUGHT = "jjk_stalk_fought";
    static final String FOUGHT_AT = "jjk_stalk_fought_at";

    /** killswitch: false hands every mob straight to vanilla targeting again. */
    public static boolean enabled = true;

    private Stalk() {
    }

    /**
     * Whether the mob should hold off targeting {@code candidate} and stalk them instead.
     * Starts the stalk, with a greeting, the first time; marks the player as fought and
     * returns false when the stalk is skipped.
     */
    public static boolean hold(Mob mob, @Nullable LivingEntity candidate) {
        if (!enabled || !(candidate instanceof ServerPlayer p) || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        if (p.isCreative() || p.isSpectator() || !eligible(mob)) {
            return false;
        }
        if (!mob.canAttack(p)) {
            return false;
        }
        CompoundTag t = mob.getPersistentData();
        long now = level.getGameTime();
        String id = p.getStringUUID();
        // no new stalk on a player this mob fought within MEMORY ticks
        if (id.equals(t.getStringOr(FOUGHT, ""))
                && now - t.getLongOr(FOUGHT_AT, -100000L) < MEMORY) {
            return false;
        }
        // A hit within the last 100 ticks (5 s) counts as self-defence and goes straight to an
        // attack.
        boolean defending = mob.getLastHurtByMob() == p
                && mob.tickCount - mob.getLastHurtByMobTimestamp() < 100;
        // a sorcerer's grudge or a domain on either side skips the stalk
        boolean armed = mob instanceof SorcererNpc n && n.hasGrudge(p);
        if (defending || armed || DomainManager.inAnyDomain(mob) || DomainManager.inAnyDomain(p)) {
            // Marking the player as fought keeps later hold calls from starting a stalk for the
            // next MEMORY ticks.
            fought(mob, p, now);
            return false;
        }
        // already stalking this player
        if (id.equals(t.getStringOr(WHO, ""))) {
            // Returns true without a new greeting or resetting AT, so the stalk keeps its original
            // start time.
            return true;
        }
        t.putString(WHO, id);
        t.putLong(AT, now);
        Reactions.greet(mob, p);
        return true;
    }

    @Nullable
    public static ServerPlayer stalking(Mob mob) {
        String id = mob.getPersistentData().getStringOr(WHO, "");
        if (id.isEmpty() || !(mob.level() instanceof ServerLevel level)) {
            return null;
        }
        try {
            // A malformed stored id is treated as no stalk instead of throwing.
            return level.getServer().getPlayerList().getPlayer(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Records a fight with the current player target, drops the stalk when the player is
     * gone or the mob targets someone else, and turns the stalk into an attack when it runs
     * out, the player hits the mob, or the mob gets within {@link #CONTACT}.
     */
    public static void tick(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        if (mob.getTarget() instanceof ServerPlayer p) {
            // Any tick spent targeting a player refreshes the fought time, so the MEMORY window
            // runs from the last tick of the fight.
            fought(mob, p, now);
        }
        CompoundTag t = mob.getPersistentData();
        // Returns early when not stalking, after the fought record is already refreshed.
        if (t.getStringOr(WHO, "").isEmpty()) {
            return;
        }
        ServerPlayer p = stalking(mob);
        boolean void_ = p == null || !p.isAlive() || p.level() != mob.level()
                || p.isCreative() || p.isSpectator()
                || p.distanceToSqr(mob) > 1600.0
                || !mob.isAlive() || !mob.canAttack(p);
        // Targeting anyone else drops the stalk silently, without marking the player as fought.
        if (void_ || (mob.getTarget() != null && mob.getTarget() != p)) {
            t.remove(WHO);
            return;
        }
        boolean struck = mob.getLastHurtByMob() == p
                && mob.tickCount - mob.getLastHurtByMobTimestamp() < 20;
        // time up, a hit or contact ends the stalk and starts the attack
        if (now - t.getLongOr(AT, now) >= TICKS || struck
                || mob.distanceToSqr(p) < CONTACT * CONTACT) {
            t.remove(WHO);
            fought(mob, p, now);
            mob.setTarget(p);
        }
    }

    /** drops the stalk and marks the player as fought, so no new stalk starts soon. */
    public static void skip(Mob mob, ServerPlayer p) {
        mob.getPersistentData().remove(WHO);
        fought(mob, p, mob.level().getGameTime());
    }

    private static void fought(Mob mob, ServerPlayer p, long now) {
        CompoundTag t = mob.getPersistentData();
        t.putString(FOUGHT, p.getStringUUID());
        t.putLong(FOUGHT_AT, now);
    }

    /** which mobs stalk: some sorcerers and free-roaming cursed spirits. */
    static boolean eligible(Mob mob) {
        if (mob instanceof SorcererNpc n) {
            // TOJI, RIKO and invisible sorcerers never stalk
            return n.kind() != NpcKind.TOJI && n.kind() != NpcKind.RIKO
                    && !n.isInvisible();
        }
        if (mob instanceof CursedSpirit cs) {
            SpiritKind k = cs.kind();
            // owned spirits, puppets, clones and Sukuna never stalk
            return !cs.isOwned() && !cs.isPuppet() && !NpcScripts.isClone(cs)
                    && k != SpiritKind.SUKUNA
                    // nor outbreak or stationary spirits
                    && !k.isOutbreak() && !k.isStationary()
                    && k != SpiritKind.WINDOW_PEEPER;
        }
        return false;
    }

    /**
     * Walks toward the stalked player while the mob has no target, stopping once close.
     */
    public static final class StalkGoal extends Goal {
        private final Mob mob;
        private int repath;

        public StalkGoal(Mob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return mob.getTarget() == null && stalking(mob) != null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            mob.getNavigation().stop();
        }

        @Override
        public void tick() {
            ServerPlayer p = stalking(mob);
            if (p == null) {
                return;
            }
            mob.getLookControl().setLookAt(p, 30.0f, 30.0f);
            // 3.2 blocks is just outside CONTACT (2.75), so the mob waits nearby and only a
            // closing player triggers the attack early.
            if (mob.distanceToSqr(p) < 3.2 * 3.2) {
                mob.getNavigation().stop(); // close enough: wait until the stalk ends
                return;
            }
            // Re-paths every 10 ticks; starting repath at 0 makes the first tick path immediately.
            if (--repath <= 0) {
                repath = 10;
                boolean ok = mob.getNavigation().moveTo(p, SPEED);
                if (Boolean.getBoolean("jjk.autotest")) {
                    JJK.LOGGER.info("[Stalk] {} -> path {} dist {} v {}", mob.getName().getString(), ok,
                            String.format("%.1f", mob.distanceTo(p)),
                            String.format("%.3f", mob.getDeltaMovement().horizontalDistance()));
                }
            }
        }
    }
}
