package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.DomainProps;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pox Burial: the victim is sealed in a coffin and a grave boulder is dropped
 * on top of it. The boulder counts down 3, 2, 1; if it still holds at the end,
 * the pox strikes the victim. Damaging the boulder enough shatters it and
 * frees the victim. The boulder is either borrowed from the caster and sent
 * back afterwards, or spawned just for this burial.
 */
public final class PoxBurial {

    /** Coffin visual scale. */
    static final float COFFIN = 1.3F;
    public static final int DROP = 12;
    public static final int SLAM = 20;
    public static final int COUNT_3 = 30;
    public static final int COUNT_2 = 55;
    public static final int COUNT_1 = 80;
    public static final int END = 105;

    static final List<PoxBurial> ACTIVE = new ArrayList<>();

    final ServerLevel level;
    final @Nullable LivingEntity caster;
    public final LivingEntity victim;
    final Vec3 at;            // floor position the slam hits
    final @Nullable DomainManager.Domain domain;

    public final DomainProp coffin;
    public final DomainProp boulder;
    final boolean ownBoulder;          // true = borrowed boulder, send it back instead of discarding
    final @Nullable Vec3 boulderHome;  // where to bring a borrowed boulder back to

    final float slamDamage;   // dealt when the boulder slams down
    final float poxDamage;    // dealt when the countdown completes
    public float boulderHp;
    public int age;
    public boolean broken;
    public boolean done;
    public final List<Integer> counts = new ArrayList<>();

    private PoxBurial(ServerLevel level, @Nullable LivingEntity caster,
            LivingEntity victim, @Nullable DomainManager.Domain domain,
            @Nullable DomainProp homeBoulder, float poxDamage) {
        this.level = level;
        this.caster = caster;
        this.victim = victim;
        this.domain = domain;
        this.at = Vec3.atBottomCenterOf(victim.blockPosition());
        this.poxDamage = poxDamage;
        // Example: a victim with 20 max health takes 4 slam damage and faces a boulder with 20 +
        // 10 = 30 health.
        slamDamage = victim.getMaxHealth() * 0.20F;
        // Boulder health scales with the victim's max health.
        boulderHp = 20F + victim.getMaxHealth() * 0.5F;

        coffin = spawn(PropKind.COFFIN, at.add(0, -3, 0), victim.getYRot(), COFFIN);
        coffin.setState(1);
        coffin.glideTo(at, 6, DomainProp.Ease.OUT_BACK);

        // A boulder that has already been removed cannot be borrowed, so a fresh one is spawned 14
        // blocks above the victim instead.
        if (homeBoulder != null && !homeBoulder.isRemoved()) {
            // Borrow the existing boulder and stop whatever it was doing.
            boulder = homeBoulder;
            ownBoulder = true;
            boulderHome = homeBoulder.position();
            boulder.stopMoving();
        } else {
            boulder = spawn(PropKind.GRAVE_BOULDER, at.add(0, 14, 0), victim.getYRot(), 1.25F);
            ownBoulder = false;
            boulderHome = null;
        }
        boulder.setState(0);
        boulder.onHit((src, dmg) -> hit(dmg));
    }

    private DomainProp spawn(PropKind kind, Vec3 pos, float yaw, float scale) {
        // Inside a domain the domain creates the prop; outside it the prop expires by itself after
        // 165 ticks, which outlasts the 145-tick schedule.
        if (domain != null) return domain.prop(kind, pos, yaw, scale);
        DomainProp p = DomainProps.type(kind).create(level, EntitySpawnReason.TRIGGERED);
        p.snapTo(pos.x, pos.y, pos.z, yaw, 0);
        p.setScale(scale);
        p.lifetime(165);
        level.addFreshEntity(p);
        return p;
    }

    public static @Nullable PoxBurial of(LivingEntity e) {
        for (PoxBurial b : ACTIVE)
            if (b.victim == e && !b.done) return b;
        return null;
    }

    public static @Nullable PoxBurial start(ServerLevel level, @Nullable LivingEntity caster,
            LivingEntity victim, @Nullable DomainManager.Domain domain,
            @Nullable DomainProp homeBoulder, float poxDamage) {
        // A victim may have only one unfinished burial at a time, and a dead victim is never
        // buried.
        if (of(victim) != null || !victim.isAlive()) return null;
        Vec3 c = victim.position();
        // Hollow Wicker breaks the coffin before the burial starts.
        if (HollowWicker.active(victim)) {
            Fx.burst(level, Fx.block(Blocks.DARK_OAK_PLANKS.defaultBlockState()),
                    c.add(0, 1, 0), 30, 0.25F);
            Fx.sound(level, c, SoundEvents.WOOD_BREAK, 1.4F, 0.6F);
            JJK.LOGGER.info("[Pox] coffin cracked on basket ({})", victim.getName().getString());
            return null;
        }
        PoxBurial b = new PoxBurial(level, caster, victim, domain, homeBoulder, poxDamage);
        ACTIVE.add(b);
        Fx.sound(level, c, SoundEvents.CHEST_CLOSE, 1.6F, 0.5F);
        Fx.sound(level, c, SoundEvents.ANVIL_LAND, 0.5F, 0.5F);
        Fx.spawn(level, Fx.block(Blocks.COARSE_DIRT.defaultBlockState()),
                c.add(0, 0.3, 0), 30, 0.6, 0.12);
        JJK.LOGGER.info("[Pox] burial of {}", victim.getName().getString());
        // The scheduler runs at most 145 ticks, which is past END at 105, so the burial always
        // ends through tick() returning false rather than by running out.
        Scheduler.repeat(145, t -> b.tick()); // stops early once tick() returns false
        return b;
    }

