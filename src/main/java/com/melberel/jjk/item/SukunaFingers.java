package com.melberel.jjk.item;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.Morph;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.sixeyes.SixEyesTechnique;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Guard;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Sukuna's fingers. Each eaten finger gives the player +2.5% attack damage and movement speed,
 * shorter cooldowns and a faster charge ramp. Eating another finger while already holding all
 * twenty sets Sukuna loose: a Sukuna spirit takes the player's place for 20 seconds while the
 * player watches through its eyes, after which the fingers are reset to zero.
 *
 * <p>The release is the controlled variant: a weaker Sukuna scaled by the finger count fights for
 * 15 seconds, and the player keeps the fingers.
 *
 * <p>Driven by {@code SorcererData.fingers}.
 */
@EventBusSubscriber(modid = "jjk")
public final class SukunaFingers {

    /** Hard cap on the finger count. */
    public static final int MAX = 20;
    /** +2.5% power per finger. */
    public static final float PER_FINGER = 0.025f;
    /** The berserk duration: 20 seconds. */
    public static final int BERSERK_TICKS = 400;

    /**
     * Unused in this class, but it shares the "berserk/" path that BERSERK_ID is built under.
     */
    public static final String BERSERK_PREFIX = "berserk/";
    // Scale modifier on the player while Sukuna has taken over
    private static final Identifier BERSERK_ID = JJK.id("berserk/sukuna");

    /** Release strength, interpolated between the configured values at one and at twenty fingers. */
    public static float releaseStrength(int fingers) {
        // Linear from the one-finger value to the twenty-finger value. With the defaults, 1 finger
        // gives 0.4, 20 give 1.0 and 10 give 0.4 + 0.6 × 9/19 ≈ 0.684.
        double floor = Config.get(Config.RELEASE_STRENGTH_ONE, 0.4);
        double full = Config.get(Config.RELEASE_STRENGTH_TWENTY, 1.0);
        // The count is clamped to 1..MAX, so 0 fingers reads as 1 and anything above 20 reads as
        // 20. The divisor 19 is MAX − 1.
        return (float) (floor + (full - floor) * (Math.clamp(fingers, 1, MAX) - 1) / 19.0);
    }
    /** Fingers needed for the released Sukuna to expand his domain (15 by default). Below this the
     *  domain is held on cooldown for the whole release. */
    public static int releaseDomainFingers() {
        return Config.get(Config.RELEASE_DOMAIN_FINGERS, 15);
    }
    /** Same gate for the World Slash technique — 20 fingers by default. */
    public static int releaseWorldSlashFingers() {
        return Config.get(Config.RELEASE_WORLD_SLASH_FINGERS, 20);
    }
    /** The release duration: 15 seconds, shorter than the berserk ({@link #BERSERK_TICKS}). */
    public static final int RELEASE_TICKS = 300;
    private static final String MALEVOLENT_SHRINE = "malevolent_shrine";
    private static final String WORLD_SLASH = "shrine/world_slash";
    private static final Identifier RELEASE_WEAKER = JJK.id("sukuna_release_weaker");

    private static final class Berserk {
        UUID sukuna;
        int ticks;
        Vec3 home;
        boolean release;   // a release rather than a berserk
        int fingers;       // finger count at the start, fixes the release strength
        boolean domainTried;
    }
    private static final Map<UUID, Berserk> BERSERK = new HashMap<>();

    private SukunaFingers() {}

    // --- potency ------------------------------------------------------------

    public static int fingers(LivingEntity e) {
        // Non-players and players without the sorcerer attachment count as 0 fingers. A stored
        // count above MAX is capped here, so every bonus tops out at twenty fingers.
        return e instanceof Player p && p.hasData(ModAttachments.SORCERER)
                ? Math.min(MAX, SorcererManager.data(p).fingers()) : 0;
    }

    public static float cooldownMult(LivingEntity e) {
        // 20 fingers give 1 − 0.025 × 20 = 0.5, which halves cooldowns. With no fingers the
        // multiplier is exactly 1.
        return 1f - PER_FINGER * fingers(e);
    }

