package com.melberel.jjk.gear;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.Vec3;

/**
 * Simple Domain held with the New Shadow katana. After a wind-up the user raises a
 * sphere that drains CE every tick and automatically strikes hostile entities inside
 * it: the closest one, or all of them in multi-target mode.
 */
public final class NewShadow {

    private NewShadow() {}

    /** Ticks of holding before the domain rises (single-target / multi-target). */
    public static final int WIND_UP_MIWA = 10;
    public static final int WIND_UP_KUSAKABE = 14;

    /** per-user domain state */
    static final class State {
        boolean up;                 // sphere currently raised
        long nextDraw;              // game-time of the next automatic strike
        float lastCe = Float.NaN;   // CE left after the last drain
    }

    /**
     * State is keyed by UUID and only removed by lower(), so the caller must lower a user who
     * stops.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    public static boolean active(Entity e) {
        State s = STATES.get(e.getUUID());
        return s != null && s.up;
    }

    /* ---------- per-tick hook ---------- */

    public static void tick(ServerLevel level, LivingEntity user,
                            double radius, boolean katana, int held) {
        // Losing the katana's requirements lowers the domain at once, even in the middle of the
        // wind-up.
        if (!NewShadowKatanaItem.able(user)) {
            lower(level, user);
            if (user instanceof Player p) p.stopUsingItem(); // can no longer hold it: let it go
            return;
        }
        State s = STATES.computeIfAbsent(user.getUUID(), k -> new State());
        Vec3 feet = user.position().add(0, 0.05, 0);

        // wind-up, then raise the domain
        if (!s.up) {
            // Multi-target mode (katana) needs 14 held ticks and single-target needs 10; held is
            // measured from the start of use.
            int need = katana ? WIND_UP_KUSAKABE : WIND_UP_MIWA;
            if (held < need) return; // still winding up
            s.up = true;
            Sfx.play(level, feet, Sfx.BARRIER_ON, 0.8f);
            HollowWicker.show(user, HollowWicker.Variant.SIMPLE, true, radius);
            JJK.devLog("[NewShadow] {} raises a Simple Domain (r {})",
                    user.getName().getString(), radius);
        }

        // refresh the domain visual every 10 ticks
        if (user.tickCount % 10 == 0) HollowWicker.show(user, HollowWicker.Variant.SIMPLE, true, radius);

        // upkeep: drain from the lower of current CE and the last value, so regen can't refill it
        SorcererData d = user.getData(ModAttachments.SORCERER);
        if (!d.infiniteCe()) {
            // Taking the minimum with the last stored value cancels regen between ticks. For
            // example, from 100 CE the katana drains 10/20 = 0.5 a tick, leaving 99.5 even if
            // regen reaches 100.2.
            float ce = Float.isNaN(s.lastCe) ? d.ce() : Math.min(d.ce(), s.lastCe);
            d.setCe(Math.max(0, ce - (katana ? 10.0F : 6.0F) / 20f));
            s.lastCe = d.ce();
            // Syncing to the client every 10 ticks keeps network traffic down while the drain runs
            // every tick.
            if (user instanceof ServerPlayer sp && user.tickCount % 10 == 0) SorcererManager.sync(sp);
        }

        long now = level.getGameTime();
        // In Peaceful the domain still drains but never strikes.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return; // nothing to fight
        if (now < s.nextDraw) return;
        List<LivingEntity> in = level.getEntitiesOfClass(LivingEntity.class,
                user.getBoundingBox().inflate(radius),
                e -> e != user && e.isAlive() && !e.isSpectator()
                        && e.distanceToSqr(user) <= radius * radius
                        && hostile(user, e));
        if (in.isEmpty()) return;
        if (!katana) { // single-target: only the closest
            // Sorting by squared distance is enough to find the closest; subList keeps just one
            // target.
            in.sort((a, b) -> Double.compare(a.distanceToSqr(user), b.distanceToSqr(user)));
            in = in.subList(0, 1);
        }

        DamageSource src = user instanceof Player pl
                ? user.damageSources().playerAttack(pl)
                : user.damageSources().mobAttack(user);
        float dmg = (float) user.getAttributeValue(Attributes.ATTACK_DAMAGE)
                * (katana ? 1.5f : 1.2f); // scales with the user's attack damage
        for (LivingEntity e : in) {
            Hits.noFrames(e);
            // The flag stays set only during this hit, and finally clears it even if hurtServer
            // throws.
            reflex = true;
            try { e.hurtServer(level, src, dmg); } finally { reflex = false; }
            Vec3 mid = e.position().add(0, e.getBbHeight() * 0.55, 0);
            Vec3 dir = mid.subtract(user.getEyePosition());
            // A target at the eye position gives a near-zero vector that can't be normalized, so
            // the look direction is used instead.
            Fx.slash(level, mid, dir.lengthSqr() < 1e-4 ? user.getLookAngle() : dir.normalize(),
                    0f, 0xBFE3FF, 0.9f, 5);
        }
        user.swing(InteractionHand.MAIN_HAND,
                SwingAnimation.DEFAULT, true); // arm follows blade
        Fx.sound(level, user.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1f,
                katana ? 0.8f : 1.1f);
        // cooldown until the next strike
        s.nextDraw = now + (katana ? 24 : 16);
        JJK.devLog("[NewShadow] {} draws on {} intruder(s)", user.getName().getString(), in.size());
    }

    /** Only hostile targets: never the user's pets, allies or faction mates. */
    static boolean hostile(LivingEntity user, LivingEntity e) {
        // Pets, allies and faction mates are checked before any hostility test, so they are
        // excluded even if they attacked the user.
        if (e instanceof OwnableEntity pet && pet.getOwner() == user) return false;
        if (Aim.isAlly(e, user)
                || Factions.allies(user, e)) return false;
        return e instanceof Enemy
                || (e instanceof Mob m && m.getTarget() == user)
                || e == user.getLastHurtByMob()
                || (user instanceof Mob self && self.getTarget() == e);
    }

    /* ---------- lower ---------- */

    public static void lower(ServerLevel level, LivingEntity user) {
        State s = STATES.remove(user.getUUID());
        if (s != null && s.up) {
            Sfx.play(level, user.position(), Sfx.BARRIER_OFF, 0.7f);
            HollowWicker.show(user, HollowWicker.Variant.SIMPLE, false, 0);
        }
    }

    /** True while the domain's own automatic strikes are being dealt. */
    public static boolean reflex;

}
