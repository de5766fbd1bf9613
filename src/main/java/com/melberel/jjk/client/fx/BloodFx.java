/*
 * Client-side blood effects driven by two network payloads and a per-tick drizzle. A hit payload
 * is resolved to a living entity. Death hits go to DeathCinematics. Other hits record the hit's
 * game time in HIT and call spurt, which sprays drops from a wound point and schedules drips
 * through Emit.later. On each client tick, drizzle prunes HIT and uses it, together with low
 * health, to decide which nearby entities drip. init must receive the mod bus to register all of
 * this, and logging out clears HIT along with the particle and stain state.
 */
package com.melberel.jjk.client.fx;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.network.BloodDrainPayload;
import com.melberel.jjk.network.BloodPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.util.Guard;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Client blood effects: hit sprays from {@link BloodPayload}, the low-health drizzle and
 * {@link BloodDrainPayload} drains.
 */
public final class BloodFx {
    private BloodFx() {}

    /**
     * Palettes that color picks a shade from uniformly at random; kind 2 uses the purple set,
     * every other kind uses red.
     */
    private static final int[] RED = {0xB8121A, 0xA00E16, 0xC81A20, 0x8E0B12};
    private static final int[] CURSE_PURPLE = {0x8230B0, 0x74289E, 0x8E38BE, 0x68228E};

    /** Entity id → game time of its last hit. */
    private static final Map<Integer, Long> HIT = new HashMap<>();

