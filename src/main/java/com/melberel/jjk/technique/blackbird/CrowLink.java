package com.melberel.jjk.technique.blackbird;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.TechniqueRegistry;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Crow's Eye.
 *
 * <p>While "Crow's Eye" is toggled on, the caster steers a single crow and
 * sees through it. The owning client reports only raw inputs
 * ({@link InputPayload}: movement axes, flag bits and the camera's yaw/pitch);
 * the server runs {@link CrowFlight#step} on them and sends sequence-numbered
 * authoritative state back ({@link SyncPayload}).
 */
@EventBusSubscriber(modid = "jjk")
public final class CrowLink {

    private CrowLink() {
    }

    // ── Link state ──────────────────────────────────────────────────────

    /** {@link LinkPayload#state} values. */
    public static final int OFF = 0, FLYING = 1, STRIKING = 2;

    /** Most input packets applied per game tick. */
    private static final int MAX_INPUTS_PER_TICK = 3;

    /** One caster's linked crow. Server-side only. */
    static final class Link {
        final ServerPlayer player;
        final Shikigami crow;
        final double range;
        Vec3 vel = Vec3.ZERO;
        int seq;                // last applied input sequence
        int sentSeq = -1;       // last seq sent in a SyncPayload
        int steps;              // inputs applied this tick
        int flapTick;
        long stepTick = -1;     // game time the count above applies to
        boolean striking;       // the crow is out on a strike

        Link(ServerPlayer player, Shikigami crow, double range) {
            this.player = player;
            this.crow = crow;
            this.range = range;
        }
    }

    /** Keyed by player UUID — one link per player. */
    private static final Map<UUID, Link> LINKS = new HashMap<>();

    /** True while {@code e} has a crow link (flying or striking). */
    public static boolean linked(Entity e) {
        return LINKS.containsKey(e.getUUID());
    }

    /** The crow {@code e} sees through, else {@code null} (also while it is striking). */
    @Nullable
    public static Shikigami crowOf(Entity e) {
        var l = LINKS.get(e.getUUID());
        // While striking the link still exists, so linked stays true, but the player no longer
        // sees through the crow.
        return l == null || l.striking ? null : l.crow;
    }

    // ── Toggle + keep-alive ─────────────────────────────────────────────

    static void toggle(MoveContext ctx, boolean on) {
        if (!(ctx.caster() instanceof ServerPlayer sp)) return;
        if (on) start(sp, ctx);
        else end(sp, true);
    }

    /** Keeps the toggle and the link in step. */
    static void upkeep(MoveContext ctx) {
        if (!(ctx.caster() instanceof ServerPlayer sp)) return;
        var l = LINKS.get(sp.getUUID());
        // This covers both ways the toggle and the link can drift apart. When the crow dies the
        // link is ended. When the link was ended elsewhere but the toggle is still on, only the
        // toggle is cleared.
        if (l == null || !l.crow.isAlive()) {
            // The crow is gone, or the link was already ended elsewhere.
            if (l != null) end(sp, false);
            else switchOff(sp, ctx.data());
        }
    }

    private static void start(ServerPlayer sp, MoveContext ctx) {
        // Any existing link is ended first without keeping its crow, so a repeat start swaps crows
        // instead of leaving two linked to the same player.
        end(sp, false); // at most one link per player
        // Spawn 0.8 along the look, nudged up so the crow sits in the view.
        Vec3 eye = sp.getEyePosition();
        Vec3 at = eye.add(sp.getLookAngle().scale(0.8)).add(0, 0.25, 0);
        // The box is 0.6 wide and centred 0.3 above the spawn point, which roughly matches the
        // crow's body.
        if (!sp.level().noCollision(net.minecraft.world.phys.AABB.ofSize(at.add(0, 0.3, 0), 0.6, 0.6, 0.6))) {
            at = eye.add(0, 0.1, 0); // blocked → spawn just above eye level instead
        }
        Crows.Brain brain = new Crows.Brain(Crows.Mode.LINK, 0);
        Shikigami crow = Crows.spawn(sp, at, 0, brain, ctx);
        crow.setYRot(sp.getYRot());
        crow.yBodyRot = sp.getYRot();
        crow.yHeadRot = sp.getYRot();
        // The reach is fixed when the link starts. Later changes to the scale or to the server
        // distances do not change it.
        var l = new Link(sp, crow, range(sp, ctx.data()));
        LINKS.put(sp.getUUID(), l);
        // The client gets the start position and the player's own rotation, so its view can begin
        // exactly where the crow spawned.
        PacketDistributor.sendToPlayer(sp, new LinkPayload(crow.getId(), FLYING, at.x, at.y, at.z,
                (float) l.range, sp.getYRot(), sp.getXRot()));
        // Release FX — a sparse feather wisp.
        Crows.feathers(ctx.level(), at, 6, 0.08f);
        Sfx.play(ctx.level(), at, BlackBirdTechnique.FLAP, 0.9f);
        JJK.devLog("[BlackBird] {} sees through crow {} (reach {})", sp.getName().getString(),
                crow.getId(), (int) l.range);
    }

    /** Camera reach: 48 plus 48 × {@link Passive#scale}, capped to the server's
     *  smaller of view and simulation distance minus one chunk (at least 24). */
    static double range(ServerPlayer sp, @Nullable SorcererData d) {
        var list = sp.level().getServer().getPlayerList();
        int chunks = Math.min(list.getViewDistance(), list.getSimulationDistance());
        // The cap is worked out as (chunks - 1) * 16 - 8. For example, 10 chunks give 9 * 16 - 8 =
        // 136. The floor of 24 covers very small distances, such as 2 chunks, which would
        // otherwise give 8.
        double cap = Math.max(24, (chunks - 1) * 16 - 8);
        // With no SorcererData the reach is the base 48, still bounded by the cap.
        return Math.min(cap, 48 + 48 * (d == null ? 0 : Passive.scale(d)));
    }

    /** Tear the link down. {@code keepCrow}: the crow is released to fly on
     *  instead of being sent away. */
    public static void end(ServerPlayer sp, boolean keepCrow) {
        // Removing the link first makes end idempotent. Events that fire together, such as death,
        // logout, upkeep and crowTick, only tear down once.
        var l = LINKS.remove(sp.getUUID());
        if (l == null) return;
        PacketDistributor.sendToPlayer(sp, new LinkPayload(l.crow.getId(), OFF, 0, 0, 0, 0, 0, 0));
        Anim.stop(sp);
        // A striking crow is left alone, because the strike controls it. A dead crow gets no
        // momentum or orders.
        if (l.crow.isAlive() && !l.striking) {
            l.crow.setDeltaMovement(l.vel);  // let go with the flight's momentum, not a stop
            if (keepCrow) Crows.release(l.crow);
            else if (l.crow.behavior() instanceof Crows.Brain b) b.leave(l.crow);
        }
        // This reads the player's attachment, not the context's data, because end is also reached
        // from events that have no MoveContext.
        switchOff(sp, sp.getData(ModAttachments.SORCERER));
        JJK.devLog("[BlackBird] {} opens their own eyes", sp.getName().getString());
    }

    /** Turns the Crow's Eye toggle off if it is still on. */
    private static void switchOff(ServerPlayer sp, SorcererData d) {
        // The check keeps switchOff cheap and non-reentrant when end is called from the toggle
        // itself.
        if (!d.toggled("black_bird_manipulation/crows_eye")) return;
        var t = TechniqueRegistry.get("black_bird_manipulation");
        var m = t == null ? null : t.move("crows_eye");
        // If the move cannot be resolved, only the flag is cleared. That fallback skips whatever
        // Casting.setToggle does beyond setting it.
        if (m != null) Casting.setToggle(sp, d, t, m, false, null);
        else d.setToggled("black_bird_manipulation/crows_eye", false);
    }

    /** The linked crow went out on a strike: mark it and tell the owner. */
    static void striking(ServerPlayer sp) {
        var l = LINKS.get(sp.getUUID());
        if (l == null) return;
        l.striking = true;
        PacketDistributor.sendToPlayer(sp, new LinkPayload(l.crow.getId(), STRIKING,
                l.crow.getX(), l.crow.getY(), l.crow.getZ(), (float) l.range,
                l.crow.getYRot(), l.crow.getXRot()));
    }

    // ── Moves pressed while linked ──────────────────────────────────────

    /**
     * A move pressed while linked. Bird Strike and Crow's Eye leave the link up;
     * any other move ends it first.
     */
    public static void pressed(LivingEntity caster, MoveRef ref) {
        if (!(caster instanceof ServerPlayer sp) || !LINKS.containsKey(sp.getUUID())) return;
        var key = ref.key();
        // Keys must match the full "technique/move" form. Any other move ends the link but keeps
        // the crow, which is released to fly on.
        if (!key.equals("black_bird_manipulation/bird_strike")
                && !key.equals("black_bird_manipulation/crows_eye"))
            end(sp, true);
    }

    // ── Per-crow tick ───────────────────────────────────────────────────

    /** Server: end the link if its owner is gone, elsewhere or out of reach,
     *  and send a {@link SyncPayload} after new input was applied. */
    static void crowTick(Shikigami crow, ServerLevel level) {
        // Each tick is a linear scan over all links. A crow with no link, such as one left over
        // after its link ended, is sent away.
        Link l = null; // links are keyed by player, so scan for this crow
        for (var x : LINKS.values()) if (x.crow == crow) l = x;
        if (l == null) {
            if (crow.behavior() instanceof Crows.Brain b) b.leave(crow);
            return;
        }
        var sp = l.player;
        // The extra 12 blocks of slack stop the link from ending the moment the step clamps the
        // crow at the edge of its range.
        if (sp.isRemoved() || !sp.isAlive() || sp.level() != level
                || crow.distanceTo(sp) > l.range + 12) {
            end(sp, false);
            return;
        }
        // A sync is sent at most once per crow tick, and only when a new input was applied since
        // the last send. sentSeq starts at -1 so that seq 0 counts as unsent.
        if (l.seq != l.sentSeq) {
            l.sentSeq = l.seq;
            PacketDistributor.sendToPlayer(sp, new SyncPayload(l.seq, crow.getX(), crow.getY(),
                    crow.getZ(), (float) l.vel.x, (float) l.vel.y, (float) l.vel.z));
        }
    }

    // ── Input from the owning player ────────────────────────────────────

    static void onInput(InputPayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        var l = LINKS.get(sp.getUUID());
        // Only a higher seq is applied, so late, repeated or reordered packets are dropped.
        // Nothing is applied while striking, since the strike owns the crow's movement then.
        if (l == null || l.striking || !l.crow.isAlive() || p.seq() <= l.seq) return;
        long now = sp.level().getGameTime();
        if (l.stepTick != now) { l.stepTick = now; l.steps = 0; }
        // Caps how many inputs one tick can apply, at most 3, so a flood of packets cannot move
        // the crow faster than that. The counter resets when the game time changes, so it counts
        // per tick rather than per packet.
        if (++l.steps > MAX_INPUTS_PER_TICK) return; // too many inputs this tick
        // The seq is stored only after the rate check passes, so an input dropped for rate can be
        // superseded by a later one with a higher seq.
        l.seq = p.seq();
        CrowFlight.Input in = CrowFlight.Input.of(p.fwd(), p.strafe(), p.flags(), p.yaw(), p.pitch());
        var crow = l.crow;
        // Step with the client's exact input and camera rotation.
        var s = CrowFlight.step(crow, new CrowFlight.State(crow.position(), l.vel),
                in, sp.getEyePosition(), l.range);
        crow.setPos(s.pos());
        crow.setDeltaMovement(s.vel());
        l.vel = s.vel();
        crow.setYRot(in.yaw());
        crow.yBodyRot = in.yaw();
        crow.yHeadRot = in.yaw();
        crow.setXRot(in.pitch());
        // Full 3D attitude from velocity (vertical flight must read)
        Crows.face(crow, new Vec3(0, s.vel().y, 0)
                .add(Vec3.directionFromRotation(0, in.yaw()).scale(s.vel().horizontalDistance())));
        crow.resetFallDistance();
        // Wingbeat sound: more often when climbing or boosting.
        boolean beating = in.up() || (in.fwd() > 0 && s.vel().y > -0.08);
        // While climbing or boosting, a flap plays every 5 applied inputs; otherwise every 8.
        // flapTick only advances while beating.
        if (beating && ++l.flapTick % (in.up() || in.boost() ? 5 : 8) == 0)
            Sfx.play(sp.level(), crow.position(), BlackBirdTechnique.FLAP, 0.45f);
    }

    // ── Lifecycle: end the link when its ground falls away ─────────────

    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) end(sp, false);
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) end(sp, false);
    }

    @SubscribeEvent
    public static void onDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) end(sp, false);
    }

    /** Links never outlive the server. */
    @SubscribeEvent
    public static void onStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Links hold ServerPlayer references. Clearing them stops those from carrying over into
        // the next integrated-server session.
        LINKS.clear();
    }

    // ── Payloads ─────────────────────────────────────────────────────────

    /** Owner → server: movement axes, flag bits and the camera's yaw/pitch. */
    public record InputPayload(int seq, int fwd, int strafe, int flags, float yaw, float pitch)
            implements CustomPacketPayload {
        public static final Type<InputPayload> TYPE = new Type<>(JJK.id("crow_input"));
        public static final StreamCodec<ByteBuf, InputPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeInt(p.seq); buf.writeByte(p.fwd); buf.writeByte(p.strafe);
                        buf.writeByte(p.flags); buf.writeFloat(p.yaw); buf.writeFloat(p.pitch); },
                buf -> new InputPayload(buf.readInt(), buf.readByte(), buf.readByte(),
                        buf.readByte(), buf.readFloat(), buf.readFloat()));

        public static InputPayload of(int seq, CrowFlight.Input in) {
            return new InputPayload(seq, in.fwd(), in.strafe(), in.flags(), in.yaw(), in.pitch());
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → owner: the link state ({@link #OFF}, {@link #FLYING},
     *  {@link #STRIKING}) with the crow's position, reach and rotation. */
    public record LinkPayload(int crowId, int state, double x, double y, double z,
                              float range, float yaw, float pitch) implements CustomPacketPayload {
        public static final Type<LinkPayload> TYPE = new Type<>(JJK.id("crow_link"));
        public static final StreamCodec<ByteBuf, LinkPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeInt(p.crowId); buf.writeByte(p.state);
                        buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                        buf.writeFloat(p.range); buf.writeFloat(p.yaw); buf.writeFloat(p.pitch); },
                buf -> new LinkPayload(buf.readInt(), buf.readByte(), buf.readDouble(), buf.readDouble(),
                        buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → owner: the crow's authoritative position and velocity after
     *  input {@code seq}. */
    public record SyncPayload(int seq, double x, double y, double z,
                              float vx, float vy, float vz) implements CustomPacketPayload {
        public static final Type<SyncPayload> TYPE = new Type<>(JJK.id("crow_sync"));
        public static final StreamCodec<ByteBuf, SyncPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeInt(p.seq); buf.writeDouble(p.x); buf.writeDouble(p.y);
                        buf.writeDouble(p.z); buf.writeFloat(p.vx); buf.writeFloat(p.vy);
                        buf.writeFloat(p.vz); },
                buf -> new SyncPayload(buf.readInt(), buf.readDouble(), buf.readDouble(),
                        buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void onPayloads(net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent event) {
        // The channel version string must match on both sides. Changing any of these codecs calls
        // for a new version.
        var r = event.registrar("jjk-crow-1");
        r.playToServer(InputPayload.TYPE, InputPayload.CODEC, CrowLink::onInput);
        // There is no handler here for these client-bound payloads.
        r.playToClient(LinkPayload.TYPE, LinkPayload.CODEC);
        r.playToClient(SyncPayload.TYPE, SyncPayload.CODEC);
    }
}