    // --- bonus charge ramp ----------------------------------------------------
    //
    // Per-tick accumulator keyed by entity (WeakHashMap so dead/discarded entities vanish without bookkeeping).
    // Each entry: float[0]=accumulated fractional bonus, float[1]=last-seen game tick, float[2]=integer
    // bonus for that tick (0 or 1).
    private static final Map<LivingEntity, float[]> CHARGE_ACC = new WeakHashMap<>();

    /**
     * Extra charge ticks for this entity on the current game tick, from the finger ramp.
     * Accumulates {@code 0.025 × fingers} once per game tick; whenever the total reaches 1, one is
     * taken off and this tick yields 1, otherwise 0. Repeated calls within the same tick return the
     * same value. Returns 0 for non-players and players without fingers.
     */
    public static int bonusChargeTicks(LivingEntity e) {
        int n = fingers(e);
        if (n <= 0) return 0;
        // The -1 sentinel can never equal a masked tick, which is always ≥ 0, so the first call
        // always counts as a new tick.
        float[] acc = CHARGE_ACC.computeIfAbsent(e, k -> new float[] {0f, -1f, 0f});
        long now = e.level().getGameTime();
        // kept below 2^24 so consecutive ticks stay distinct as floats
        float tick = (float) (now & 0xFFFFFF);
        // The fraction is added only once per game tick, so extra calls in the same tick don't
        // speed the ramp up. At 20 fingers 0.5 is added per tick and a bonus tick lands every
        // second tick. At 4 fingers 0.1 is added and a bonus lands every tenth tick.
        if (acc[1] != tick) {
            acc[1] = tick;
            acc[0] += PER_FINGER * n;
            acc[2] = 0f;
            // At most one bonus tick per game tick. The remainder carries over, so no fraction is
            // lost between ticks.
            if (acc[0] >= 1f) {
                acc[0] -= 1f;
                acc[2] = 1f;
            }
        }
        return (int) acc[2];
    }

    // --- attribute bonuses (+2.5% damage, +2.5% swiftness per finger) --------
    private static final Identifier MOD_ID = JJK.id("sukuna_fingers");

