package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.jetbrains.annotations.Nullable;

/**
 * Geto's curse stock: while he has a target he pulls curses out of his stock and fields them,
 * a few at a time, and calls them back when the fight goes quiet. The curses you fight are
 * summoned; kill them and they leave nothing behind (no loot, no XP).
 *
 * <p>Which curse comes out is chosen via {@link CurseTactics}; the count is throttled (max alive,
 * max summoned per fight, gaps between summons). Every summon is a real {@link CursedSpirit}.</p>
 */
@EventBusSubscriber(modid = "jjk")
public final class GetoStock {
    private GetoStock() {
    }

    public static final String TAG = "jjk_geto_stock";
    /** Max of his curses out at once. */
    public static final int MAX_ALIVE = 4;
    /** Most he will ever manipulate out in a single fight. */
    public static final int MAX_PER_FIGHT = 16;
    /** Quiet stretch before he calls the stock back (20 ticks/s). */
    public static final int CALM_AFTER = 20 * 20;

    /** The curses he favours; his rolled set always holds at least one of them. */
    private static final com.melberel.jjk.entity.curse.SpiritKind[] FAVOURITES = {
        com.melberel.jjk.entity.curse.SpiritKind.SLIT_MOUTH,
        com.melberel.jjk.entity.curse.SpiritKind.HANNYA,
        com.melberel.jjk.entity.curse.SpiritKind.VOID_WATCHER,
        com.melberel.jjk.entity.curse.SpiritKind.YUKI_ONNA,
    };
    /** The wider stock he adds beyond the favourites, so his set roll is varied. */
    private static final com.melberel.jjk.entity.curse.SpiritKind[] STOCK = {
        com.melberel.jjk.entity.curse.SpiritKind.SERPENT,
        com.melberel.jjk.entity.curse.SpiritKind.STONE_ONI,
        com.melberel.jjk.entity.curse.SpiritKind.CURSED_WOMB,
        com.melberel.jjk.entity.curse.SpiritKind.TAMAMO,
        com.melberel.jjk.entity.curse.SpiritKind.HOLLOW_MONK,
        com.melberel.jjk.entity.curse.SpiritKind.HAPINA_CURSE,
        com.melberel.jjk.entity.curse.SpiritKind.YASOHACHI_CURSE,
        com.melberel.jjk.entity.curse.SpiritKind.KID_EATER,
        com.melberel.jjk.entity.curse.SpiritKind.RAINBOW_DRAGON,
        com.melberel.jjk.entity.curse.SpiritKind.HOOKWORM_CURSE,
        com.melberel.jjk.entity.curse.SpiritKind.ELASTIC_CURSE,
        com.melberel.jjk.entity.curse.SpiritKind.BINDING_CENTIPEDE,
        com.melberel.jjk.entity.curse.SpiritKind.KANGITEN,
        com.melberel.jjk.entity.curse.SpiritKind.AKURO_O_OTAKE,
        com.melberel.jjk.entity.curse.SpiritKind.BLUE_DARUMA,
    };

    /** All the curses he COULD manipulate: favourites first, then the rest of the stock. */
    public static com.melberel.jjk.entity.curse.SpiritKind[] roster() {
        com.melberel.jjk.entity.curse.SpiritKind[] all =
            new com.melberel.jjk.entity.curse.SpiritKind[FAVOURITES.length + STOCK.length];
        System.arraycopy(FAVOURITES, 0, all, 0, FAVOURITES.length);
        System.arraycopy(STOCK, 0, all, FAVOURITES.length, STOCK.length);
        return all;
    }

    /** Is this one of his stocked curses? */
    public static boolean isStock(Entity e) {
        return e.getPersistentData().getBooleanOr(TAG, false);
    }

    private static final class State {
        final java.util.List<java.util.UUID> out = new java.util.ArrayList<>();
        int next;
        int calm;
        int summoned;
        boolean fighting;
    }

    /**
     * Keyed by Geto's UUID and held only in memory. An entry is removed only in onDeath, so a Geto
     * that unloads without dying keeps its entry.
     */
    private static final java.util.Map<java.util.UUID, State> STATES = new java.util.HashMap<>();

