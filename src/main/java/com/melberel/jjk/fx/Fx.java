/*
 * Packs effect requests on the server into network payloads. World effects become one FxPayload,
 * which holds a kind id, options from the builder, two vectors, a float, an int and a trailing
 * float. Each is delivered through send to players within 128 blocks of an anchor point. Screen
 * effects go through screen0 to a single player. Many helpers reuse the generic slots for their
 * own data, such as an entity id in the int slot or flags in a vector, so the reader of each kind
 * must unpack the slots in the same layout. impact and explosion chain into Sfx, punchNear and
 * flattenGrass by power thresholds. sound builds one packet per listener and delays distant ones
 * through Scheduler. The class holds no mutable state of its own.
 */
package com.melberel.jjk.fx;

import com.melberel.jjk.compat.GenericEntities;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.network.ScreenFxPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SpellParticleOption;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side entry point for particles, screen effects and sounds.
 *
 * <ul>
 *   <li><b>Particles.</b> Called on the server and sent as one small
 *       {@link FxPayload} to players near the spot; the client spawns them.</li>
 *   <li><b>The screen.</b> Flash, shake, tint, kick, hit-stop and the like.
 *       These go to a single player as a {@link ScreenFxPayload}.</li>
 * </ul>
 *
 * {@link #P_CHUNKS} flying block chunks.
 * {@link #P_TUFF} mist around an entity.
 * {@link #P_HAND_FLAMES} flames on the hands.
 * {@link #P_LIGHT} a short-lived light.
 * {@link #P_ATTACH} a glow attached to an entity.
 * {@link #P_SWING} the blur of a punch swing.
 * {@link #P_PUNCH} the spark where a punch landed.
 */
public final class Fx {
    private Fx() {}

    /**
     * Radius in blocks handed to sendToPlayersNear. It is measured from the anchor each helper
     * passes to send, usually the first point. For line or beam, a player near the far end but
     * more than 128 blocks from the start gets nothing.
     */
    private static final double RANGE = 128.0;
    /**
     * Shared default direction: it is the fallback when a given vector is near zero, and the fixed
     * axis for explosion, glyphs and dustWave.
     */
    public static final Vec3 UP = new Vec3(0, 1, 0);
    public static final int FIRE_HOT = 0xFFFBEA;
    public static final int FIRE_GOLD = 0xFFD04A;
    public static final int FIRE = 0xFF7A14;

    /**
     * Every preset and most payload helpers below start their options here.
     */
    public static FxOptions.Builder particle(FxKind kind){
        return FxOptions.builder(kind);
    }


    /**
     * power is clamped to 0.1..4. Size grows linearly and life with the square root. Power 1 gives
     * size 0.12 and life 17; power 4 gives 0.48 and 24; power 0 clamps to 0.1, giving 0.012 and
     * life 12.
     */
    public static FxOptions dust(int rgb, float power){
        float p = Math.max(0.1f,Math.min(4f,power));
        FxOptions.Builder b = particle(FxKind.MOTE)
                                .color(rgb)
                                .size(0.12f*p)
                                .life((int)(10+7*Math.sqrt(p)))
                                .drag(0.9f)
                                .flags(2048);
        // lum below 0.2 switches on dark(). For example, 0x202020 scores about 0.125 and pure blue
        // 0x0000FF scores 0.072, so both qualify, while pure red at 0.2126 does not.
        if (lum(rgb)<0.2f) b.dark();
        return b.build();
    }

    /**
     * Same clamp as dust, but the color runs from outerRGB to coreRGB, and life is 12 + 8·√p: p =
     * 1 gives 20, p = 4 gives 28. No dark check is made here.
     */
    public static FxOptions fade(int outerRGB, int coreRGB, float power){
        float p = Math.max(0.1f,Math.min(4f,power));
        return particle(FxKind.MOTE).color(outerRGB).to(coreRGB)
                     .size(0.12f*p).life((int)(12+8*Math.sqrt(p)))
                     .drag(0.9f).flags(2048).build();
    }

    /**
     * Like dust, with a 0.14 size factor and a different flags value, and without the luminance
     * check.
     */
    public static FxOptions glowDust(int rgb, float power){
        float p = Math.max(0.1f,Math.min(4f,power));
        return particle(FxKind.MOTE).color(rgb)
                     .size(0.14f*p).life((int)(10+7*Math.sqrt(p)))
                     .drag(0.9f).flags(10240).build();
    }

    /**
     * The size argument is clamped to 0.1..4 like power elsewhere. Colors and life 18 are fixed,
     * and the gravity is positive, unlike cursedFire and ember.
     */
    public static FxOptions blood(float size){
        float p = Math.max(0.1f,Math.min(4f,size));
        return particle(FxKind.MOTE).color(0x8A0C0C).to(0x4A0505)
                     .size(0.10f*p).life(18).gravity(0.5f).drag(0.96f)
                     .dark().lit().flags(2048).build();
    }

    /**
     * size is not clamped here. The second size is 15% of the first, and life is taken as given.
     */
    public static FxOptions cursedFire(float size, int life){
        return particle(FxKind.WISP).color(0xFFD04A).to(0xFF7A14)
                     .size(size,size*0.15f).life(life).gravity(-0.03f)
                     .hot().inked().build();
    }

    /**
     * Start and end color are the same rgb, so any fade comes only from the size going from 0.05
     * to 0.
     */
    public static FxOptions ember(int rgb){
        return particle(FxKind.MOTE).color(rgb).to(rgb).size(0.05f,0)
                     .life(26).gravity(-0.05f).drag(0.96f)
                     .glowing().flicker().hot().build();
    }

    /**
     * Returns a vanilla option, so it can be used with spawn as well as with the payload shapes.
     */
    public static SpellParticleOption swirl(int rgb){
        return SpellParticleOption.create(ParticleTypes.EFFECT,rgb,1.0f);
    }

    public static BlockParticleOption block(BlockState state){
        return new BlockParticleOption(ParticleTypes.BLOCK,state);
    }

    /**
     * Relative luminance from the Rec. 709 weights applied to 0..1 channels. Bits above the low 24
     * are masked away, so any alpha is ignored; 0xFF0000 gives 0.2126.
     */
    private static float lum(int rgb) {
        float r=((rgb>>16)&0xFF)/255f,g=((rgb>>8)&0xFF)/255f,b=(rgb&0xFF)/255f;
        return 0.2126f*r+0.7152f*g+0.0722f*b;
    }

    /**
     * A null excluded player means nobody near the point is skipped, the caller included.
     */
    private static void send(ServerLevel level, Vec3 near, FxPayload payload) {
        PacketDistributor.sendToPlayersNear(level, null, near.x, near.y, near.z, RANGE, payload);
    }
    
    /**
     * Entity-based helpers only have a Level. Here a client-side level sends nothing, with no
     * error.
     */
    private static void send(Level lvl, Vec3 near, FxPayload payload) {
        if (lvl instanceof ServerLevel sl) send(sl, near, payload);
    }


    /**
     * These ids go in the same kind slot as FxPayload's own constants, so the payload reader tells
     * them apart by value alone.
     */
    public static final int P_CHUNKS = 100, P_TUFF = 101, P_HAND_FLAMES = 102, P_LIGHT = 103, P_ATTACH = 104, P_SWING = 105, P_PUNCH = 106;

    /**
     * Anchor codes for attachGlow, which sends the chosen one as the x of its second vector.
     */
    public static final int AT_FEET = 0, AT_EYES = 1, AT_RIGHT_HAND = 2, AT_LEFT_HAND = 3, AT_CENTER = 4;

    /**
     * perBlock rides in the int slot and spread in the trailing float; the radius slot stays 0.
     */
    public static void line(ServerLevel lvl, ParticleOptions type, Vec3 from, Vec3 to, int perBlock, float spread) {
        send(lvl, from, new FxPayload(FxPayload.LINE, type, from, to, 0f, perBlock, spread));
    }

    /**
     * up is the ring's axis in the second vector; radius is narrowed to float, and tangent goes in
     * the trailing float.
     */
    public static void ring(ServerLevel lvl, ParticleOptions type, Vec3 center, Vec3 up, double radius, int count, float tangent) {
        send(lvl, center, new FxPayload(FxPayload.RING, type, center, up, (float) radius, count, tangent));
    }

    public static void sphere(ServerLevel lvl, ParticleOptions type, Vec3 center, double radius, int count, float velocity) {
        send(lvl, center, new FxPayload(FxPayload.SPHERE, type, center, Vec3.ZERO, (float) radius, count, velocity));
    }

    public static void burst(ServerLevel lvl, ParticleOptions type, Vec3 center, int count, float velocity) {
        send(lvl, center, new FxPayload(FxPayload.BURST, type, center, Vec3.ZERO, 0f, count, velocity));
    }

    public static void spiral(ServerLevel lvl, ParticleOptions type, Vec3 from, Vec3 to, double radius, int count) {
        send(lvl, from, new FxPayload(FxPayload.SPIRAL, type, from, to, (float) radius, count, 0f));
    }

    /**
     * jitter rides in the radius slot; the count is 0 because the reader gets only the two
     * endpoints.
     */
    public static void bolt(ServerLevel lvl, ParticleOptions type, Vec3 a, Vec3 b, float jitter) {
        send(lvl, a, new FxPayload(FxPayload.BOLT, type, a, b, jitter, 0, 0f));
    }

    /**
     * shells rides in the count slot; the second vector is unused.
     */
    public static void dome(ServerLevel lvl, ParticleOptions type, Vec3 center, double radius, int shells) {
        send(lvl, center, new FxPayload(FxPayload.DOME, type, center, Vec3.ZERO, (float) radius, shells, 0f));
    }

    /**
     * The height is packed as the y of the second vector, and perRing goes in the count slot;
     * helix uses the same layout.
     */
    public static void pillar(ServerLevel lvl, ParticleOptions type, Vec3 base, double radius, double height, int perRing) {
        send(lvl, base, new FxPayload(FxPayload.PILLAR, type, base, new Vec3(0, height, 0), (float) radius, perRing, 0f));
    }

    /**
     * The cone angle in degrees rides in the radius slot, and dir in the second vector.
     */
    public static void cone(ServerLevel lvl, ParticleOptions type, Vec3 origin, Vec3 dir, float angleDeg, int count, float spread) {
        send(lvl, origin, new FxPayload(FxPayload.CONE, type, origin, dir, angleDeg, count, spread));
    }

    public static void vortex(ServerLevel lvl, ParticleOptions type, Vec3 center, double radius, int perPole) {
        send(lvl, center, new FxPayload(FxPayload.VORTEX, type, center, Vec3.ZERO, (float) radius, perPole, 0f));
    }

    public static void cracks(ServerLevel lvl, ParticleOptions type, Vec3 pos, double radius, int lines) {
        send(lvl, pos, new FxPayload(FxPayload.CRACKS, type, pos, Vec3.ZERO, (float) radius, lines, 0f));
    }

    public static void helix(ServerLevel lvl, ParticleOptions type, Vec3 base, double radius, double height, int perTurn) {
        send(lvl, base, new FxPayload(FxPayload.HELIX, type, base, new Vec3(0, height, 0), (float) radius, perTurn, 0f));
    }

    public static void disc(ServerLevel lvl, ParticleOptions type, Vec3 center, double radius, int count, float velocity) {
        send(lvl, center, new FxPayload(FxPayload.DISC, type, center, Vec3.ZERO, (float) radius, count, velocity));
    }

    /**
     * Calls vanilla sendParticles directly instead of building an FxPayload, so vanilla's own
     * range applies rather than RANGE. spread is used on all three axes.
     */
    public static void spawn(ServerLevel lvl, ParticleOptions type, Vec3 pos, int count, double spread, double speed) {
        lvl.sendParticles(type, pos.x, pos.y, pos.z, count, spread, spread, spread, speed);
    }

    /**
     * The velocity travels as the second vector with a count of 1; glow and flare build on this.
     */
    public static void one(ServerLevel lvl, ParticleOptions type, Vec3 pos, Vec3 velocity) {
        send(lvl, pos, new FxPayload(FxPayload.SINGLE, type, pos, velocity, 0f, 1, 0f));
    }
    // === Glow vocabulary ==========================================================

    private static FxOptions tint(int color, int endColor, float size, int life) {
        // life is floored at 1, so a zero or negative life still yields a valid option. The name
        // overlaps the public screen tint, and Java tells them apart by parameters.
        return particle(FxKind.GLOW).color(color).to(endColor).size(size).life(Math.max(1, life)).build();
    }

    public static void glow(ServerLevel lvl, Vec3 pos, int color, float size, int life) {
        // Size goes from size to 1.3× size. life is passed unclamped, unlike the helpers that go
        // through tint.
        one(lvl, particle(FxKind.GLOW).color(color).size(size, size*1.3f).life(life)
                        .easeOut().flash().build(), pos, Vec3.ZERO);
    }

    public static void flash(ServerLevel lvl, Vec3 pos, int color, float size, int life) {
        // A world-space flash, unlike flash(ServerPlayer,…). size and life go both into the
        // options and into the radius and count slots.
        send(lvl, pos, new FxPayload(FxPayload.FLASH, tint(color, color, size, life), pos, Vec3.ZERO, size, life, 0f));
    }

    public static void flare(ServerLevel lvl, Vec3 pos, int color, float baseSize, int life) {
        // Size runs from 60% of baseSize up to baseSize, with a spin of 0.05.
        one(lvl, particle(FxKind.FLARE).color(color).size(baseSize*0.6f, baseSize).life(life)
                        .easeOut().flash().spin(0.05f).build(), pos, Vec3.ZERO);
    }


    public static void shockwave(ServerLevel lvl, Vec3 pos, Vec3 up, int color, double radius, int shells) {
        // Besides the visual, nearby entities are told about the shockwave.
        send(lvl, pos, new FxPayload(FxPayload.SHOCKWAVE, tint(color, color, (float) radius, shells), pos, up, (float) radius, shells, 0f));
        // Runs even if no player is within RANGE to receive the visual.
        GenericEntities.onShockwave(lvl, pos, radius);
    }

    public static void sparks(ServerLevel lvl, Vec3 pos, Vec3 dir, int color, int count, float speed, float cone) {
        // The cone goes in the radius slot, count in the int slot and speed in the trailing float;
        // option size and life are fixed at 0.12 and 12.
        send(lvl, pos, new FxPayload(FxPayload.SPARKS, tint(color, color, 0.12f, 12), pos, dir, cone, count, speed));
    }

    public static void streaks(ServerLevel lvl, Vec3 center, Vec3 forward, int color, int count) {
        // Only the count varies the payload; size 0.20, life 10 and the zero radius are fixed.
        send(lvl, center, new FxPayload(FxPayload.STREAKS, tint(color, color, 0.20f, 10), center, forward, 0f, count, 0f));
    }

    public static void smoke(ServerLevel lvl, Vec3 pos, int color, int count, double spread) {
        // spread becomes the radius slot; every puff uses fixed size 0.60 and life 40.
        send(lvl, pos, new FxPayload(FxPayload.SMOKE, tint(color, color, 0.60f, 40), pos, Vec3.ZERO, (float) spread, count, 0f));
    }

    public static void embers(ServerLevel lvl, Vec3 pos, int color, int count, double spread) {
        // Same layout as smoke, with size 0.05 and life 30.
        send(lvl, pos, new FxPayload(FxPayload.EMBERS, tint(color, color, 0.05f, 30), pos, Vec3.ZERO, (float) spread, count, 0f));
    }

    /** Slash. {@code forward} is the direction of the slash, scaled by {@code size}. */
    public static void slash(ServerLevel lvl, Vec3 center, Vec3 forward, float rollDeg, int color, float size, int life) {
        // forward is normalized, then scaled to length size, so only its direction matters. life
        // goes in the count slot and rollDeg in the trailing float.
        send(lvl, center, new FxPayload(FxPayload.SLASH, tint(color, color, size, life),
                 center, forward.normalize().scale(size), size, life, rollDeg));
    }

    /** Motes gathering into the center. */
    public static void gather(ServerLevel lvl, Vec3 center, int color, double radius, int count, int ticks) {
        // ticks is sent only as the option life; radius and count fill their usual slots.
        send(lvl, center, new FxPayload(FxPayload.GATHER, tint(color, color, 0.08f, ticks),
                 center, Vec3.ZERO, (float) radius, count, 0f));
    }

    /**
     * A cloud tied to an entity for {@code ticks}. The entity id travels in the
     * count slot of the payload.
     */
    public static void aura(Entity who, int color, int ticks, float radius) {
        // The position is read once at send time. The entity id fills the count slot and ticks
        // becomes the trailing float.
        send(who.level(), who.position(), new FxPayload(FxPayload.AURA, tint(color, color, 0.30f, 20),
                 who.position(), Vec3.ZERO, radius, who.getId(), ticks));
    }

    /** Beam from one point to another. */
    public static void beam(ServerLevel lvl, Vec3 from, Vec3 to, int color, float width, int life) {
        // width goes both into the options size and into the radius slot.
        send(lvl, from, new FxPayload(FxPayload.BEAM, tint(color, color, width, life), from, to, width, life, 0f));
    }

    public static void lightning(ServerLevel lvl, Vec3 from, Vec3 to, int color, float jitter, boolean branch) {
        // branch is sent as 1 or 0 in the count slot; the option size 0.25 and life 8 are fixed.
        send(lvl, from, new FxPayload(FxPayload.LIGHTNING, tint(color, color, 0.25f, 8),
                 from, to, jitter, branch ? 1 : 0, 0f));
    }

    /** A scatter of glyphs around the center. */
    public static void glyphs(ServerLevel lvl, Vec3 center, int color, double radius, int count, int life) {
        // The axis is always UP, so the scatter lies about a vertical axis whatever the caller's
        // facing.
        send(lvl, center, new FxPayload(FxPayload.GLYPHS, tint(color, color, 0.30f, life),
                 center, UP, (float) radius, count, 0f));
    }

    /** Debris thrown along {@code dir}. */
    public static void debris(ServerLevel lvl, Vec3 pos, Vec3 dir, int color, int count, float speed) {
        // speed rides in the radius slot and count in the int slot; dir is not normalized here.
        send(lvl, pos, new FxPayload(FxPayload.DEBRIS, tint(color, color, 0.10f, 40),
                 pos, dir, speed, count, 0f));
    }

    /** A low puff of dust rolling outward along the ground. */
    public static void dustWave(ServerLevel lvl, Vec3 center, double radius, int puffs) {
        // The color is fixed at 0, so callers cannot tint the dust.
        send(lvl, center, new FxPayload(FxPayload.DUST_WAVE, tint(0, 0, 1f, 30),
                 center, UP, (float) radius, puffs, 0f));
    }

    /**
     * Without a direction, Vec3.ZERO is sent.
     */
    public static void impact(ServerLevel lvl, Vec3 at, int color, float power) { impact(lvl, at, Vec3.ZERO, color, power); }

    /**
     * Example, power 2.0. The payload is sent; the sound is IMPACT_MEDIUM at volume min(3,
     * 0.7+1.0) = 1.7. punchNear runs with range 18 and power 0.5, and flattenGrass with radius
     * 3.1. At power 1.0 only the payload and IMPACT_SMALL at volume 1.2 happen.
     */
    public static void impact(ServerLevel lvl, Vec3 at, Vec3 dir, int color, float power) {
        send(lvl, at, new FxPayload(FxPayload.IMPACT, tint(color, 0xFFFFFF, power, 20),
                 at, dir, power, 0, 0f));
        Sfx.play(lvl, at, power >= 2.5f ? Sfx.IMPACT_HUGE : (power >= 1.2f ? Sfx.IMPACT_MEDIUM : Sfx.IMPACT_SMALL),
                 Math.min(3f, 0.7f + power * 0.5f));
        if (power >= 1.5f) punchNear(lvl, at, 6 + power*6, Math.min(1f, power/4f));
        if (power >= 2f) flattenGrass(lvl, at, 1.5 + power*0.8);
    }

    public static void flattenGrass(ServerLevel lvl, Vec3 at, double radius) {
        // Checked before any block is read, so a denied level costs nothing and keeps all plants.
        if (!Aim.canGrief(lvl)) return;
        BlockPos c = BlockPos.containing(at);
        // The box is ±r blocks sideways and −2..+1 vertically around the containing block. Radius
        // 3.1 gives r = 4, a 9×4×9 box of 324 positions. Corners outside the true radius are
        // dropped by the next check.
        int r = (int) Math.ceil(radius);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -2, -r), c.offset(r, 1, r))) {
            // The distance is measured from each block's center to the exact point, squared on
            // both sides to avoid a square root.
            if (p.distToCenterSqr(at) > radius*radius) continue;
            BlockState st = lvl.getBlockState(p);
            if ((st.is(Blocks.SHORT_GRASS) || st.is(Blocks.TALL_GRASS)
                    || st.is(Blocks.FERN) || st.is(Blocks.LARGE_FERN)
                    || st.is(Blocks.DEAD_BUSH)) && lvl.getRandom().nextFloat() < 0.8f)
                lvl.destroyBlock(p.immutable(), false);
        }
    }

    /**
     * Example, power 6. EXPLOSION_HUGE plays at volume min(4, 0.8+1.5) = 2.3; punchNear runs with
     * range 32 and power 0.6, and flattenGrass with radius 6.2. At power 2 the sound is EXPLOSION,
     * punchNear gets range 16 and power 0.2, and grass is left alone.
     */
    public static void explosion(ServerLevel lvl, Vec3 at, int color, float power) {
        send(lvl, at, new FxPayload(FxPayload.EXPLOSION, tint(color, 0xFFE0B0, power, 30),
                 at, UP, power, 0, 0f));
        Sfx.play(lvl, at, power >= 6f ? Sfx.EXPLOSION_HUGE : Sfx.EXPLOSION, Math.min(4f, 0.8f + power*0.25f));
        if (power >= 2f) punchNear(lvl, at, 8 + power*4, Math.min(1f, power/10f));
        if (power >= 3f) flattenGrass(lvl, at, 2 + power*0.7);
    }
    /** Visual only. Sound, screen kick and grass flattening are left out. */
    public static void explosionVisual(ServerLevel lvl, Vec3 at, int color, float power){
        // The payload matches explosion exactly, so clients draw the same burst.
        send(lvl,at,new FxPayload(FxPayload.EXPLOSION,tint(color,0xFFE0B0,power,30),at,UP,power, 0, 0f));
    }


    // === Casting ==================================================================

    public static void chargeUp(LivingEntity who, Vec3 hands, int color, float charge, boolean ready) {
        // Returns on a client-side level. charge and the state bits go as the x and y of the
        // second vector, and the caster id in the count slot.
        if (!(who.level() instanceof ServerLevel lvl)) return;
        // Bit 1: minimum charge reached, bit 2: fully charged.
        int state = (ready ? 1 : 0) | (charge >= 1f ? 2 : 0);
        send(lvl, hands, new FxPayload(FxPayload.CHARGE,
                 tint(color, 0xFFFFFF, 0.10f, 20), hands, new Vec3(charge, state, 0), 0f, who.getId(), 0f));
    }

    public static void chargeCancel(LivingEntity who) {
        if (!(who.level() instanceof ServerLevel lvl)) return;
        // Anchored at the feet rather than the hands; the value 8 is clear of bits 1 and 2, so it
        // cannot be read as a charge state.
        Vec3 at = who.position();
        // A state of 8 marks the charge as cancelled.
        send(lvl, at, new FxPayload(FxPayload.CHARGE,
                 tint(0xFFFFFF, 0xFFFFFF, 0.10f, 20), at, new Vec3(0, 8, 0), 0f, who.getId(), 0f));
    }

    public static void release(LivingEntity who, Vec3 hand, Vec3 forward, int color, float strength) {
        if (!(who.level() instanceof ServerLevel lvl)) return;
        send(lvl, hand, new FxPayload(FxPayload.RELEASE,
                 tint(color, 0xFFFFFF, strength, 12), hand, forward, strength, who.getId(), 0f));
        // Strength 0.9 or more picks RELEASE, less picks CAST. Volume rises from 0.6 by 0.4 per
        // unit.
        Sfx.play(lvl, hand, strength >= 0.9f ? Sfx.RELEASE : Sfx.CAST, 0.6f + strength*0.4f);
        // Only players get the kick. Strength 1.5 gives 23; anything from 2 up is capped at 2,
        // giving 28.
        if (who instanceof ServerPlayer p && strength>=1.5f) kick(p, (int)(8+10*Math.min(2f, strength)));
    }


    public static void hit(ServerLevel lvl, Vec3 at, Vec3 facing, int color, float strength) {
        send(lvl, at, new FxPayload(FxPayload.HIT,
                 tint(color, 0xFFFFFF, strength, 8), at, facing, strength, 0, 0f));
        // Volume 0.6 + min(0.6, 0.2·strength): strength 2 gives 1.0. Pitch is picked at random in
        // 0.9..1.1 for each hit.
        Sfx.play(lvl, at, Sfx.HIT, 0.6f + Math.min(0.6f, strength*0.2f),
                 0.9f + lvl.getRandom().nextFloat()*0.2f);
    }

    /** The Black Flash burst at {@code at}, sized by {@code power}. */
    public static void blackFlash(ServerLevel lvl, Vec3 at, Vec3 facing, float power) {
        // A count of 0 means no target entity.
        send(lvl, at, new FxPayload(FxPayload.BLACK_FLASH,
                 tint(0xE0102A, 0x000000, power, 20), at, facing, power, 0, 0f));
    }

    /** Targeted form of {@link #blackFlash(ServerLevel, Vec3, Vec3, float)}:
     *  the hit entity's id plus one travels in the count slot. */
    public static void blackFlash(ServerLevel lvl, Vec3 at, Vec3 facing, float power, Entity hit) {
        // Adding one keeps the count apart from the untargeted form's 0, even for entity id 0.
        send(lvl, at, new FxPayload(FxPayload.BLACK_FLASH,
                 tint(0xE0102A, 0x000000, power, 20), at, facing, power, hit.getId() + 1, 0f));
    }



    public static void attachGlow(Entity who, int anchor, Vec3 offset, int color, float size, int life) {
        // offset fills the position slot while the send is anchored at the entity. anchor and life
        // travel as x and y of the second vector, so the option life of 20 is not the glow's life.
        send(who.level(), who.position(), new FxPayload(P_ATTACH,
                 tint(color, color, size, 20), offset, new Vec3(anchor, life, 0), size, who.getId(), 0f));
    }

    private static void chunks0(ServerLevel lvl, Vec3 at, Vec3 velocity, BlockState state, int count, float size, int life, boolean hot) {
        // A negative life marks hot chunks.
        send(lvl, at, new FxPayload(P_CHUNKS,
                 new BlockParticleOption(ParticleTypes.BLOCK, state),
                 at, velocity, size, Math.max(0, count), hot ? -Math.max(10, life) : Math.max(10, life)));
    }

    public static void chunks(ServerLevel lvl, Vec3 at, BlockState state, int count, float speed, int life) {
        // Chunks fly straight up at speed, at size 0.12, never hot.
        chunks0(lvl, at, UP.scale(speed), state, count, 0.12f, life, false);
    }


    /** Just chunks, nothing else. No sound and no screen shake. */
    public static void chunkBurst(ServerLevel lvl, Vec3 at, Vec3 dir, int count, float speed){
        // Vectors under 1e-6 squared length fall back to UP, so normalize never sees a zero
        // vector.
        Vec3 d = dir.lengthSqr()<1e-6 ? UP : dir.normalize();
        // Air is sent as the state. Size grows with speed up to 1: speed 0.5 gives 0.13, and speed
        // 2 gives 0.16.
        chunks0(lvl,at,d.scale(speed),Blocks.AIR.defaultBlockState(),
                count,0.10f+0.06f*Math.min(1f,speed),60,false);
    }

    public static void fakeBlocks(ServerLevel lvl, Vec3 at, BlockState state, int count, float size, float speed, int life, boolean hot) {
        // Straight-up form; velocity is UP scaled by speed.
        chunks0(lvl, at, UP.scale(speed), state, count, size, life, hot);
    }

    public static void fakeBlocks(ServerLevel lvl, Vec3 at, Vec3 velocity, BlockState state, int count, float size, float speed, int life, boolean hot) {
        // Only the direction of velocity is kept, and speed sets the magnitude; near-zero vectors
        // fall back to UP.
        Vec3 dir = velocity.lengthSqr()<1e-6 ? UP : velocity.normalize();
        chunks0(lvl, at, dir.scale(speed), state, count, size, life, hot);
    }
    public static void light(ServerLevel lvl, Vec3 at, int color, float radius, int ticks) {
        // ticks is floored at 2 in the count slot, while the option life uses the unfloored value,
        // floored at 1 by tint.
        send(lvl, at, new FxPayload(P_LIGHT, tint(color, color, radius, ticks),
                at, Vec3.ZERO, radius, Math.max(2, ticks), 0f));
    }

    public static void handFlames(LivingEntity who, int color, int ticks, float strength) {
        // strength rides in the radius slot, the entity id in the count slot, and ticks in the
        // trailing float.
        send(who.level(), who.position(), new FxPayload(P_HAND_FLAMES,
                 tint(color, color, 0.30f, 20), who.position(), Vec3.ZERO, strength, who.getId(), ticks));
    }

    /**
     * Defaults to drawing the swing lines.
     */
    public static void punchSwing(LivingEntity who, boolean right, float impact) { punchSwing(who, right, impact, true); }

    /** See {@link #P_SWING}. {@code right} picks the arm, {@code lines} adds the
     *  swing lines. */
    public static void punchSwing(LivingEntity who, boolean right, float impact, boolean lines) {
        // The second vector packs the arm (1 for right), the impact and the lines flag; impact is
        // also the radius slot.
        send(who.level(), who.position(), new FxPayload(P_SWING,
                 tint(0xFFFFFF, 0xFFFFFF, 0.30f, 4), who.position(),
                       new Vec3(right ? 1 : 0, impact, lines ? 1 : 0), impact, who.getId(), 0f));
    }

    public static void punchHit(ServerLevel lvl, Vec3 at, Vec3 dir, int color, float power, boolean ce) {
        // ce is sent as 1 or 0 in the count slot.
        send(lvl, at, new FxPayload(P_PUNCH, tint(color, color, 0.30f, 8),
                 at, dir, power, ce ? 1 : 0, 0f));
    }

    public static void tuff(LivingEntity who, float intensity) {
        if (!(who.level() instanceof ServerLevel lvl)) return;
        // When TuffWatch.allow refuses, nothing is sent.
        if (!TuffWatch.allow(who)) return;
        // Use the sorcerer's technique color when there is one.
        int color = 0x6A1020;
        if (who.hasData(ModAttachments.SORCERER)) {
            SorcererData d = who.getData(ModAttachments.SORCERER);
            if (d.hasTechnique()) color = d.color();
        }
        send(lvl, who.position(), new FxPayload(P_TUFF, tint(color, color, 1f, 40),
                 who.position(), Vec3.ZERO, Math.max(0.3f, Math.min(2f, intensity)), who.getId(), 0f));
    }

    /**
     * Plays a sound to nearby players, with volume, pitch and delay adjusted
     * by each listener's distance.
     */
    public static void sound(ServerLevel lvl, Vec3 at, SoundEvent sound, float volume, float pitch){
        SoundEvent tamed = Sfx.tame(sound);
        // A null from Sfx.tame stops everything, including the sweeten call below.
        if (tamed == null) return;
        float v = volume * Sfx.tameVolume(sound, tamed);
        // Audible range grows with volume, but never below 16 blocks.
        double range = Math.max(16.0, 16.0 * v);
        // One seed for the whole send, so every listener hears the same variation.
        long seed = lvl.getRandom().nextLong();
        var h = BuiltInRegistries.SOUND_EVENT
                .wrapAsHolder(tamed);
        // Only players in this level are checked. Each gets its own packet, because the volume,
        // pitch and delay depend on that listener's distance.
        for (ServerPlayer p : lvl.players()) {
            double d = p.position().distanceTo(at);
            if (d > range) continue;
            var pkt = new ClientboundSoundPacket(
                    h, SoundSource.PLAYERS, at.x, at.y, at.z,
                    DistantSound.volume(v, d),
                    DistantSound.pitch(pitch, d, 0.0),
                    seed);
            // Distant listeners hear the sound later.
            int delay = DistantSound.delay(d);
            if (delay == 0) {
                p.connection.send(pkt);
            } else {
                // The player is captured now, so the check guards against a listener who left
                // before the delay ran out.
                Scheduler.later(delay, () -> {
                    if (!p.hasDisconnected()) p.connection.send(pkt);
                });
            }
        }
        // Runs once per call, after the loop, whether or not anyone was in range.
        Sfx.sweeten(lvl, at, tamed, v, pitch);
    }

    /** Registry holder form, resolved to the raw event. */
    public static void sound(ServerLevel lvl, Vec3 at, Holder<SoundEvent> sound, float volume, float pitch) {
        sound(lvl, at, sound.value(), volume, pitch);
    }

    // === Screen FX ================================================================
    // Sent to a single player as a ScreenFxPayload of kind, ticks and color.

    private static void screen0(ServerPlayer p, int kind, int ticks, int color) {
        // Every screen effect has the same three fields; each wrapper below decides how its
        // strength or color fills the color field.
        PacketDistributor.sendToPlayer(p, new ScreenFxPayload(kind, ticks, color));
    }

    /** Full-screen color flash. */
    public static void flash(ServerPlayer p, int argb, int ticks) { screen0(p, ScreenFxPayload.FLASH, ticks, argb); }

    /** Camera shake for the given ticks. */
    public static void shake(ServerPlayer p, int ticks) { screen0(p, ScreenFxPayload.SHAKE, ticks, 0); }

    /** Camera shake. strength is the amplitude, 0.0-1.0, sent as 0-100. */
    public static void shake(ServerPlayer p, int ticks, float strength) {
        // strength 0.47 sends 47; 1.5 clamps to 100, and a negative value to 0.
        screen0(p, ScreenFxPayload.SHAKE_STRONG, ticks, Math.round(Math.max(0f, Math.min(1f, strength)) * 100f));
    }

    /** Screen tint. */
    public static void tint(ServerPlayer p, int argb, int ticks) { screen0(p, ScreenFxPayload.TINT, ticks, argb); }

    /** Screen effect by kind with explicit ticks and color. */
    public static void screen(ServerPlayer p, int kind, int ticks, int color) {
        screen0(p, kind, ticks, color);
    }

    /** Camera kick. strength is 0-100. */
    public static void kick(ServerPlayer p, int strength) {
        // The duration is fixed at 8 ticks, and only the strength varies.
        screen0(p, ScreenFxPayload.KICK, 8, Math.max(0, Math.min(100, strength)));
    }

    /** Hit-stop for the given ticks. strength is 0-100. */
    public static void hitStop(ServerPlayer p, int ticks, int strength) {
        screen0(p, ScreenFxPayload.HITSTOP, ticks, Math.max(0, Math.min(100, strength)));
    }

    /** Vignette in the rgb color at the given opacity. */
    public static void vignette(ServerPlayer p, int rgb, float strength, int ticks) {
        // The opacity becomes the alpha byte of the color field; see argb.
        screen0(p, ScreenFxPayload.VIGNETTE, ticks, argb(rgb, strength));
    }

    /** Speed lines in the rgb color at the given opacity. */
    public static void speedLines(ServerPlayer p, int rgb, float strength, int ticks) {
        screen0(p, ScreenFxPayload.SPEEDLINES, ticks, argb(rgb, strength));
    }

    /** Chromatic aberration. strength is 0-100. */
    public static void chroma(ServerPlayer p, int ticks, int strength) {
        screen0(p, ScreenFxPayload.CHROMA, ticks, Math.max(0, Math.min(100, strength)));
    }

    /** Fades the view to the rgb color at the given opacity. */
    public static void fadeScreen(ServerPlayer p, int rgb, float toAlpha, int ticks) {
        screen0(p, ScreenFxPayload.FADE, ticks, argb(rgb, toAlpha));
    }

    /**
     * alpha is clamped to 0..1 and rounded to a byte, and any high bits of rgb are dropped. For
     * example, 0xFF0000 at 0.5 gives a = 128, so 0x80FF0000.
     */
    private static int argb(int rgb, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Controller vibration. ticks is how long. */
    public static void rumble(ServerPlayer p, int strength, int ticks) {
        // strength is passed as given; shakeNear and punchNear cap it at 100 before calling.
        screen0(p, ScreenFxPayload.RUMBLE, ticks, strength);
    }

    // === Emitter entry points =====================================================

    /** Shakes and rumbles players within range, weaker the further away they are. */
    public static void shakeNear(ServerLevel lvl, Vec3 at, double range, int ticks) {
        for (ServerPlayer p : lvl.players()) {
            double d = p.position().distanceTo(at);
            if (d >= range) continue;
            // The falloff ends at 40%, not 0. With 20 ticks and range 10, a player at 5 gets 14
            // ticks, and one just inside the edge gets about 8.
            int t = (int)(ticks * (1.0 - d/range*0.6));
            shake(p, t);
            // Rumble strength is four times the ticks, up to 100, and lasts at most 20 ticks; 14
            // ticks gives strength 56 for 14 ticks.
            rumble(p, Math.min(100, t*4), Math.min(20, t));
        }
    }

    // === the physical weight of a blow ===========================================

    /** Kick, shake, rumble and, for strong blows, hit-stop for players within
     * range. Falls off with distance; very weak results are skipped. */
    public static void punchNear(ServerLevel lvl, Vec3 at, double range, float power) {
        for (ServerPlayer p : lvl.players()) {
            double d = p.position().distanceTo(at);
            if (d >= range) continue;
            // f drops to 30% of power at the edge. For example, power 1 over range 18 at distance
            // 9 gives f 0.65: kick 31, shake 9 ticks at 0.3475, rumble 59 for 9 ticks, and no
            // hit-stop.
            float f = (float)(power * (1.0 - d/range*0.7));
            if (f < 0.12f) continue;
            kick(p, (int)(12 + 30*f));
            shake(p, (int)(4 + 8*f), 0.12f + 0.35f*f);
            // Needs f of at least 0.85, so power below 0.85 never triggers it; power 1 at distance
            // 0 gives 2 ticks at 40.
            if (f >= 0.85f) hitStop(p, 2, (int)(40*f));
            rumble(p, (int)Math.min(100, 20 + 60*f), 4 + (int)(8*f));
        }
    }

    public static void flashNear(ServerLevel lvl, Vec3 at, double range, int argb, int ticks) {
        for (ServerPlayer p : lvl.players()) {
            // Each player strictly inside range gets the same flash, with no falloff.
            if (p.position().distanceTo(at) < range) flash(p, argb, ticks);
        }
    }

    public static void actionBar(ServerPlayer player, String text, int color){}
}