    /** Damages the boulder and shatters it once its health runs out.
     *  Ignored before the boulder starts dropping. */
    void hit(float dmg) {
        // Hits before tick 12 are dropped, so the boulder cannot be broken while it still hangs or
        // is being borrowed; done and broken stop a second shatter or hits after finish.
        if (done || broken || age < DROP) return;
        boulderHp -= dmg;
        Vec3 p = boulder.position().add(0, 1, 0);
        Fx.spawn(level, Fx.block(Blocks.STONE.defaultBlockState()), p, 10, 0.6, 0.1);
        Fx.sound(level, p, SoundEvents.STONE_HIT, 1.2F, 0.6F);
        if (boulderHp <= 0) shatter();
    }

    /** External strike on the boulder. */
    public void strike(float dmg) { hit(dmg); }

    private boolean tick() {
        if (done) return false;
        age++;
        // A victim that dies or changes level ends the burial without the pox.
        if (!victim.isAlive() || victim.level() != level) { finish(false); return false; }
        if (!broken) {
            // Pin the victim inside the coffin
            if (victim.position().distanceToSqr(at) > 0.04 || victim.getDeltaMovement().y > 1e-2)
                victim.teleportTo(at.x, at.y, at.z);
            victim.setDeltaMovement(Vec3.ZERO);
            victim.needsSync = true;
        }
        if (age == 6 && caster instanceof CursedSpirit s) s.triggerAnim("action", "special");
        // The boulder starts dropping onto the coffin.
        if (age == DROP) {
            boulder.glideTo(at.add(0, 2.825F, 0), 8, DomainProp.Ease.IN);
            Fx.sound(level, boulder.position(), SoundEvents.BAMBOO_WOOD_PLACE, 1F, 0.5F);
        }
        // SLAM
        if (age == SLAM) {
            Fx.shakeNear(level, at, 16, 8);
            Fx.ring(level, Fx.block(Blocks.COARSE_DIRT.defaultBlockState()),
                    at.add(0, 0.2, 0), Fx.UP, 2.5, 50, 0.25F);
            Fx.sound(level, at, SoundEvents.ANVIL_LAND, 1F, 0.4F);
            Fx.sound(level, at, SoundEvents.GRAVEL_BREAK, 1.6F, 0.5F);
            // If the boulder was already shattered before the slam, the slam visuals still play
            // but the victim takes no damage.
            if (!broken) victim.hurtServer(level, source(), slamDamage);
            coffin.glideTo(at.add(0, -0.9, 0), 12, DomainProp.Ease.OUT); // buries in
            boulder.glideTo(at.add(0, 1.925F, 0), 12, DomainProp.Ease.OUT);
        }
        // Countdown: 3 at tick 30, 2 at 55, 1 at 80
        int n = age == COUNT_3 ? 3 : age == COUNT_2 ? 2 : age == COUNT_1 ? 1 : 0;
        if (n > 0 && !broken) count(n);
        // Non-player victims with AI chip at the boulder every 10 ticks with
        // their attack damage.
        if (!(victim instanceof ServerPlayer) && age > SLAM && age % 10 == 0 && !broken) {
            AttributeInstance atk = victim.getAttribute(Attributes.ATTACK_DAMAGE);
            if (atk != null && (!(victim instanceof Mob m) || !m.isNoAi())) hit((float) atk.getValue());
        }
        // The limit 20 + 45 + 40 is 105, the same tick as END; the pox only lands if the boulder
        // survived every chip and strike until then.
        if (age >= 20 + 45 + 40 && !broken) {        // countdown done, boulder holds
            pox();
            finish(false);
            return false;
        }
        return true;
    }