    /**
     * The modifiers are transient and not saved, so this has to run again on login and respawn and
     * after every change to the count.
     */
    public static void apply(ServerPlayer p) {
        int n = fingers(p);
        for (Holder<Attribute> attr : new Holder[] {Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED}) {
            AttributeInstance inst = p.getAttribute(attr);
            if (inst == null) continue;
            // Removing first keeps repeated calls from stacking. With 0 fingers the bonus is
            // simply cleared.
            inst.removeModifier(MOD_ID);
            if (n > 0) {
                // ADD_MULTIPLIED_BASE adds a share of the base value: 20 fingers give +0.5, which
                // is +50% of base damage and speed.
                inst.addTransientModifier(new AttributeModifier(
                        MOD_ID, PER_FINGER * n, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }
    }

    // --- growth -------------------------------------------------------------

    /**
     * One finger eaten. Below the cap it is added; at the cap Sukuna goes berserk instead.
     *
     * @return true when the berserk was triggered
     */
    static boolean eaten(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        // At the cap the finger is not added. It triggers the berserk instead, so the count never
        // goes past MAX this way.
        if (d.fingers() >= MAX) {
            berserk(p);
            return true;
        }
        d.addFinger();
        apply(p);
        // Sync only after apply, so the client sees the new count together with the attributes
        // that match it.
        SorcererManager.sync(p);
        return false;
    }

    // --- resetting the count --------------------------------------------------

    private static void setFingers(SorcererData d, int n) {
        // A public setter is tried first. If there is none, the field is written directly and
        // marked dirty so the change is saved.
        try {
            d.getClass().getMethod("setFingers", int.class).invoke(d, n);
            return;
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            Field f = SorcererData.class.getDeclaredField("fingers");
            f.setAccessible(true);
            f.setInt(d, n);
            try {
                Field dirty = SorcererData.class.getDeclaredField("dirty");
                dirty.setAccessible(true);
                dirty.setBoolean(d, true);
            } catch (ReflectiveOperationException ignored) {
            }
        } catch (ReflectiveOperationException e) {
            JJK.LOGGER.warn("Couldn't reset Sukuna's fingers: {}", e.toString());
        }
    }

    // --- the berserk: a mindless duplicate, your eyes on it ------------------

    public static boolean isBerserk(Player p) {
        return BERSERK.containsKey(p.getUUID());
    }

    /** Sukuna takes over for {@link #BERSERK_TICKS} while the player watches through his eyes. */
    public static void berserk(ServerPlayer p) {
        berserk(p, BERSERK_TICKS, false);
    }

    /**
     * The release: a Sukuna weakened to {@link #releaseStrength} of the player's finger count fights
     * for {@link #RELEASE_TICKS}, attacking only what carries cursed energy. Domain and World Slash
     * stay locked below their finger thresholds, and the player keeps the fingers afterwards.
     */
    public static void release(ServerPlayer p) {
        berserk(p, RELEASE_TICKS, true);
    }

    private static void berserk(ServerPlayer p, int ticks, boolean release) {
        // A second call during a berserk or release does nothing, so only one Sukuna spirit exists
        // per player.
        if (isBerserk(p)) return;

        // Drop any active morph before Sukuna takes the player's place
        Morph.off(p);

        ServerLevel level = p.level();
        // If the spirit can't be created, nothing changes: no map entry, no camera switch, no
        // effects.
        CursedSpirit s = ModEntities.spirit(SpiritKind.SUKUNA).create(level, EntitySpawnReason.MOB_SUMMONED);
        if (s == null) return;
        // Spawns at the player's position and facing, with pitch 0.
        s.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), 0f);
        s.setOwner(p);
        level.addFreshEntity(s);

        Berserk b = new Berserk();
        b.sukuna = s.getUUID();
        b.ticks = ticks;
        b.home = p.position();
        b.release = release;
        // The finger count is fixed at the start and used for the whole form
        b.fingers = fingers(p);
        // The strength is worked out for every call, but only a release applies it to the spirit.
        float strength = releaseStrength(b.fingers);
        if (release) {
            // Scale the spirit's damage and health down to the release strength
            for (Holder<Attribute> attr : new Holder[] {Attributes.ATTACK_DAMAGE, Attributes.MAX_HEALTH}) {
                AttributeInstance inst = s.getAttribute(attr);
                // With value equal to base, the modifier is strength − 1, so ADD_MULTIPLIED_TOTAL
                // leaves the spirit at strength × its stat. For example, 0.4 turns 100 health into
                // 40. The max(1e-6, …) guards a zero base value.
                if (inst != null) inst.addPermanentModifier(new AttributeModifier(RELEASE_WEAKER,
                        strength * Math.min(1.0, inst.getValue() / Math.max(1e-6, inst.getBaseValue())) - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        if (release) {
            // Full health at the reduced maximum, technique power scaled by the release strength,
            // and domain / World Slash held on cooldown past the end when below their thresholds
            s.setHealth(s.getMaxHealth());
            SorcererData sd = s.getData(ModAttachments.SORCERER);
            sd.extra().putFloat("jjk_power_mult", strength);
            // Holds the cooldown 200 ticks past the form. For a release that is 300 + 200 = 500,
            // so the locked ability can't come back before the spirit is gone.
            int held = ticks + 200;
            if (b.fingers < releaseDomainFingers()) sd.setDomainCooldown("malevolent_shrine", held);
            if (b.fingers < releaseWorldSlashFingers()) sd.setCooldown(WORLD_SLASH, held);
        }

        // From here on isBerserk is true, and the lockdown handlers cancel the player's damage and
        // actions.
        BERSERK.put(p.getUUID(), b);

        // The player's body is hidden while the view rides on Sukuna
        p.setInvisible(true);
        AttributeInstance scale = p.getAttribute(Attributes.SCALE);
        if (scale != null) {
            // Keyed by BERSERK_ID so endBerserk and onLogin can find it and drop it. Removing
            // first avoids adding a duplicate.
            scale.removeModifier(BERSERK_ID);
            scale.addTransientModifier(new AttributeModifier(BERSERK_ID, 0.0, AttributeModifier.Operation.ADD_VALUE));
        }
        p.setCamera(s);

        // the reveal
        Vec3 at = p.position();
        Fx.sound(level, at, SoundEvents.WITHER_SPAWN, 2.0f, 0.5f);
        Fx.sound(level, at, SoundEvents.WARDEN_ROAR, 2.0f, 0.6f);
        Fx.flashNear(level, at, 48, 0xD4182B, 10);
        Fx.shakeNear(level, at, 64, 30);
        Fx.burst(level, Fx.dust(0xD4182B, 2.0f), at.add(0, 1, 0), 80, 0.9f);
        for (ServerPlayer o : level.players()) {
            // Only players within 96 blocks get the reveal screen.
            if (o.distanceTo(p) >= 96) continue;
            Component who = Component.translatable("entity.jjk.sukuna");
            if (release) {
                FingerAftermath.reveal(o, Component.translatable("jjk.vessel.release.kicker"), who,
                        o == p ? Component.translatable("jjk.vessel.release.self") : p.getName(), 0xD4182B);
            } else {
                FingerAftermath.reveal(o, Component.translatable("jjk.finger.berserk"), who,
                        o == p ? Component.translatable("jjk.finger.berserk.self")
                               : Component.translatable("jjk.finger.berserk.other", p.getName()), 0xD4182B);
            }
        }
        JJK.LOGGER.info("[SukunaFingers] {} went berserk", p.getName().getString());
    }

    private static void endBerserk(ServerPlayer p, Berserk b) {
        // The entry is removed first, so the lockdown handlers stop cancelling and the tick
        // handler stops driving this form even if a later step fails.
        BERSERK.remove(p.getUUID());
        ServerLevel level = p.level();

        Entity s = level.getEntity(b.sukuna);
        // The player comes back where the spirit last stood. If the spirit is already gone, the
        // player stays in place.
        Vec3 at = s != null ? s.position() : p.position();
        if (s != null) {
            Fx.spawn(level, ParticleTypes.LARGE_SMOKE, at.add(0, 1.2, 0), 40, 0.6, 0.05);
            s.discard();
        }

        // The camera goes back to the player before the teleport, so the view follows the body to
        // its new spot.
        p.setCamera(p);
        p.teleportTo(level, at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot(), true);
        p.setInvisible(false);
        AttributeInstance scale = p.getAttribute(Attributes.SCALE);
        if (scale != null) scale.removeModifier(BERSERK_ID);

        SorcererData d = SorcererManager.data(p);
        // A release returns here, before the count reset and the hangover effects that follow a
        // berserk.
        if (b.release) {
            // After a release the player keeps every finger; only a short nausea follows
            p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100, 0));
            Fx.sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 2.0f, 0.6f);
            return;
        }
        // After a berserk all fingers are gone
        d.setFingers(0);
        apply(p);
        SorcererManager.sync(p);

        // the hangover of the takeover
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 1));
        p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 160, 0));
        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 200, 1));
        Fx.sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 2.0f, 0.6f);

        FingerAftermath.reveal(p,
                Component.translatable("jjk.finger.withdraws"),
                Component.literal("0 / " + MAX),
                Component.translatable("jjk.finger.withdraws.sub"),
                0x9A2030);
        JJK.LOGGER.info("[SukunaFingers] {} came back (fingers reset to 0)", p.getName().getString());
    }

    // --- the rampage ---------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Guard wraps the body by name so a failure in it is handled in one place.
        Guard.accept("SukunaFingers.onPlayerTick", event, ev -> onPlayerTickBody(ev));
    }

    private static void onPlayerTickBody(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Berserk b = BERSERK.get(p.getUUID());
        if (b == null) return;

        ServerLevel level = p.level();
        Entity e = level.getEntity(b.sukuna);
        // The countdown runs only while the spirit is alive, because of short-circuit evaluation.
        // A missing or dead spirit ends the form at once, without spending a tick.
        if (!(e instanceof CursedSpirit s) || !s.isAlive() || --b.ticks <= 0) {
            endBerserk(p, b);
            return;
        }

        // keep the player's view on Sukuna
        if (p.getCamera() != s) p.setCamera(s);

        // The target is rechecked every 10 spirit ticks, not every tick.
        if (s.tickCount % 10 == 0) {
            // keep a live target within reach; otherwise pick the nearest one
            LivingEntity cur = s.getTarget();
            // A target is replaced when it is dead, is the player, or is farther than 28 blocks
            // away.
            if (cur == null || !cur.isAlive() || cur == p || cur.distanceTo(s) > 28) {
                LivingEntity best = null;
                // Compared squared against distanceToSqr: 28² = 784.
                double bd = 28 * 28;
                // a release only attacks what carries cursed energy
                for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(s.blockPosition()).inflate(28),
                        x -> x != s && x != p && x.isAlive()
                                && !(x instanceof Player pl && (pl.isCreative() || pl.isSpectator()))
                                && (!b.release || SixEyesTechnique.carriesCursedEnergy(x)))) {
                    double d = le.distanceToSqr(s);
                    if (d < bd) { bd = d; best = le; }
                }
                // With nothing in range, the spirit walks back once it is more than 8 blocks (64
                // squared) from where the form began.
                if (best != null) s.setTarget(best);
                else if (s.distanceToSqr(b.home) > 8 * 8) s.getNavigation().moveTo(b.home.x, b.home.y, b.home.z, 1.2);
            }
        }

        // Release: expand the domain once, after two seconds, on a visible target within 16 blocks
        if (b.release) {
            // Tried at most once per release, only after 40 ticks and only at or above the domain
            // threshold. The flag is set before the call, so a failed expansion is not retried.
            if (!b.domainTried && s.tickCount > 40 && b.fingers >= releaseDomainFingers()) {
                LivingEntity in = s.getTarget();
                if (in != null && in.isAlive() && s.distanceTo(in) < 16 && s.hasLineOfSight(in)) {
                    b.domainTried = true;
                    DomainManager.tryExpand(s);
                }
            }
        }

        // an explosion rips the terrain nearby every 30 ticks
        if (s.tickCount % 30 == 0) {
            // A random point within ±5 blocks on each horizontal axis, half a block up from the
            // spirit's feet.
            Vec3 to = s.position().add((s.getRandom().nextDouble() - 0.5) * 10, 0.5, (s.getRandom().nextDouble() - 0.5) * 10);
            Destruction.explode(s, to, 2.6f, false);
        }
    }

    // --- the lockdown --------------------------------------------------------
    // While Sukuna has taken over, the player can't be hurt and can't act.

    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        Guard.accept("SukunaFingers.onHurt", event, ev -> onHurtBody(ev));
    }

    private static void onHurtBody(LivingIncomingDamageEvent event) {
        // While the form lasts, every incoming damage event to the player is cancelled.
        if (event.getEntity() instanceof Player p && isBerserk(p)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // These handlers only cancel while the player has an entry in BERSERK, so they stop as
        // soon as endBerserk removes it.
        if (isBerserk(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUse(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof Player p && isBerserk(p)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickItem event) {
        if (isBerserk(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isBerserk(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isBerserk(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onSwap(LivingSwapItemsEvent.Hands event) {
        if (event.getEntity() instanceof Player p && isBerserk(p)) event.setCanceled(true);
    }

    // --- the body bookkeeping ---------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Transient attribute modifiers are not saved, so the finger bonus is set again on every
        // login.
        apply(p);
        // drop a scale modifier left over from a takeover
        AttributeInstance scale = p.getAttribute(Attributes.SCALE);
        // Drops a takeover scale modifier if one is still on the player after a login.
        if (scale != null && scale.hasModifier(BERSERK_ID)) {
            scale.removeModifier(BERSERK_ID);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) apply(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Berserk b = BERSERK.get(p.getUUID());
        // Ending the form on logout discards the spirit and restores the player, so no map entry
        // outlives the session.
        if (b != null) endBerserk(p, b);
    }

    /**
     * Ticks left of the berserk or release, or -1 when the player is not in one.
     */
    public static int berserkTicks(@Nullable Player p) {
        Berserk b = p == null ? null : BERSERK.get(p.getUUID());
        return b == null ? -1 : b.ticks;
    }
}
