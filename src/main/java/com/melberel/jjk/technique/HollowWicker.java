package com.melberel.jjk.technique;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.gear.NewShadowKatanaItem;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.util.Aim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Counter-domains — Wicker Basket, Simple Domain and their look-alikes: shells a
 * sorcerer raises while standing in a hostile domain. While one is up the holder
 * is rooted, pays cursed energy over time, and {@link #blocked} pays again each
 * time a sure-hit is turned aside.
 */
@EventBusSubscriber(modid = "jjk")
public final class HollowWicker {

    private HollowWicker() {}

    /** Cursed energy drained per second while the shell is up. */
    public static final int CE_PER_SECOND = 3;
    /** Ticks of holding before the shell goes up. */
    public static final int WIND_UP = 10;
    /** Cursed energy spent each time a sure-hit is turned aside. */
    public static final int BLOCK_COST = 20;
    /** Below this much cursed energy the shell cannot go up or stay up. */
    public static final int FLOOR = 20;
    /** FX payload id for the shell visuals. */
    public static final int P_COUNTER = 171;
    /** Extra-data key holding a player's assigned look-alike. */
    public static final String KEY = "f12_counter_domain";

    public enum Variant {
        BASKET   ("wicker_basket",        "hint.jjk.wicker_basket",         0xCFE6FF),
        SIMPLE   ("simple_domain",        "hint.jjk.simple_domain",         0xCFE6FF),
        ZENIN    ("zenin_simple_domain",  "hint.jjk.zenin_simple_domain",   0xC9A85A),
        BLOSSOM  ("falling_blossom",      "hint.jjk.falling_blossom",       0xF2B8CC);

        /** Pose played when the wind-up starts. */
        public final String anim;
        /** Translation key of this shell's hint line. */
        public final String hint;
        public final int color;
        Variant(String anim, String hint, int color) { this.anim = anim; this.hint = hint; this.color = color; }
    }

    // -------------------------------------------------------------------
    // WHO GETS WHICH
    // -------------------------------------------------------------------

    /**
     * The look-alike shells, handed out by count. BASKET is never handed out
     * this way.
     */
    private static final List<Variant> LOOK_ALIKES = List.of(Variant.SIMPLE, Variant.ZENIN, Variant.BLOSSOM);

    /** The fixed shell of each named NPC kind — null for kinds without one. */
    @Nullable
    static Variant canon(com.melberel.jjk.entity.npc.NpcKind k) {
        // Kinds that have a fixed shell; anything not listed falls to the default and gets null.
        return switch (k) {
            case GOJO, YUTA, KENJAKU, YUKI, MEI_MEI, NANAMI,
                 URAUME, URO, RYU, KASHIMO, HANA -> Variant.BASKET;
            case MIWA    -> Variant.SIMPLE;
            case NAOBITO, NAOYA, MEGUMI, RANTA -> Variant.ZENIN;
            case NORITOSHI, CHOSO -> Variant.BLOSSOM;
            default -> null;
        };
    }

    /** Every named NPC kind's shell, filled in once: {@link #canon} first, then
     *  the least-used look-alike for the remaining non-generic kinds. */
    private static final java.util.Map<com.melberel.jjk.entity.npc.NpcKind, Variant> NPC =
            new java.util.EnumMap<>(com.melberel.jjk.entity.npc.NpcKind.class);

    static {
        for (var k : com.melberel.jjk.entity.npc.NpcKind.values())
            if (canon(k) != null) NPC.put(k, canon(k));
        // This pass runs after every canon shell is filed, so each leastUsed call counts the canon
        // shells as well as the look-alikes already handed out.
        for (var k : com.melberel.jjk.entity.npc.NpcKind.values())
            if (!NPC.containsKey(k) && !k.isGeneric() && !k.heavenly
                    // Riko and Kogane are left without a shell.
                    && k != com.melberel.jjk.entity.npc.NpcKind.RIKO
                    && k != com.melberel.jjk.entity.npc.NpcKind.KOGANE)
                NPC.put(k, leastUsed(0, null));
    }

    /** The shell a sorcerer's technique calls for, if any. */
    @Nullable static Variant byTechnique(com.melberel.jjk.sorcerer.SorcererData d) {
        if (d.hasTechnique("ten_shadows") || d.hasTechnique("projection_sorcery")) return Variant.ZENIN;
        if (d.hasTechnique("blood_manipulation") || d.hasTechnique("limitless")) return Variant.BLOSSOM;
        return null;
    }

    /** The look-alike handed out least among filed NPCs and the given players. */
    static Variant leastUsed(int salt, @Nullable Iterable<net.minecraft.server.level.ServerPlayer> players) {
        // The counts are indexed by ordinal across every variant, BASKET included, but only the
        // look-alikes are compared below.
        int[] n = new int[Variant.values().length];   // filed NPCs + players
        for (var v : NPC.values()) n[v.ordinal()]++;
        if (players != null) for (var p : players) {
            var v = stored(com.melberel.jjk.sorcerer.SorcererManager.data(p));
            if (v != null) n[v.ordinal()]++;
        }
        int min = Integer.MAX_VALUE;
        for (var v : LOOK_ALIKES) min = Math.min(min, n[v.ordinal()]);
        // Ties rotate with the salt rather than taking the first, so the unfiled
        // are spread across the tied shells.
        final int m = min;
        var tied = LOOK_ALIKES.stream().filter(v -> n[v.ordinal()] == m).toList();
        // floorMod keeps the index in range when the salt is a negative hash code; with two tied
        // shells, an odd salt picks the second.
        return tied.get(Math.floorMod(salt, tied.size()));
    }

    /** The look-alike stored for a sorcerer; anything else counts as none. */
    @Nullable private static Variant stored(com.melberel.jjk.sorcerer.SorcererData d) {
        // A missing or unknown name reads as none, so a stale value is handed out afresh by
        // assign.
        var s = d.extra().getStringOr(KEY, "");
        for (var v : LOOK_ALIKES) if (v.name().equals(s)) return v;
        return null;
    }

    /** The shell this entity would raise, or null if it has none. */
    @Nullable
    public static Variant variant(LivingEntity entity) {
        if (!entity.hasData(ModAttachments.SORCERER)) return null;
        var d = entity.getData(ModAttachments.SORCERER);
        // Sorcerers who are not awakened, and heavenly ones, never get a shell.
        if (!d.awakened() || d.heavenly()) return null;
        // Named NPCs use their kind's shell.
        if (entity instanceof com.melberel.jjk.entity.npc.SorcererNpc npc && !npc.kind().isGeneric())
            return NPC.get(npc.kind());
        // Otherwise the technique decides first.
        var byTechnique = byTechnique(d);
        if (byTechnique != null) return byTechnique;
        // Generic NPCs get a look-alike picked by their UUID.
        if (entity instanceof com.melberel.jjk.entity.npc.SorcererNpc)
            return leastUsed(entity.getUUID().hashCode(), null);
        // Players keep the one they were given.
        return stored(d);
    }

    /**
     * Gives an awakened player whose technique calls for no shell a look-alike,
     * if they have none stored yet.
     */
    private static void assign(ServerPlayer p, com.melberel.jjk.sorcerer.SorcererData d) {
        if (!d.awakened() || d.heavenly()) return;
        if (byTechnique(d) != null || stored(d) != null) return;
        // Every online player is counted, so new players are spread across the look-alikes that
        // have the fewest holders.
        var getServer = p.level().getServer();
        var v = leastUsed(p.getUUID().hashCode(), getServer.getPlayerList().getPlayers());
        d.extra().putString(KEY, v.name());
        // The extra data is flagged as changed and synced to the client so the new key is saved
        // and shown.
        d.markExtraChanged();
        com.melberel.jjk.sorcerer.SorcererManager.sync(p);
        JJK.devLog("[Wicker] {} is given {}", p.getName().getString(), v);
    }

    /** One entity's shell, from wind-up to fall. */
    static final class State {
        final Variant variant;
        /** Ticks the shell has been held. It goes up at {@link #WIND_UP}. */
        int held;
        boolean up;
        /** Cursed energy as of last tick; the drain is taken from the lower of
         *  this and the current value. */
        float lastCe = Float.NaN;
        State(Variant variant) { this.variant = variant; }
    }

    /** Everyone currently raising a shell. */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** Is this entity's shell up right now. */
    public static boolean active(Entity e) {
        var s = STATES.get(e.getUUID());
        return s != null && s.up;
    }

    /** Which shell this entity is wearing, if the shell is up. */
    @Nullable
    public static Variant raised(Entity e) {
        var s = STATES.get(e.getUUID());
        return s != null && s.up ? s.variant : null;
    }

    /**
     * The domain this entity is standing in, if its owner is neither the entity
     * itself nor friendly to it.
     */
    @Nullable
    public static com.melberel.jjk.domain.DomainManager.Domain hostile(LivingEntity e) {
        for (var d : com.melberel.jjk.domain.DomainManager.all()) {
            if (d.level != e.level()) continue;
            // The point is nudged up by 0.1 so an entity standing right on the floor still counts
            // as inside.
            if (!d.contains(e.position().add(0, .1, 0))) continue;
            var owner = d.owner();
            if (owner == e || friendly(owner, e)) continue;
            return d;
        }
        return null;
    }

    /**
     * Whether a domain's owner spares {@code e}: allies, faction allies, or two
     * NPCs of the same faction where neither is targeting the other.
     */
    static boolean friendly(@Nullable LivingEntity owner, LivingEntity e) {
        if (owner == null) return false;
        if (Aim.isAlly(e, owner) || com.melberel.jjk.games.Factions.allies(owner, e)) return true;
        return owner instanceof com.melberel.jjk.entity.npc.SorcererNpc a
                && e instanceof com.melberel.jjk.entity.npc.SorcererNpc b
                && a.kind().faction == b.kind().faction
                && a.getTarget() != b && b.getTarget() != a;
    }

    // -------------------------------------------------------------------
    // DRIVING
    // -------------------------------------------------------------------

    /** Players hold their shell by sneaking. */
    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // The body runs inside Guard under this name, so a failure there is reported under it.
        com.melberel.jjk.util.Guard.accept("HollowWicker.onTick", event, ev -> onTickBody(ev));
    }

    private static void onTickBody(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        // Tick 7 of every 20 means about one check per second, out of step with the other checks
        // that run on multiples of 10.
        if (p.tickCount % 20 == 7) assign(p, com.melberel.jjk.sorcerer.SorcererManager.data(p));
        tick(level, p, p.isShiftKeyDown());
    }

    /** NPCs hold their shell unless they wield a New Shadow katana they are able to use. */
    public static void npcTick(Mob npc, ServerLevel level) {
        tick(level, npc,
                !(npc.getMainHandItem().getItem() instanceof NewShadowKatanaItem) || !NewShadowKatanaItem.able(npc));
    }

    static void tick(ServerLevel level, LivingEntity e, boolean holding) {
        var s = STATES.get(e.getUUID());
        // Dead or spectating entities count as having no shell, so their state is dropped below.
        var v = e.isAlive() && !e.isSpectator() ? variant(e) : null;
        // Cursed energy is the price and the gate.
        var d = v == null ? null : e.getData(ModAttachments.SORCERER);
        var awakened = d != null && d.maxCe() > 0;
        var hostile = awakened ? hostile(e) : null;
        if (hostile == null) {
            if (s != null) drop(level, e, s, "out of the domain");
            return;
        }
        // A changed variant drops the shell, so it has to wind up again under the new one.
        if (!holding || (s != null && s.variant != v)) { if (s != null) drop(level, e, s, "stood up"); return; }
        if (s == null) STATES.put(e.getUUID(), s = new State(v));
        if (!s.up) {
            // The pose plays only once, on the first held tick.
            if (++s.held == 1) pose(e, v.anim);
            // The ring widens as the hold builds: at held 6 it is 1.4 × 6 / 10 = 0.84.
            if (s.held % 3 == 0) Fx.ring(level, Fx.dust(v.color, .7f), e.position().add(0, .1, 0), Fx.UP, 1.4 * s.held / WIND_UP, 10, 0);
            // The shell stays in wind-up at or past WIND_UP until cursed energy rises above FLOOR;
            // infinite cursed energy skips that check.
            if (s.held >= WIND_UP && (d.infiniteCe() || d.ce() > FLOOR)) raise(level, e, s);
            return;
        }
        if (e instanceof Mob mob) {   // an NPC stands rooted while it has it up
            mob.getNavigation().stop();
            // Upward motion is cut to zero but falling is kept, so a rooted NPC in the air still
            // comes down.
            mob.setDeltaMovement(0, Math.min(0, mob.getDeltaMovement().y), 0);
        }
        if (!d.infiniteCe()) {
            // The drain is taken since last tick.
            float ce = Float.isNaN(s.lastCe) ? d.ce() : Math.min(d.ce(), s.lastCe);
            // 3 per second over 20 ticks is 0.15 per tick, held at no less than 0.
            d.setCe(Math.max(0, ce - CE_PER_SECOND / 20f));
            s.lastCe = d.ce();
            // The client is synced every 10 ticks and not on every tick.
            if (e instanceof ServerPlayer sp && e.tickCount % 10 == 0) com.melberel.jjk.sorcerer.SorcererManager.sync(sp);
            // The shell comes down at once when cursed energy falls below FLOOR, so it can never
            // sit at zero.
            if (d.ce() < FLOOR) { drop(level, e, s, "cursed energy ran low"); return; }
        }
        look(level, e, s.variant, e.tickCount);
    }

    /**
     * A sure hit landed on {@code v} and their shell turned it aside. Costs
     * {@link #BLOCK_COST} cursed energy and drops the shell if that leaves too
     * little.
     */
    public static void blocked(LivingEntity v) {
        var s = STATES.get(v.getUUID());
        if (s == null || !s.up || !(v.level() instanceof ServerLevel level)) return;
        var d = v.getData(ModAttachments.SORCERER);
        if (!d.infiniteCe()) {
            d.setCe(Math.max(0, d.ce() - BLOCK_COST));
            // lastCe follows the block cost, so the next tick's drain does not measure from the
            // higher value.
            s.lastCe = d.ce();
            if (v instanceof ServerPlayer sp) com.melberel.jjk.sorcerer.SorcererManager.sync(sp);
        }
        var mid = v.position().add(0, v.getBbHeight() * .55, 0);
        Fx.burst(level, Fx.dust(s.variant.color, 1f), mid, 16, .25f);
        if (s.variant == Variant.BLOSSOM)
            Fx.spawn(level, net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES, mid, 14, .7, .05);
        Fx.sound(level, mid, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_HIT, 1, 1.3f);
        JJK.devLog("[Wicker] {}'s {} turns a sure-hit aside ({} cursed energy left)",
                v.getName().getString(), s.variant, (int) d.ce());
        if (!d.infiniteCe() && d.ce() < FLOOR) {
            drop(level, v, s, "cursed energy ran low");
        }
    }

    /** Refreshes the raised shell's visuals every half second. */
    static void look(ServerLevel level, LivingEntity e, Variant v, int t) {
        if (t % 10 != 0) return;
        // SIMPLE is drawn with a radius of 2.21; every other shell uses 1.6.
        show(e, v, true, v == Variant.SIMPLE ? 2.21 : 1.6);
    }

    /** Sends the shell's visuals to players within 96 blocks. */
    public static void show(LivingEntity e, Variant v, boolean up, double radius) {
        if (!(e.level() instanceof ServerLevel level)) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersNear(level, null,
                e.getX(), e.getY(), e.getZ(), 96,
                // The vector packs the variant, up or down, and the radius.
                new com.melberel.jjk.network.FxPayload(P_COUNTER,
                        Fx.dust(v.color, 1f), e.position(),
                        new Vec3(v.ordinal(), up ? 1 : 0, radius), (float) radius, e.getId(), e.getYRot()));
    }

    // -------------------------------------------------------------------

    static void raise(ServerLevel level, LivingEntity e, State s) {
        s.up = true;
        // The holder is rooted in the same tick the shell goes up.
        root(e, true);
        Vec3 c = e.position().add(0, 1, 0);
        show(e, s.variant, true, s.variant == Variant.SIMPLE ? 2.21 : 1.6);
        if (s.variant == Variant.BASKET) {
            Fx.sound(level, c, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, .6f);
            Fx.sound(level, c, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, .8f, 1.2f);
        } else {
            Fx.sound(level, c, s.variant == Variant.BLOSSOM
                    ? net.minecraft.sounds.SoundEvents.CHERRY_LEAVES_BREAK
                    : net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, 1.1f, .8f);
            Fx.sound(level, c, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, .6f, 1.4f);
        }
        JJK.devLog("[Wicker] {} raises {}", e.getName().getString(), s.variant);
    }

    /**
     * @param why why it came down, for the dev log
     */
    static void drop(ServerLevel level, LivingEntity e, State s, String why) {
        // The state is removed first, so active and raised return false even for a shell still in
        // wind-up.
        STATES.remove(e.getUUID());
        if (s.held > 0) pose(e, ""); // the wind-up pose was played
        // A shell that never went up has no root, visuals or sound to undo.
        if (!s.up) return;
        root(e, false);
        show(e, s.variant, false, 0);
        Fx.sound(level, e.position(), net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK, 1, .8f);
        JJK.devLog("[Wicker] {}'s {} falls: {}", e.getName().getString(), s.variant, why);
    }

    /** Plays or stops a pose on a player or a sorcerer NPC; an empty name stops it. */
    static void pose(LivingEntity e, String anim) {
        if (e instanceof ServerPlayer p) { if (anim.isEmpty()) Anim.stop(p); else Anim.play(p, anim); }
        else if (e instanceof com.melberel.jjk.entity.npc.SorcererNpc npc) npc.castAnim(anim, true);
    }

    private static final Identifier ROOT = JJK.id("counter_domain_root");

    /**
     * Roots the holder while the shell is up: movement speed and jump strength
     * are cancelled with a transient modifier.
     */
    public static void root(LivingEntity e, boolean on) {
        for (var key : java.util.List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            AttributeInstance a = e.getAttribute(key);
            if (a == null) continue;
            // The old modifier is always removed first, so calling this twice never stacks it and
            // root(e, false) leaves none behind.
            a.removeModifier(ROOT);
            // A multiplier of -1 on the total brings the value to zero.
            if (on) a.addTransientModifier(new AttributeModifier(ROOT, -1,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Clears every raised shell. */
    public static void reset() { STATES.clear(); }
}