    /** One countdown step (3 -> 1): marks the boulder's state, shows dust and
     *  smoke and rings a bell pitched by the remaining count. */
    private void count(int n) {
        this.counts.add(n);
        // Each count sets one bit in the boulder state: 3 sets bit 0 (1), 2 sets bit 1 (2), 1 sets
        // bit 2 (4); after all three the state is 7. The state was reset to 0 when the burial
        // began.
        boulder.setState(boulder.state() | (1 << (3 - n)));
        Vec3 top = boulder.position().add(0, 1.6, 0);
        Fx.spawn(level, Fx.dust(0xFF8A3C, 0.9F), top, 14, 0.5, 0.04);
        level.sendParticles(ParticleTypes.SMOKE, top.x, top.y, top.z, 10, 0.4, 0.3, 0.4, 0.01);
        // Pitch rises with each step: bell at 0.4, 0.45, 0.5 and heartbeat at 0.8, 1.0, 1.2 for
        // counts 3, 2, 1.
        Fx.sound(level, at, SoundEvents.BELL_BLOCK, 1.6F, 0.4F + (3 - n) * 0.05F);
        Fx.sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 1.5F, 0.8F + (3 - n) * 0.2F);
        Fx.spawn(level, Fx.block(Blocks.COARSE_DIRT.defaultBlockState()),
                at.add(0, 2.2, 0), 8 + (3 - n) * 8, 0.3, 0.02);
        JJK.LOGGER.info("[Pox] count {}", n);
    }

    private void shatter() {
        broken = true;
        Vec3 c = boulder.position().add(0, 1.2, 0);
        Fx.burst(level, Fx.block(Blocks.STONE.defaultBlockState()), c, 80, 0.5F);
        Fx.burst(level, Fx.block(Blocks.HAY_BLOCK.defaultBlockState()), c, 20, 0.3F);
        for (int i = 0; i < 3; i++) { // echoing crack
            float p = 0.6F + i * 0.12F;
            Scheduler.later(i * 2, () -> Fx.sound(level, c, SoundEvents.STONE_BREAK, 1.6F, p));
        }
        Fx.burst(level, Fx.block(Blocks.DARK_OAK_PLANKS.defaultBlockState()),
                at.add(0, 1, 0), 40, 0.3F);
        Fx.sound(level, at, SoundEvents.WOOD_BREAK, 1.4F, 0.7F);
        victim.setInvulnerableTime(10); // brief invulnerability after breaking out
        JJKTrigger.fire(victim, "coffin_escape");
        JJK.LOGGER.info("[Pox] boulder smashed - {} breaks out", victim.getName().getString());
        finish(true);
    }

    private void pox() {
        victim.hurtServer(level, source(), poxDamage);
        SmallpoxDeityTechnique.sicken(victim, 200);
        Fx.spawn(level, Fx.dust(0xB8A84A, 1.4F), victim.position().add(0, 1, 0), 50, 0.4, 0.02);
        Fx.sound(level, at, SoundEvents.WITHER_HURT, 1F, 0.6F);
        Fx.sound(level, at, SoundEvents.WOOD_BREAK, 1.2F, 0.5F);
        JJK.LOGGER.info("[Pox] the pox takes {}", victim.getName().getString());
    }

    /** Ends the burial early without the pox. */
    void release() { if (!done) finish(false); }

    private void finish(boolean smashed) {
        done = true;
        // Removal keeps of() from finding this burial so a new one can start on the same victim.
        ACTIVE.remove(this);
        coffin.discard();
        // A borrowed boulder glides home and resumes orbiting; a smashed one
        // shrinks away.
        if (ownBoulder && !smashed && boulderHome != null && !boulder.isRemoved()) {
            boulder.setState(0);
            boulder.glideTo(boulderHome, 20, DomainProp.Ease.IN_OUT);
            Scheduler.later(22, () -> {
                if (!boulder.isRemoved()) boulder.orbit(boulderHome.add(0.3, 0, 0), 0.3, 0.004, 0.25);
            });
        } else if (smashed) {
            // A smashed boulder is shrunk and left to expire in 2 ticks, even if it was borrowed,
            // so it never returns to its home.
            boulder.setScale(0.05F);
            boulder.lifetime(2);
        } else {
            boulder.discard(); // spawned for this, not held
        }
    }

    private DamageSource source() {
        // A dead caster is not credited with the damage; the source then has no attacker.
        LivingEntity c = caster != null && caster.isAlive() ? caster : null;
        return ModDamage.source(level, ModDamage.TECHNIQUE, c, c);
    }

    /** The victim's cursed energy, or a tenth of max health without any,
     *  raised by half while a pox decoy is active. */
    static float weight(LivingEntity e) {
        float ce = e.getData(ModAttachments.SORCERER).ce();
        // Example: a victim with no cursed energy and 40 max health weighs 4, or 6 while a decoy
        // is active.
        float w = ce > 0 ? ce : e.getMaxHealth() / 10F;
        // The decoy tag holds a game time; it counts only while that time is still in the future,
        // and a missing tag reads as 0.
        if (e.getPersistentData().getLongOr("jjk_pox_decoy", 0) > e.level().getGameTime()) w *= 1.5F;
        return w;
    }

}