    /** His curses that are currently out and alive. */
    public static java.util.List<CursedSpirit> alive(Mob geto) {
        State s = STATES.get(geto.getUUID());
        java.util.List<CursedSpirit> out = new java.util.ArrayList<>();
        if (s == null || !(geto.level() instanceof ServerLevel l)) {
            return out;
        }
        for (java.util.UUID id : s.out) {
            if (l.getEntity(id) instanceof CursedSpirit cs && cs.isAlive()) {
                out.add(cs);
            }
        }
        return out;
    }

    /**
     * Per-tick. Decides whether to open a fight, summon, or hold back, and calls the stock home
     * when it's been quiet.
     */
    public static void tick(Mob geto, ServerLevel level, @Nullable LivingEntity target) {
        if (!geto.isAlive()) {
            return;
        }
        // Created lazily, so alive() and onDeath find no state for a Geto that has never ticked.
        State s = STATES.computeIfAbsent(geto.getUUID(), k -> new State());
        boolean hasTarget = target != null && target.isAlive() && !Aim.isAlly(target, geto);

        if (hasTarget) {
            s.calm = 0;
            if (!s.fighting) {
                // Open the fight with 1-2 curses; the rest come in gradually.
                s.fighting = true;
                s.summoned = 0;
                int n = 1 + geto.getRandom().nextInt(2); // 1-2
                for (int i = 0; i < n; i++) {
                    // Copied into finals because the lambda runs later and needs this iteration's
                    // index and the opening target.
                    final int idx = i;
                    final LivingEntity first = target;
                    // Curses after the first wait 100 ticks more each (10, 110). Each re-checks at
                    // run time, so a fight that ended or a dead Geto cancels the pending summon;
                    // Geto's current target is preferred over the one that opened the fight.
                    com.melberel.jjk.util.Scheduler.later(10 + i * 100, () -> {
                        LivingEntity t = geto.getTarget() != null ? geto.getTarget() : first;
                        if (geto.isAlive() && s.fighting && t.isAlive()) {
                            summon(geto, level, s, t, idx);
                        }
                    });
                }
                // The first steady summon comes 240-319 ticks after opening, which leaves room for
                // the staggered opening curses.
                s.next = geto.tickCount + 240 + geto.getRandom().nextInt(80);
                JJK.devLog("[GetoStock] fight begins vs {}: opening with {} curses",
                    target.getName().getString(), n);
            } else if (geto.tickCount >= s.next) {
                // Steady on: one more every 11-17 s, only while under both caps.
                s.next = geto.tickCount + 220 + geto.getRandom().nextInt(121);
                prune(level, s);
                // Both caps are checked here and again in summon, because summon is also reached
                // from the scheduled opening calls.
                if (s.out.size() < MAX_ALIVE && s.summoned < MAX_PER_FIGHT) {
                    summon(geto, level, s, target, s.summoned);
                }
            }
        } else if ((s.fighting || !s.out.isEmpty()) && ++s.calm >= CALM_AFTER) {
            JJK.devLog("[GetoStock] fight over (no target for {} s): {} curse(s) go back", 20, alive(geto).size());
            // Quiet for a while: call the stock home and stand down.
            s.fighting = false;
            dissolveAll(geto, level, s);
        }
        // Dead or missing curses are pruned once a second even outside a fight, so the out list
        // does not fill with stale ids.
        if (geto.tickCount % 20 == 0) {
            prune(level, s);
        }
    }

    private static void prune(ServerLevel level, State s) {
        // Ids whose entity is unloaded count as gone, as well as dead ones, so a curse in an
        // unloaded chunk frees its slot.
        s.out.removeIf(id -> {
            var e = level.getEntity(id);
            return !(e instanceof CursedSpirit cs) || !cs.isAlive();
        });
    }

    // ---------- his rolled set (personality: "has favourites") ----------

    static final String SET = "jjk_geto_set";
    static final int SET_MIN = 5;
    static final int SET_MAX = 7;

