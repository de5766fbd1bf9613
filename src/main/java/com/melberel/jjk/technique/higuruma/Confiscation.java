package com.melberel.jjk.technique.higuruma;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.blackbird.CrowLink;
import com.melberel.jjk.technique.cursemanipulation.CaptureBook;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/** Court confiscation: the defendant's technique is sealed for the length of a sentence.
 *  <ul>
 *    <li>The sentence is a data attachment on the defendant. While it runs, {@code burnout} is kept topped up to the
 *        ticks left; entities without a technique (other than players) get Weakness instead.
 *    <li>Techniques that pay in hunger are not stripped ({@link #strips}).
 *    <li>On sentencing, running casts stop, toggles switch off, captured curses are dismissed and a crow link ends.
 *  </ul>
 *  Released when served, when the defendant dies, or when the judge dies: {@link Records} keeps past judges and
 *  the tick of their death, so sentences passed before that death are voided. */
public final class Confiscation {

    public static int ticks() {
        // Minutes from config (default 5) converted to ticks: 5 * 60 * 20 = 6000.
        return Config.orDefault(Config.CONFISCATION_MINUTES, 5) * 60 * 20;
    }

    /** The live sentence — an entity attachment. {@code left} ticks down every second. {@code judge} is the judge's
     *  UUID as a string ("court" when there is no judge). */
    public record Sentence(String judge, String judgeName, long at, int left) {
        public static final Sentence NONE = new Sentence("", "", 0L, 0);