    /**
     * Drain payloads are queued with ctx.enqueueWork before their particles spawn, while hit
     * payloads are passed to Guard.accept together with handle.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterClientPayloadHandlersEvent e) ->
                e.register(BloodPayload.TYPE, (p, ctx) -> Guard.accept("BloodFx.handle", p, BloodFx::handle)));
        modBus.addListener((RegisterClientPayloadHandlersEvent e) ->
                e.register(BloodDrainPayload.TYPE, (p, ctx) ->
                        ctx.enqueueWork(() -> BloodParticle.drain(
                                new net.minecraft.world.phys.Vec3(p.x(), p.y(), p.z()), p.radius()))));
        // Clearing HIT on logout keeps hit times recorded under one world's entity ids from giving
        // severity to entities in the next world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            HIT.clear();
            BloodParticle.clear();
            BloodStains.clear();
        });
        BloodStains.init(modBus);
        DeathCinematics.init(modBus);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) ->
                Guard.accept("BloodFx.drizzle", e, ev -> drizzle()));
    }

    /**
     * The drizzle: every third tick, with Blood on and Gore not LOW, visible living entities within
     * 32 blocks of the camera that were hit recently or are below half health drip blood. Severity
     * rules the chance.
     */
    private static void drizzle() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // The modulo check runs the drizzle on one game tick in three.
        if (level == null || mc.isPaused() || level.getGameTime() % 3 != 0 || !on()) return;
        if (gore() == ClientConfig.Gore.LOW) return;
        long now = level.getGameTime();
        // The window is how long a hit keeps an entity dripping; with a duration setting of 1 it
        // is 300 ticks.
        float window = 300f * duration();
        // Entries past the window are pruned, and so are entries stamped after now, which happens
        // if game time goes backwards.
        HIT.values().removeIf(t -> now - t > window || now < t);
        TextureAtlasSprite fleck = sprite("blood_drop_1");
        TextureAtlasSprite bead = sprite("blood_drop_0");
        if (fleck == null || bead == null) return;
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le) || !le.isAlive() || le.isInvisible()) continue;
            // 1024 is 32 squared, so this keeps entities within 32 blocks of the camera.
            if (le.distanceToSqr(mc.gameRenderer.mainCamera().position()) > 1024.0) continue;
            Long hit = HIT.get(le.getId());
            // Severity falls linearly from 1 at the hit to 0 at the window's end; a hit 150 ticks
            // ago with a 300-tick window gives 0.5.
            float sev = hit == null ? 0f : 1f - (now - hit) / window;
            // Below half health with blood data keeps bleeding.
            if (le.getHealth() < le.getMaxHealth() * 0.5f
                    && le.getExistingDataOrNull(ModAttachments.BLOOD) != null)
                sev = Math.max(sev, 0.6f - le.getHealth() / le.getMaxHealth());
            // The low-health floor lies above 0.1 and at most 0.6; at 4 of 20 health it is 0.6 -
            // 0.2 = 0.4.
            if (sev <= 0) continue;
            // The drip chance on a drizzle tick is sev * 0.45 * amount(); sev 0.4 at MEDIUM gore
            // with a blood amount of 1 gives 0.18.
            if (Emit.R.nextFloat() > sev * 0.45f * amount()) continue;
            // The camera entity in first person is skipped so that drops do not spawn in front of
            // the player's own view.
            if (le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) continue;
            int kind = Blood.kind(le);
            if (kind == 0 || !FxBudget.allow()) continue;
            // Size scale relative to a 1.8-block-tall body, clamped to 0.6..3, so tiny or huge
            // mobs stay within sane particle sizes.
            float s = Mth.clamp(le.getBbHeight() / 1.8f, 0.6f, 3.0f);
            double a = Emit.R.nextDouble() * Math.PI * 2;
            double rr = le.getBbWidth() * 0.4;
            // The drop starts on a ring at 40% of the body's width, at a random height between 30%
            // and 85% of the body.
            Vec3 at = le.position().add(Math.cos(a) * rr, le.getBbHeight() * Emit.rf(0.3f, 0.85f), Math.sin(a) * rr);
            // The drop inherits half the body's velocity plus a slight downward push, so it trails
            // a moving body.
            add(new BloodParticle(level, at,
                    le.getDeltaMovement().scale(0.5).add(0, -0.02, 0), color(kind),
                    Emit.rf(0.028f, 0.045f) * Mth.sqrt(s),
                    Emit.R.nextInt(4) == 0 ? bead : fleck));
        }
    }

    /** Drop count and direction of the last spurt. */
    public static int lastDrops;
    /**
     * spurt sets both fields before its sprite check, so they also change on calls where no drops
     * spawn.
     */
    @org.jspecify.annotations.Nullable public static Vec3 lastDir;

    /** Gore level multiplier times the blood amount setting. */
    public static float amount() {
        // For example, HIGH gore with a blood amount setting of 2 yields 1.5 * 2 = 3.
        return switch (gore()) {
            case LOW -> 0.5f;
            case MEDIUM -> 1.0f;
            case HIGH -> 1.5f;
        } * ClientConfig.get(ClientConfig.BLOOD_AMOUNT).floatValue();
    }

    public static float duration() {
        return ClientConfig.get(ClientConfig.BLOOD_DURATION).floatValue();
    }

    public static ClientConfig.Gore gore() {
        return ClientConfig.get(ClientConfig.GORE);
    }

    /** Whether blood effects are enabled. */
    public static boolean on() {
        return ClientConfig.get(ClientConfig.BLOOD);
    }

    /** A random shade: purple for kind 2, red otherwise. */
    public static int color(int kind) {
        if (kind == 2) return CURSE_PURPLE[Emit.R.nextInt(CURSE_PURPLE.length)];
        return RED[Emit.R.nextInt(RED.length)];
    }

    /**
     * Returns null when the atlas lookup throws; every caller skips spawning on null.
     */
    static @Nullable TextureAtlasSprite sprite(String name) {
        try {
            return Minecraft.getInstance().getAtlasManager()
                    .getAtlasOrThrow(AtlasIds.PARTICLES)
                    .getSprite(JJK.id(name));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The splat sprite with the given index. */
    static @Nullable TextureAtlasSprite splatSprite(int i) {
        return sprite("blood_splat_" + i);
    }

    static void handle(BloodPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity e = level.getEntity(p.entityId());
        if (!(e instanceof LivingEntity le)) return;
        if (le.isInvisible()) return;

        Vec3 dir = null;
        if (p.dir()) {
            // The yaw byte maps 0..255 onto a full turn, and the pitch byte maps onto -π/2..π/2;
            // yaw 64 with pitch 127.5 gives about (0, 0, 1).
            double a = p.yaw() / 256.0 * Math.PI * 2;
            double pi = (p.pitch() / 255.0 - 0.5) * Math.PI;
            dir = new Vec3(Math.cos(pi) * Math.cos(a), Math.sin(pi), Math.cos(pi) * Math.sin(a));
        }
        // Death hits skip the on(), kind and camera-distance checks and fall back to a +z
        // direction when none was sent.
        if (p.death() > 0) {
            if (ClientConfig.get(ClientConfig.DEATH_CINEMATICS))
                DeathCinematics.start(le, p.death(), dir != null ? dir : new Vec3(0, 0, 1));
            return;
        }
        if (!on()) return;
        int kind = Blood.kind(le);
        if (kind == 0) return;
        // Only spray for targets near the camera.
        if (!Emit.near(le.position())) return;
        // Remember the hit for the drizzle.
        HIT.put(le.getId(), level.getGameTime());
        // Damage is halved here, and the height byte becomes a 0..1 fraction of the body's height.
        spurt(le, kind, p.dmg() / 2f, dir, p.height() / 255f);
    }

    /**
     * Sprays drops from the wound at height fraction {@code h}, along {@code dir} when given (else
     * upward), scaled by damage and body size, then schedules drips that follow the body.
     */
    public static void spurt(LivingEntity le, int kind, float dmg, @Nullable Vec3 dir, float h) {
        float s = Mth.clamp(le.getBbHeight() / 1.8f, 0.6f, 3.0f);
        // Clamping h keeps the wound inside the body's height even when the height byte is 0 or
        // 255.
        Vec3 c = new Vec3(le.getX(), le.getY() + le.getBbHeight() * Mth.clamp(h, 0.05f, 0.97f), le.getZ());
        // Wound point: pushed toward the body's edge along the horizontal hit direction.
        Vec3 flat = dir == null ? Vec3.ZERO : new Vec3(dir.x, 0, dir.z);
        // Normalizing only a non-negligible flat vector avoids dividing by zero; a null or
        // near-vertical dir leaves the wound at the body's axis.
        if (flat.lengthSqr() > 1e-4) flat = flat.normalize();
        Vec3 wound = c.add(flat.scale(le.getBbWidth() * 0.45));
        // Damage 4 gives a base of 6 + 6 * 2 = 18, which players scale by 1.35 to 24.3 before
        // Emit.n and the cap of 96.
        float base = 6f + 6f * Mth.sqrt(dmg);
        int count = Math.min(96, Emit.n(base * (le instanceof Player ? 1.35f : 1f) * amount()));
        lastDrops = count;
        lastDir = dir;
        TextureAtlasSprite bead = sprite("blood_drop_0");
        TextureAtlasSprite fleck = sprite("blood_drop_1");
        TextureAtlasSprite streak = sprite("blood_streak");
        if (bead == null || fleck == null) return;
        // Damage 4 gives 0.9 + 0.16 = 1.06, scaled by the square root of the size scale.
        float speed = Mth.clamp(0.9f + dmg * 0.04f, 0.9f, 1.7f) * Mth.sqrt(s);
        // The budget is checked for each drop, so a spurt can stop partway through its count.
        for (int i = 0; i < count; i++) { if (!FxBudget.allow()) break;
            Vec3 v;
            if (dir == null) {
                v = new Vec3(Emit.R.nextGaussian() * 0.09, Emit.rf(0.1f, 0.28f), Emit.R.nextGaussian() * 0.09);
            } else {
                v = dir.scale(Emit.rf(0.16f, 0.42f)).add(Emit.randomDir().scale(Emit.rf(0.015f, 0.08f)))
                        .add(0, Emit.rf(0.06f, 0.2f), 0);
            }
            // The big-drop chance is 0.1 + 0.02 * dmg and reaches its 0.45 cap at dmg 17.5.
            boolean big = Emit.R.nextFloat() < Math.min(0.45f, 0.1f + dmg * 0.02f);
            float size = (big ? Emit.rf(0.06f, 0.095f) : Emit.rf(0.035f, 0.055f)) * Mth.sqrt(s);
            Vec3 at = wound.add(Emit.R.nextGaussian() * 0.06 * s, Emit.R.nextGaussian() * 0.08 * s, Emit.R.nextGaussian() * 0.06 * s);
            BloodParticle drop = new BloodParticle(Minecraft.getInstance().level, at,
                    v.scale(speed), color(kind), size, big ? bead : fleck);
            drop.streak = streak;
            add(drop);
        }
        // Damage 4 at an amount of 1 gives (1 + 2) * 1 = 3 drips; at most 14 are scheduled.
        int drips = Math.min(14, (int) ((1 + dmg / 2f) * amount()));
        int id = le.getId();
        // The wound is stored as an offset from the body's position, so delayed drips track the
        // body if it moves.
        Vec3 off = wound.subtract(le.position());
        // Drips are spread out over time and follow the body while it lives.
        for (int j = 0; j < drips; j++) {
            // Each drip waits 3 to 16 + 6j, which spreads later drips over wider spans.
            Emit.later(3 + Emit.R.nextInt(14 + j * 6), () -> {
                ClientLevel lv = Minecraft.getInstance().level;
                if (lv == null) return;
                // The body is looked up again by id because it may have died or left the level
                // during the delay; on() is rechecked too.
                if (!(lv.getEntity(id) instanceof LivingEntity body) || !body.isAlive() || !on()) return;
                if (!FxBudget.allow()) return;
                Vec3 at = body.position().add(off).add(Emit.R.nextGaussian() * 0.05, -Emit.R.nextFloat() * 0.25, Emit.R.nextGaussian() * 0.05);
                BloodParticle p = new BloodParticle(lv, at, new Vec3(Emit.R.nextGaussian() * 0.01, -0.02, Emit.R.nextGaussian() * 0.01),
                        color(kind), Emit.rf(0.03f, 0.045f) * Mth.sqrt(s), fleck);
                add(p);
            });
        }
    }

    private static void add(BloodParticle p) {
        Minecraft.getInstance().particleEngine.add(p);
    }
}