    /**
     * His chosen curses, rolled once and saved on him, then reused — so he always brings the same
     * favourites rather than re-rolling differently each summon.
     */
    public static java.util.List<com.melberel.jjk.entity.curse.SpiritKind> set(Mob geto) {
        // A saved set is reused. Names that no longer match a SpiritKind are skipped, and if none
        // survive, a new set is rolled and overwrites the save.
        var tag = geto.getPersistentData().getListOrEmpty(SET);
        java.util.List<com.melberel.jjk.entity.curse.SpiritKind> out = new java.util.ArrayList<>();
        for (int i = 0; i < tag.size(); i++) {
            try {
                out.add(com.melberel.jjk.entity.curse.SpiritKind.valueOf(tag.getStringOr(i, "")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!out.isEmpty()) {
            return out;
        }
        // First engage: roll his set (size 5-7) from the whole stock, keeping at least one favourite.
        java.util.List<com.melberel.jjk.entity.curse.SpiritKind> all = new java.util.ArrayList<>(java.util.List.of(roster()));
        // The shuffle is seeded from Geto's own random, so the roll follows his random stream
        // rather than a global one.
        java.util.Collections.shuffle(all, new java.util.Random(geto.getRandom().nextLong()));
        int n = SET_MIN + geto.getRandom().nextInt(SET_MAX - SET_MIN + 1);
        // Takes 5-7 of the 19 kinds; min() only matters if the roster ever shrinks below SET_MAX.
        out.addAll(all.subList(0, Math.min(n, all.size())));
        if (out.stream().noneMatch(k -> java.util.List.of(FAVOURITES).contains(k))) {
            // Replaces the first pick with a random favourite, so the set size is unchanged.
            out.set(0, FAVOURITES[geto.getRandom().nextInt(FAVOURITES.length)]);
        }
        var save = new net.minecraft.nbt.ListTag();
        for (var k : out) {
            save.add(net.minecraft.nbt.StringTag.valueOf(k.name()));
        }
        geto.getPersistentData().put(SET, save);
        JJK.devLog("[GetoStock] {} rolls his curses: {}", geto.getName().getString(), out);
        return out;
    }

    /**
     * Asks {@link CurseTactics} which curse of his set to call, given the kinds he already has out
     * and the target.
     */
    private static com.melberel.jjk.entity.curse.SpiritKind pick(Mob geto, State s, ServerLevel level, @Nullable LivingEntity target) {
        java.util.List<com.melberel.jjk.entity.curse.SpiritKind> outKinds = new java.util.ArrayList<>();
        for (java.util.UUID id : s.out) {
            if (level.getEntity(id) instanceof CursedSpirit cs) {
                outKinds.add(cs.kind());
            }
        }
        return CurseTactics.pickStock(geto, set(geto), outKinds, target);
    }

    /** Snaps a point onto the surface below it, if one is found. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // Probes from 4 blocks above the point, 24 deep. With no surface found, the unsnapped
        // point is used.
        var sp = com.melberel.jjk.util.Destruction.surface(level, BlockPos.containing(at.x, at.y + 4, at.z), 24);
        return sp == null ? at : new Vec3(at.x, sp.getY() + 1, at.z);
    }

    private static void summon(Mob geto, ServerLevel level, State s, LivingEntity target, int index) {
        prune(level, s);
        // Checked before CurseTactics.called, so a capped or refused call does not use up a
        // tactics slot.
        if (s.out.size() >= MAX_ALIVE || s.summoned >= MAX_PER_FIGHT || !CurseTactics.mayCall(geto)) {
            return;
        }
        CurseTactics.called(geto);
        var kind = pick(geto, s, level, target);
        // The counter is bumped now, not when the entity spawns 9 ticks later. A failed create or
        // a dead Geto still uses up one of the 16 per fight.
        int number = ++s.summoned;
        // Spread the spawns: alternate sides, stepping further ahead every second summon.
        Vec3 fwd = Vec3.directionFromRotation(0, geto.getYRot());
        // Perpendicular to his facing, flipped by the parity of index: even indices spawn on one
        // side, odd on the other.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x).scale(index % 2 == 0 ? 1.0 : -1.0);
        Vec3 portal = geto.position().add(side.scale(1.5)).add(0, geto.getBbHeight() * 0.65, 0);
        // Wider kinds spawn further out. For width 1 at index 3: 3.2 blocks to the side and 0.8 +
        // 1*0.9 = 1.7 ahead, since index/2 is integer division.
        Vec3 spot = ground(level, geto.position()
            .add(side.scale(2.6 + kind.width * 0.6))
            .add(fwd.scale(0.8 + (index / 2) * 0.9)));
        // 1) the stock opens at his side (pull + portal)
        CurseManipulationTechnique.swirl(level, portal, side, 0.9 + kind.width * 0.25, 26, true);
        Fx.gather(level, portal, kind.color, 1.2, 10, 8);
        Fx.one(level, CurseManipulationTechnique.ash(1.0f, 24), portal, Vec3.ZERO);
        Fx.sound(level, portal, SoundEvents.EVOKER_PREPARE_SUMMON, 0.7f, 0.6f);
        // 2) then it disgorges onto the ground
        Scheduler.later(9, () -> {
            if (!geto.isAlive()) {
                return;
            }
            CursedSpirit cs = com.melberel.jjk.registry.ModEntities.spirit(kind)
                .create(level, EntitySpawnReason.MOB_SUMMONED);
            if (cs == null) {
                return;
            }
            Vec3 at = kind.flying ? spot.add(0, 1.2, 0) : spot;
            cs.setPos(at.x, at.y, at.z);
            cs.setYRot(geto.getYRot());
            // Must be set before addFreshEntity so join, drop and XP handlers already see it as
            // stock.
            cs.getPersistentData().putBoolean(TAG, true); // tag before spawn
            level.addFreshEntity(cs);
            cs.setOwner(geto);
            // His stocked curses stay until dismissed (calm-home or his death).
            cs.setLifetime(0);
            LivingEntity t = geto.getTarget() != null ? geto.getTarget() : target;
            if (t != null && t.isAlive() && !Aim.isAlly(t, geto)) {
                cs.setTarget(t);
            }
            // Tracked only after it is in the world, so caps count only curses that actually
            // spawned.
            s.out.add(cs.getUUID());
            disgorgeFx(level, portal, spot, kind);
            JJK.devLog("[GetoStock] summoned {} ({}) #{} -> target {} | out {}/{}", kind.displayName,
                kind.grade, number, cs.getTarget() == null ? "none" : cs.getTarget().getName().getString(), s.out.size(), MAX_ALIVE);
        });
    }

    /** The curse pouring out of the portal, dripping down to the ground, and raising the ground as it
     *  surfaces (drop, don't pop). Kind-coloured + scaled by its width. */
    private static void disgorgeFx(ServerLevel level, Vec3 portal, Vec3 spot, com.melberel.jjk.entity.curse.SpiritKind kind) {
        var spill = Fx.particle(com.melberel.jjk.fx.FxKind.MOTE)
            .color(0x2A1A36).to(0x0A050E).size(0.12f, 0.04f).life(12).drag(0.9f).dark().build();
        Fx.line(level, spill, portal, spot.add(0, 0.6, 0), 5, 0.02f); // it pours downward from the slit
        double r = 0.6 + kind.width * 0.6;
        CurseManipulationTechnique.swirl(level, spot.add(0, 0.12, 0), Fx.UP, r, 18, false); // ground rings
        Fx.one(level, CurseManipulationTechnique.ash(1.1f + kind.width * 0.4f, 28), spot.add(0, 0.4, 0), new Vec3(0, 0.03, 0));
        // kind-coloured glow up its height as it rises
        Fx.glow(level, spot.add(0, kind.height * 0.5, 0), kind.color, 0.6f + kind.width * 0.3f, 10);
        Fx.ring(level, net.minecraft.core.particles.ParticleTypes.SQUID_INK, spot.add(0, 0.2, 0), Fx.UP, r * 0.6, 6, 0.08f);
        Feel.groundKick(level, spot.add(0, 0.2, 0), 0x9A72C8, (float) Math.min(1.6, 0.6 + kind.width * 0.3));
        com.melberel.jjk.fx.Sfx.play(level, spot, CurseManipulationTechnique.SPILL, 1.0f);
    }

    /**
     * Discharge a curse with a visible TRANSITION, never a pop: it dissolves back into the ground
     * (swirling inward + sculk rising, ash drifting up), then despawns. Used for calm-home and death.
     */
    public static void dissolve(com.melberel.jjk.entity.curse.CursedSpirit cs) {
        if (!(cs.level() instanceof ServerLevel level) || !cs.isAlive()) {
            return;
        }
        Vec3 base = cs.position();
        double r = 0.6 + cs.getBbWidth() * 0.6;
        // it sinks back into the ground: a ring settling inward at its feet + ink folding down
        CurseManipulationTechnique.swirl(level, base.add(0, 0.12, 0), Fx.UP, r, 20, false);
        var ink = Fx.particle(com.melberel.jjk.fx.FxKind.MOTE)
            .color(0x2A1A36).to(0x0A050E).size(0.1f, 0.02f).life(14)
            .attract(base.add(0, 0.1, 0)).dark().build();
        Fx.spawn(level, ink, base.add(0, cs.getBbHeight() * 0.5, 0), 12 + (int) (cs.getBbWidth() * 6), cs.getBbWidth() * 0.5, 0.02);
        // ash drifting up as it resolves
        Fx.one(level, CurseManipulationTechnique.ash(1.0f + cs.getBbWidth() * 0.4f, 24), base.add(0, cs.getBbHeight() * 0.4, 0), new Vec3(0, 0.02, 0));
        Fx.sound(level, base, net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.55f);
        Fx.sound(level, base, net.minecraft.sounds.SoundEvents.SCULK_BLOCK_SPREAD, 0.6f, 0.7f);
        // Removed with discard rather than killed, so no death event fires and no drops or XP are
        // produced for it.
        cs.discard();
    }

    private static void dissolveAll(Mob geto, ServerLevel level, State s) {
        // Iterates over a copy because dissolve can trigger handlers while the list is being
        // walked; the list is cleared afterwards regardless.
        for (java.util.UUID id : new java.util.ArrayList<>(s.out)) {
            if (level.getEntity(id) instanceof CursedSpirit cs && cs.isAlive()) {
                dissolve(cs);
            }
        }
        s.out.clear();
        s.summoned = 0;
    }

    // ---------- the body is hollow ----------

    /** When Geto dies his stocked curses dissolve with him. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        Guard.accept("GetoStock.onDeath", event, ev -> onDeathBody(ev));
    }

    /** The real body of onDeath; wrapped by {@link #onDeath} through {@link Guard}. */
    private static void onDeathBody(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof Mob geto) || !(geto.level() instanceof ServerLevel level)) {
            return;
        }
        // Removed before dissolving, so a later tick cannot recreate state for the dead Geto.
        // Returns early if he never had a stock.
        State s = STATES.remove(geto.getUUID());
        if (s == null) {
            return;
        }
        // alive() would find nothing here because the state was already removed from STATES.
        JJK.devLog("[GetoStock] Geto died: {} curse(s) dissolve", alive0(level, s));
        dissolveAll(geto, level, s);
    }

    /** Live curses in a state that is no longer registered in STATES. */
    private static int alive0(ServerLevel level, State s) {
        int n = 0;
        for (java.util.UUID id : s.out) {
            if (level.getEntity(id) instanceof CursedSpirit cs && cs.isAlive()) {
                n++;
            }
        }
        return n;
    }

    /** Stock curses leave NOTHING: no loot, no XP — they are manipulated essence. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDrops(net.neoforged.neoforge.event.entity.living.LivingDropsEvent event) {
        if (isStock(event.getEntity())) {
            event.setCanceled(true);
            JJK.devLog("[GetoStock] {} died: loot suppressed ({} stacks)", event.getEntity().getName().getString(), event.getDrops().size());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onXp(net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent event) {
        if (isStock(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Stock curses don't survive a world reload: one loaded from disk has its join cancelled, so it
     * simply ceases to exist.
     */
    @SubscribeEvent
    public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Only entities loaded from disk are refused; fresh summons join normally. The server-side
        // check keeps the client from cancelling on its own copy of the tag.
        if (event.loadedFromDisk() && !event.getLevel().isClientSide() && isStock(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