        public static final Codec<Sentence> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("judge").forGetter(Sentence::judge),
                Codec.STRING.fieldOf("name").forGetter(Sentence::judgeName),
                Codec.LONG.fieldOf("at").forGetter(Sentence::at),
                Codec.INT.fieldOf("left").forGetter(Sentence::left)).apply(i, Sentence::new));

        public static final StreamCodec<RegistryFriendlyByteBuf, Sentence> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Sentence::judge,
                ByteBufCodecs.STRING_UTF8, Sentence::judgeName,
                ByteBufCodecs.VAR_LONG, Sentence::at,
                ByteBufCodecs.VAR_INT, Sentence::left,
                Sentence::new);

        public boolean active() {
            // An empty judge marks NONE; a sentence with no ticks left is inactive even if not yet
            // cleared.
            return !judge.isEmpty() && left > 0;
        }
    }

    /** Defendants to count down, and the dimension to find them in. Transient: {@link #onJoin} tracks them again. */
    private static final Map<UUID, ResourceKey<Level>> ACTIVE = new HashMap<>();

    // ---------------------------------------------------------------------------- the law

    public static boolean active(@Nullable Entity e) {
        return e != null && e.hasData(Court.SENTENCE.get()) && e.getData(Court.SENTENCE.get()).active();
    }

    public static Sentence of(Entity e) {
        return e.hasData(Court.SENTENCE.get()) ? e.getData(Court.SENTENCE.get()) : Sentence.NONE;
    }

    /** Whether the sentence strips technique {@code t}: everything except hunger-paid techniques. */
    public static boolean strips(LivingEntity e, CursedTechnique t) {
        return !t.paysHunger() && active(e);
    }

    public static boolean refuses(LivingEntity e) {
        if (!active(e)) return false;
        if (e instanceof ServerPlayer sp) {
            sp.level().playSound(null, sp.blockPosition(), SoundEvents.BOOK_PUT, SoundSource.PLAYERS, 0.7f, 0.5f);
        }
        return true;
    }

    // ----------------------------------------------------------------------------- the cut

    /** Seal {@code target}'s technique for the sentence. Server side. The judge's UUID is recorded once. */
    public static void apply(LivingEntity target, @Nullable LivingEntity judge) {
        if (!(target.level() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();
        long now = server.overworld().getGameTime();
        // "court" is not a UUID, so diedSince() returns false for it and such a sentence can only
        // end by being served or by the defendant's death.
        String id = judge == null ? "court" : judge.getUUID().toString();
        String name = judge == null ? "the court" : judge.getName().getString();

        target.setData(Court.SENTENCE.get(), new Sentence(id, name, now, ticks()));
        if (judge != null) Records.get(server).judge(judge.getUUID());
        ACTIVE.put(target.getUUID(), level.dimension());
        // Applied at once so burnout or Weakness takes effect before the first once-a-second tick.
        hold(target, ticks());

        if (target.hasData(ModAttachments.SORCERER)) {
            SorcererData d = target.getData(ModAttachments.SORCERER);
            Casting.stopAll(target, d);                    // mute: what runs, stops
            // Iterates over a copy because setToggled changes the toggle set during the loop.
            for (String key : List.copyOf(d.toggles())) d.setToggled(key, false);
            if (d.hasTechnique("curse_manipulation")) CaptureBook.dismissAll(target);  // captured curses are dismissed
            if (target instanceof ServerPlayer sp) {
                CrowLink.end(sp, true);
                SorcererManager.sync(sp);
            }
        }

        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.55, 0);
        Fx.spawn(level, Fx.dust(0x16121A, 1.6f), mid, 40, 0.45, 0.06);
        Fx.spawn(level, Fx.dust(0xD9B44A, 0.9f), mid, 14, 0.35, 0.04);
        Fx.sound(level, mid, SoundEvents.ANVIL_LAND, 1.2f, 0.55f);
        Fx.sound(level, mid, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.4f, 0.6f);
        JJK.devLog("[Court] {}'s technique confiscated by {} for {} ticks", target.getName().getString(), name, ticks());
    }

    /** Give the technique back. Idempotent; runs on time, on death, on relog and on the judge's death. */
    public static void release(LivingEntity e, String why) {
        Sentence s = of(e);
        ACTIVE.remove(e.getUUID());
        // A judge already cleared means an earlier release ran; returning keeps release idempotent
        // while still removing the entity from tracking.
        if (s.judge().isEmpty()) return;
        e.setData(Court.SENTENCE.get(), Sentence.NONE);
        e.removeEffect(MobEffects.WEAKNESS);
        if (e.hasData(ModAttachments.SORCERER)) {
            SorcererData d = e.getData(ModAttachments.SORCERER);
            d.setBurnout(0);
            if (e instanceof ServerPlayer sp) SorcererManager.sync(sp);
        }
        // No release effects on a dying entity, which also covers release called from the death
        // event.
        if (e.level() instanceof ServerLevel level && !e.isDeadOrDying()) {
            Vec3 mid = e.position().add(0, e.getBbHeight() * 0.55, 0);
            Fx.spawn(level, Fx.dust(0xD9B44A, 0.8f), mid, 12, 0.4, 0.04);
            Fx.sound(level, mid, SoundEvents.BEACON_ACTIVATE, 0.7f, 1.6f);
        }
        JJK.devLog("[Court] {}'s technique returned ({})", e.getName().getString(), why);
    }

    /** Burnout tops up to the ticks left, so nothing that draws cursed energy can act. Entities with no technique
     *  (other than players) instead get Weakness, renewed when it runs low. */
    private static void hold(LivingEntity e, int left) {
        // Players always keep a SorcererData path, even without a technique, so they are never
        // given Weakness instead.
        if (e.hasData(ModAttachments.SORCERER) && (e.getData(ModAttachments.SORCERER).hasTechnique() || e instanceof ServerPlayer)) {
            SorcererData d = e.getData(ModAttachments.SORCERER);
            // Only raised, never lowered, so longer burnout from another source is kept.
            if (d.burnout() < left) d.setBurnout(left);
        } else if (!e.hasEffect(MobEffects.WEAKNESS) || e.getEffect(MobEffects.WEAKNESS).getDuration() < 40) {
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Math.min(left, 600), 3, false, false, true));
        }
    }

    /** Once a second on the server: count down the tracked sentences and release the served or voided ones. */
    static void tick(MinecraftServer server) {
        // Runs on one tick in 20, so each pass subtracts 20 ticks (one second).
        if (ACTIVE.isEmpty() || server.getTickCount() % 20 != 0) return;
        Records rec = Records.get(server);
        Iterator<Map.Entry<UUID, ResourceKey<Level>>> it = ACTIVE.entrySet().iterator();
        // Releases are collected and run after the loop because release() removes from ACTIVE, and
        // doing that during iteration would break the iterator.
        List<LivingEntity> done = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<UUID, ResourceKey<Level>> en = it.next();
            ServerLevel level = server.getLevel(en.getValue());
            Entity e = level == null ? null : level.getEntity(en.getKey());
            // Dead entities are dropped here; onDeath has already released them.
            if (!(e instanceof LivingEntity le) || !le.isAlive()) {
                it.remove(); // unloaded or gone; onJoin tracks it again
                continue;
            }
            Sentence s = of(le);
            if (!s.active()) {
                it.remove();
                continue;
            }
            int left = s.left() - 20;
            if (left <= 0 || rec.diedSince(s)) {
                done.add(le);
                continue;
            }
            le.setData(Court.SENTENCE.get(), new Sentence(s.judge(), s.judgeName(), s.at(), left));
            hold(le, left);
        }
        // The stored left was not reduced for finished sentences, so a value of 20 or less means
        // it was served; anything larger means it was voided.
        for (LivingEntity le : done) release(le, of(le).left() <= 20 ? "served" : "the judge died");
    }

    // ------------------------------------------------------------------------- law events

    /** Track defendants in this dimension, or cut the sentence short if its judge has died. */
    static void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide() || !(e.getEntity() instanceof LivingEntity le) || !active(le)) return;
        ServerLevel level = (ServerLevel) e.getLevel();
        if (Records.get(level.getServer()).diedSince(of(le))) {
            // Deferred one tick so that setData and the effects apply to an entity that has fully
            // joined the level.
            Scheduler.later(1, () -> release(le, "the judge died while away")); // next tick, once the entity has joined
            return;
        }
        ACTIVE.put(le.getUUID(), level.dimension());
    }

    /** A defendant dying gives the technique back; a judge dying voids every tracked sentence they passed. */
    static void onDeath(LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        if (active(dead)) release(dead, "the defendant died");
        Records rec = Records.get(level.getServer());
        if (!rec.isJudge(dead.getUUID())) return;
        // The death tick comes from overworld time, matching the clock apply() used for
        // Sentence.at.
        rec.died(dead.getUUID(), level.getServer().overworld().getGameTime());
        String id = dead.getUUID().toString();
        // Iterates over a copy because release() removes entries from ACTIVE.
        for (Map.Entry<UUID, ResourceKey<Level>> en : List.copyOf(ACTIVE.entrySet())) {
            ServerLevel l = level.getServer().getLevel(en.getValue());
            if (l == null) continue;
            Entity other = l.getEntity(en.getKey());
            if (other instanceof LivingEntity le && of(le).judge().equals(id)) release(le, "the judge died");
        }
    }

    private Confiscation() {}

    /** Sentence ticks remaining for an entity, 0 when none. */
    public static int left(Entity e) {
        return of(e).left();
    }

    /** Server saved-data: UUIDs of everyone who has passed a sentence, mapped to the tick of their death
     *  (-1 while alive). */
    public static final class Records extends SavedData {
        static final SavedDataType<Records> TYPE = new SavedDataType<>(JJK.id("court_records"),
                Records::new, CompoundTag.CODEC.xmap(Records::new, Records::tag));

        private final Map<UUID, Long> deaths = new HashMap<>();

        public Records() {}
        private Records(CompoundTag t) {
            for (String k : t.keySet()) {
                // Keys that are not UUIDs are skipped rather than failing the load.
                try { deaths.put(UUID.fromString(k), t.getLongOr(k, -1L)); } catch (IllegalArgumentException ignored) {}
            }
        }
        private CompoundTag tag() {
            CompoundTag t = new CompoundTag();
            deaths.forEach((k, v) -> t.putLong(k.toString(), v));
            return t;
        }

        static Records get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(TYPE);
        }

        /** Pass a sentence: mark the record, never duplicate it. */
        void judge(UUID id) {
            // Only the first sentence adds the record; later ones keep an existing death time.
            if (deaths.putIfAbsent(id, -1L) == null) setDirty();
        }
        boolean isJudge(UUID id) {
            return deaths.containsKey(id);
        }
        void died(UUID id, long at) {
            deaths.put(id, at);
            setDirty();
        }

        /** The sentence is void if its judge has died SINCE it was rendered. */
        boolean diedSince(Sentence s) {
            try {
                Long d = deaths.get(UUID.fromString(s.judge()));
                // A death at or after the sentence voids it (the tick of sentencing counts). A
                // death before it, or -1 while alive, does not.
                return d != null && d >= s.at();
            } catch (IllegalArgumentException literallyTheCourt) {
                return false;
            }
        }
    }
}
