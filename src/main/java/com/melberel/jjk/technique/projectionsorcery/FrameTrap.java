/*
 * Freezes living entities in place in two ways: a trap that fills replaceable cells beside the
 * target with glass panes and pins it there, and a glassless "film" freeze that counts down its
 * own ticks. Both maps are keyed by the body root, so a serpent segment resolves to its living
 * head. The server tick handler ages, enforces and ends both states, while the damage, knockback,
 * tracking and stopping events consult or clear them. FramePayload packets announce every start
 * and end to clients, which keep their own id-to-game-tick table in CLIENT_HELD. glassHit lets a
 * bare-handed or technique strike shatter a trap for amplified damage.
 */
package com.melberel.jjk.technique.projectionsorcery;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.ability.MobSorcery;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.boss.OuroborosSegment;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.network.FramePayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Стеклянная рамка вокруг цели (стена из стеклянных плит, цель обездвижена до {@link #TICKS} тиков
 * или до удара) и заморозка «кадром» без стекла.
 */
public final class FrameTrap {

    /**
     * Trap lifetime in server ticks. onServerTickBody releases a trap on the tick its age reaches
     * this value, and it is also sent to clients as the initial duration.
     */
    public static final int TICKS = 30;
    /** Потолок числа плит в одной стене. */
    public static final int MAX_PANES = 96;

    /** Отступ от краёв колонн при подсчёте ширины стены. */
    private static final double POST = 0.0625;

    /**
     * Per-victim trap record. yaw is the wall orientation sent to clients, and faces is the
     * rotation forced onto the victim each tick. age counts server ticks since placement. broken
     * is set by damage or glassHit and acted on by the next tick handler.
     */
    private static final class Trap {
        LivingEntity victim;
        ServerLevel level;
        Vec3 at;
        float yaw;
        float faces;
        /**
         * Maps each pane position to the state it replaced, in placement order; release picks its
         * middle entry (size / 2) as the sound position.
         */
        final Map<BlockPos, BlockState> was = new LinkedHashMap<>();
        int age;
        boolean broken;

        Trap(LivingEntity victim, ServerLevel level, Vec3 at, float yaw, float faces) {
            this.victim = victim;
            this.level = level;
            this.at = at;
            this.yaw = yaw;
            this.faces = faces;
        }
    }

    /** Ключ — корень тела (для змея — голова). */
    private static final Map<LivingEntity, Trap> TRAPS = new HashMap<>();
    /**
     * Identifies the transient speed and jump modifiers so release can remove them. A value of -1
     * with ADD_MULTIPLIED_TOTAL multiplies the final value by (1 - 1) = 0, so the victim cannot
     * walk or jump.
     */
    private static final Identifier FROZEN_SPEED = JJK.id("frame_frozen_speed");
    private static final Identifier FROZEN_JUMP = JJK.id("frame_frozen_jump");

    /** Заморозка кадром: цель держится на месте, пока не истечёт счётчик. */
    private static final class Film {
        /**
         * Facing sent to clients in the start and end packets of this freeze.
         */
        final float yaw;
        /** Точка, в которой цель удерживается. */
        final Vec3 at;
        /**
         * Remaining ticks. The tick handler decrements this before checking it, so a freeze of 5
         * ends on the fifth tick (5 -> 0).
         */
        int left;

        Film(float yaw, Vec3 at, int left) {
            this.yaw = yaw;
            this.at = at;
            this.left = left;
        }
    }

    /**
     * Keyed by root like TRAPS; the same body may be in both maps at once.
     */
    private static final Map<LivingEntity, Film> FILMS = new HashMap<>();

    /** Клиент: id сущности -> игровой тик, до которого она удерживается. */
    private static final Int2LongOpenHashMap CLIENT_HELD = new Int2LongOpenHashMap();

    /**
     * Checks traps only; framed also covers film freezes.
     */
    public static boolean trapped(LivingEntity e) {
        return TRAPS.containsKey(root(e));
    }

    /** Удерживается ли тело рамкой или кадром (по корню тела). */
    public static boolean framed(Entity e) {
        // Exits early so that the common case of nothing held skips the root lookup.
        if (TRAPS.isEmpty() && FILMS.isEmpty()) return false;
        if (!(e instanceof LivingEntity l)) return false;
        LivingEntity r = root(l);
        return TRAPS.containsKey(r) || FILMS.containsKey(r);
    }

    /** На клиенте — по {@link #CLIENT_HELD}; на сервере — {@link #framed} для всех, кроме игроков. */
    public static boolean held(Entity e) {
        if (e.level().isClientSide()) {
            // A missing id yields -1, which is below any non-negative game time, so untracked
            // entities are never reported held.
            return !CLIENT_HELD.isEmpty() && CLIENT_HELD.getOrDefault(e.getId(), -1L) >= e.level().getGameTime();
        }
        // Players are never reported held on the server side, even while framed.
        return !(e instanceof Player) && framed(e);
    }

    /** Удерживать сущность {@code id} на клиенте до тика {@code until}; отрицательное значение снимает удержание. */
    public static void holdOnClient(int id, long until) {
        if (until < 0) CLIENT_HELD.remove(id);
        else CLIENT_HELD.put(id, until);
    }

    public static void clearClientHolds() {
        CLIENT_HELD.clear();
    }

    /** Число плит в рамке цели. */
    public static int panes(LivingEntity e) {
        Trap t = TRAPS.get(root(e));
        return t == null ? 0 : t.was.size();
    }

    /**
     * If a segment's head is null or dead, the segment itself becomes the key, so it is trapped or
     * frozen independently.
     */
    static LivingEntity root(LivingEntity e) {
        // Сегменты змея адресуются через живую голову.
        if (e instanceof OuroborosSegment seg) {
            Ouroboros head = seg.head();
            if (head != null && head.isAlive()) return head;
        }
        return e;
    }

    /**
     * Ставит стеклянную стену у {@code hit} поперёк горизонтальной оси, ближайшей к {@code normal},
     * и обездвиживает цель.
     */
    public static void trap(ServerLevel level, LivingEntity hit, Vec3 normal) {
        // An existing trap on the same root is released first, so its panes are restored before
        // new ones are placed and the record is replaced.
        LivingEntity victim = root(hit);
        release(victim);
        if (victim.isPassenger()) victim.stopRiding();
        if (victim.isVehicle()) victim.ejectPassengers();
        // Snaps the normal to its dominant horizontal axis, and a tie goes to Z. For example,
        // (0.6, 0.8, -0.7) becomes (0, 0, -1). A straight-up normal gives (0, 0, 0), which selects
        // the wall running along Z.
        Vec3 n = Math.abs(normal.x) > Math.abs(normal.z)
                ? new Vec3(Math.signum(normal.x), 0, 0)
                : new Vec3(0, 0, Math.signum(normal.z));
        // The wall runs perpendicular to the snapped normal: a Z normal gives a wall that extends
        // along X.
        boolean alongX = n.z != 0;

        BlockPos base = hit.blockPosition();
        // The wall is centred on the hit entity along its length and sits at the centre of the
        // block on the normal axis.
        Vec3 glass = new Vec3(alongX ? hit.getX() : base.getX() + 0.5, hit.getY(),
                alongX ? base.getZ() + 0.5 : hit.getZ());
        // When a live segment was hit, the head stays where it is and keeps its yaw. Otherwise the
        // victim is moved to the wall centre and turned toward it. For yaw, n = (0, 0, -1) gives
        // atan2(0, 1) = 0°, and n = (1, 0, 0) gives 90°.
        Trap t = new Trap(victim, level, victim == hit ? glass : victim.position(),
                (float) Math.toDegrees(Math.atan2(n.x, -n.z)),
                victim == hit ? (float) Math.toDegrees(Math.atan2(n.x, -n.z)) : victim.getYRot());

        // The wall is sized from the part that was hit, not from the root.
        int[] w = wall(hit, glass, alongX);
        for (int k = w[0]; k <= w[1]; k++) {
            for (int y = w[2]; y <= w[3]; y++) {
                BlockPos p = alongX ? new BlockPos(k, y, base.getZ()) : new BlockPos(base.getX(), y, k);
                BlockState s = level.getBlockState(p);
                // Занимаем только пустые и заменяемые клетки; прежнее состояние запоминаем для возврата.
                if (s.isAir() || s.canBeReplaced() || s.is(BlockTags.SMALL_FLOWERS) || s.getBlock() instanceof TallFlowerBlock) {
                    t.was.put(p, s);
                }
            }
        }
        // The first pass places plain panes, keeping water only where the replaced state was a
        // water source. Flag 2 sends the change to clients, and flag 16 skips neighbour shape
        // updates, so panes are not connected yet.
        for (var e : t.was.entrySet()) {
            boolean wet = e.getValue().getFluidState().isSourceOfType(Fluids.WATER);
            level.setBlock(e.getKey(), Blocks.GLASS_PANE.defaultBlockState()
                    .setValue(BlockStateProperties.WATERLOGGED, wet), 2 | 16);
        }
        // Второй проход: соединить плиты друг с другом и с соседями.
        for (BlockPos p : t.was.keySet()) {
            level.setBlock(p, Block.updateFromNeighbourShapes(level.getBlockState(p), level, p), 2 | 16);
        }

        // Registered before hold, so framed and trapped report the victim from this point on.
        TRAPS.put(victim, t);
        var speed = victim.getAttribute(Attributes.MOVEMENT_SPEED);
        var jump = victim.getAttribute(Attributes.JUMP_STRENGTH);
        if (speed != null) speed.addOrUpdateTransientModifier(
                new AttributeModifier(FROZEN_SPEED, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        if (jump != null) jump.addOrUpdateTransientModifier(
                new AttributeModifier(FROZEN_JUMP, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Snaps the victim into position immediately instead of waiting for the next tick.
        hold(t);

        level.playSound(null, glass.x, glass.y + 1.0, glass.z, SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.0f, 0.6f);
        // The final true marks a trap packet; film packets send false.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim,
                new FramePayload(victim.getId(), true, t.yaw, TICKS, true));
    }

    /**
     * Границы стены {first, last, bottom, top} по габариту цели; если плит больше {@link #MAX_PANES},
     * стена пропорционально ужимается.
     */
    static int[] wall(LivingEntity v, Vec3 at, boolean alongX) {
        // Worked example for a 0.6×1.8 mob with at.x = 10.3, at.y = 64 and alongX. reach = 0.3 +
        // 0.2 + 0.06 = 0.56, lo = floor(9.3025) = 9, hi = ceil(10.2975) = 11. bottom = 64 and top
        // = ceil(66.18) - 1 = 66, which gives 3×3 = 9 panes.
        double extra = overhang(v);
        double w = v.getBbWidth() + extra;
        double h = v.getBbHeight() + extra;
        double reach = w / 2 + 0.2 + 0.1 * w;
        double c = alongX ? at.x : at.z;
        int lo = Mth.floor(c - reach - 0.5 + POST);
        int hi = Mth.ceil(c + reach - 0.5 - POST);
        int bottom = Mth.floor(at.y);
        int top = Mth.ceil(at.y + h + 0.2 + 0.1 * h) - 1;
        int cols = hi - lo + 1;
        int rows = top - bottom + 1;
        if (cols * rows <= MAX_PANES) return new int[]{lo, hi, bottom, top};
        // Shrink example: a 12×12 wall (144 cells) gives s = sqrt(96/144) ≈ 0.816 and c2 = 9. r2 =
        // 96 / 9 = 10 by integer division, and lo shifts by 1, leaving 90 panes. The wall stays
        // centred horizontally and is trimmed from the top.
        double s = Math.sqrt((double) MAX_PANES / (cols * rows));
        int c2 = Math.max(3, Math.min(cols, (int) (cols * s)));
        int r2 = Math.max(1, Math.min(rows, MAX_PANES / c2));
        lo += (cols - c2) / 2;
        hi = lo + c2 - 1;
        top = bottom + r2 - 1;
        return new int[]{lo, hi, bottom, top};
    }

    /** Размер стены: {колонки, ряды}. */
    public static int[] wallSize(LivingEntity v, Vec3 at, boolean alongX) {
        // Computes the same bounds trap would use. It counts every cell, including ones trap would
        // skip as non-replaceable, so it can exceed panes().
        int[] w = wall(v, at, alongX);
        return new int[]{w[1] - w[0] + 1, w[3] - w[2] + 1};
    }

    /** Добавка к габариту для крупных проклятых духов. */
    private static double overhang(LivingEntity v) {
        // Only cursed spirits grow the wall. The checks run in order: 1.5 for outbreak kinds or
        // the rainbow dragon, then 0.5 for huge kinds or kinds at least 3 tall.
        if (!(v instanceof CursedSpirit cs)) return 0.0;
        SpiritKind k = cs.kind();
        if (k.isOutbreak() || k == SpiritKind.RAINBOW_DRAGON) return 1.5;
        if (k.isHuge() || k.height >= 3.0f) return 0.5;
        return 0.0;
    }

    /** Удерживает цель на месте и лицом в заданную сторону. */
    private static void hold(Trap t) {
        LivingEntity v = t.victim;
        if (v instanceof ServerPlayer sp) {
            // Players are moved through their connection only when more than 0.1 blocks away (0.01
            // squared), with pitch reset to 0. Other entities are teleported on every call.
            if (sp.position().distanceToSqr(t.at) > 0.01) {
                sp.connection.teleport(t.at.x, t.at.y, t.at.z, t.faces, 0);
            }
        } else {
            v.teleportTo(t.at.x, t.at.y, t.at.z);
        }
        v.setYRot(t.faces);
        v.setYBodyRot(t.faces);
        v.setYHeadRot(t.faces);
        v.setDeltaMovement(Vec3.ZERO);
        v.fallDistance = 0;
        // A 3-tick stun renewed each tick, so it runs out shortly after release.
        Stun.apply(v, 3);
        noCasting(v);
        if (v instanceof Mob m) m.getNavigation().stop();
    }

    /** Мобам-колдунам запрещает применять техники. */
    private static void noCasting(LivingEntity v) {
        // Sets a 3-tick casting stun in the sorcerer data; callers renew it every tick while the
        // body is held.
        if (v instanceof Mob m && MobSorcery.isSorcerer(m)) {
            m.getData(ModAttachments.SORCERER).setStun(3);
        }
    }

    /**
     * Снимает рамку: убирает модификаторы и возвращает прежние блоки там, где ещё стоит стеклянная плита.
     */
    public static void release(LivingEntity victim) {
        Trap t = TRAPS.remove(root(victim));
        if (t == null) return;
        // Callers may pass any body part. From here on the stored root is used, so modifiers and
        // the packet target the entity that was actually trapped.
        victim = t.victim;
        var speed = victim.getAttribute(Attributes.MOVEMENT_SPEED);
        var jump = victim.getAttribute(Attributes.JUMP_STRENGTH);
        if (speed != null) speed.removeModifier(FROZEN_SPEED);
        if (jump != null) jump.removeModifier(FROZEN_JUMP);

        // Copies the keys before the loop, which changes block states.
        List<BlockPos> panes = new ArrayList<>(t.was.keySet());
        List<BlockPos> back = new ArrayList<>();
        for (BlockPos p : panes) {
            // Cells that no longer hold a glass pane are skipped, leaving whatever stands there
            // now.
            if (!t.level.getBlockState(p).is(Blocks.GLASS_PANE)) continue;
            t.level.setBlock(p, t.was.get(p), 2 | 16);
            back.add(p);
            t.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()),
                    p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 12, 0.3, 0.4, 0.3, 0.1);
        }
        // Обновить соседей уже после возврата всех блоков.
        for (BlockPos p : back) {
            BlockState s = t.level.getBlockState(p);
            s.updateNeighbourShapes(t.level, p, 3);
            t.level.updateNeighborsAt(p, s.getBlock());
        }
        // The sound plays at the middle pane in placement order, or at the hold point if no cell
        // was replaceable.
        Vec3 mid = panes.isEmpty() ? t.at : Vec3.atCenterOf(panes.get(panes.size() / 2));
        t.level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2f, 0.8f);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim,
                new FramePayload(victim.getId(), false, t.yaw, 0, true));
    }

    /**
     * Заморозка кадром. {@code ticks>0} — заморозить (не короче текущего остатка);
     * {@code ticks<=0} — снять заморозку.
     */
    public static void film(LivingEntity e, Vec3 normal, int ticks) {
        LivingEntity body = root(e);
        // Uses a different formula from trap's yaw: (0, 0, 1) gives 0° and (1, 0, 0) gives -90°.
        // On the removal path it only feeds the end packet.
        float yaw = (float) Math.toDegrees(Math.atan2(-normal.x, normal.z));
        if (ticks <= 0) {
            if (FILMS.remove(body) != null) letOutOfFilm(body, yaw);
            return;
        }
        Film f = FILMS.get(body);
        // A request never shortens a running freeze. With 10 ticks left, a request for 5 is
        // ignored. A request for 20 replaces the record but keeps the original hold point.
        if (f != null && f.left >= ticks) return;
        if (body.isPassenger()) body.stopRiding();
        if (body.isVehicle()) body.ejectPassengers();
        FILMS.put(body, new Film(yaw, f != null ? f.at : body.position(), ticks));
        body.setDeltaMovement(Vec3.ZERO);
        // Unlike traps, the stun is applied once for the whole duration rather than renewed each
        // tick.
        Stun.apply(body, ticks);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(body,
                new FramePayload(body.getId(), true, yaw, ticks, false));
    }

    private static void letOutOfFilm(LivingEntity body, float yaw) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(body,
                new FramePayload(body.getId(), false, yaw, 0, false));
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        Guard.accept("FrameTrap.onServerTick", event, FrameTrap::onServerTickBody);
    }

    private static void onServerTickBody(ServerTickEvent.Post event) {
        if (!FILMS.isEmpty()) {
            for (Iterator<Map.Entry<LivingEntity, Film>> it = FILMS.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<LivingEntity, Film> en = it.next();
                LivingEntity e = en.getKey();
                Film f = en.getValue();
                // Bodies that died or were removed are released on the same tick as expired ones,
                // and each release sends its end packet.
                if (--f.left <= 0 || !e.isAlive() || e.isRemoved()) {
                    it.remove();
                    letOutOfFilm(e, f.yaw);
                    continue;
                }
                // Держим замороженного в точке заморозки.
                if (e instanceof ServerPlayer sp) {
                    // Players are corrected beyond 0.1 blocks and keep their own rotation. Other
                    // entities are corrected beyond 1e-4 blocks (the square root of 1e-8).
                    if (sp.position().distanceToSqr(f.at) > 0.01) {
                        sp.connection.teleport(f.at.x, f.at.y, f.at.z, sp.getYRot(), sp.getXRot());
                    }
                } else if (e.position().distanceToSqr(f.at) > 1.0E-8) {
                    e.teleportTo(f.at.x, f.at.y, f.at.z);
                }
                e.setDeltaMovement(Vec3.ZERO);
                e.fallDistance = 0;
                noCasting(e);
            }
        }

        if (TRAPS.isEmpty()) return;
        // Iterates over a copy because release removes entries from TRAPS.
        for (Trap t : new ArrayList<>(TRAPS.values())) {
            // The age increments before the check, so a trap placed this tick gets 29 more hold
            // calls before release. A broken flag set during the tick is acted on here.
            t.age++;
            if (!t.victim.isAlive() || t.victim.isRemoved() || t.age >= TICKS || t.broken) {
                release(t.victim);
                continue;
            }
            hold(t);
        }
    }

    /** Полученный урон разбивает рамку. */
    public static void onDamage(LivingDamageEvent.Post event) {
        Guard.accept("FrameTrap.onDamage", event, FrameTrap::onDamageBody);
    }

    private static void onDamageBody(LivingDamageEvent.Post event) {
        if (TRAPS.isEmpty()) return;
        // The age threshold counts server ticks, so hits landing at ages 0 to 2 leave the trap
        // intact; glassHit uses the same threshold.
        Trap t = TRAPS.get(root(event.getEntity()));
        // Первые тики после установки урон рамку не разбивает.
        if (t != null && t.age > 2) t.broken = true;
    }

    /**
     * Удар кулаком или техникой по запертой цели разбивает стекло: эффекты, Чёрная вспышка
     * и усиленный урон ({@code amount * 2.2 + 5 * power}).
     */
    public static float glassHit(LivingEntity attacker, LivingEntity victim, DamageSource source, float amount) {
        // The damage is returned unchanged unless a melee or technique hit lands on an intact trap
        // older than 2 ticks.
        if (TRAPS.isEmpty() || amount <= 0 || attacker == victim) return amount;
        Trap t = TRAPS.get(root(victim));
        if (t == null || t.broken || t.age <= 2) return amount;
        // Melee counts only when the attacker struck directly with an empty main hand or while
        // Taijutsu reports a strike.
        boolean melee = Aim.isMelee(source) && source.getDirectEntity() == attacker
                && (attacker.getMainHandItem().isEmpty() || Taijutsu.striking(attacker));
        boolean technique = source.is(ModDamage.TECHNIQUE);
        if (!melee && !technique) return amount;

        // Marking the trap broken first means a second hit in the same tick falls through
        // unamplified, and the tick handler releases the trap next.
        t.broken = true;
        SorcererData d = attacker.getExistingDataOrNull(ModAttachments.SORCERER);
        // Attackers without sorcerer data use power 1. For example, amount 6 becomes 6 × 2.2 + 5 =
        // 18.2.
        float power = d == null ? 1.0f : Progression.power(d);
        ServerLevel level = t.level;
        Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.55, 0);
        // Направление от глаз атакующего; при совпадении точек — взгляд атакующего.
        Vec3 dir = at.subtract(attacker.getEyePosition());
        dir = dir.lengthSqr() < 1.0E-4 ? attacker.getLookAngle() : dir.normalize();

        RandomSource rnd = attacker.getRandom();
        // Five arcs in random directions, 2 to 3.4 blocks long, alternating between two colours.
        for (int i = 0; i < 5; i++) {
            Vec3 off = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.6, rnd.nextGaussian())
                    .normalize().scale(2.0 + rnd.nextDouble() * 1.4);
            Fx.lightning(level, at, at.add(off), i % 2 == 0 ? 0xFFFFFF : 0x8AD0FF, 0.5f, false);
        }
        Fx.shockwave(level, at, dir, 0xCFEFFF, 3.0, 10);
        Fx.flare(level, at, 0x8AD0FF, 2.4f, 8);
        Fx.impact(level, at, dir.scale(-1), 0xCFEFFF, 1.6f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()),
                at.x, at.y, at.z, 40, 0.5, 0.7, 0.5, 0.25);
        Sfx.play(level, at, Sfx.IMPACT_HUGE, 1.2f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 2.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.6f, 1.9f);
        // Тряска камеры игрокам в радиусе 24 блоков; участникам — сильнее.
        for (var p : level.players()) {
            double dist = p.position().distanceTo(at);
            if (dist >= 24) continue;
            boolean involved = p == attacker || p == victim;
            // Bystanders get a kick that fades with distance: at 12 blocks, 20 + 30 × 0.5 = 35.
            // The attacker and victim always get 80.
            Fx.kick(p, involved ? 80 : (int) (20 + 30 * (1 - dist / 24)));
            Fx.shake(p, involved ? 16 : 8, involved ? 0.8f : 0.3f);
            if (p == attacker) Fx.hitStop(p, 3, 80);
        }
        // Black Flash fires 2 ticks later, after this damage has been applied.
        Scheduler.later(2, () -> BlackFlash.launch(attacker, victim));
        JJK.devLog("[Frame] glass hit on {} ({} -> {})", victim.getName().getString(), amount, amount * 2.2f + 5.0f * power);
        return amount * 2.2f + 5.0f * power;
    }

    public static void releaseAll() {
        // Film freezes are dropped without end packets, so clients keep their own hold until its
        // stored tick passes.
        for (LivingEntity v : new ArrayList<>(TRAPS.keySet())) {
            Guard.accept("FrameTrap.releaseAll", v, FrameTrap::release);
        }
        TRAPS.clear();
        FILMS.clear();
    }

    /** Удерживаемых не отбрасывает. */
    public static void onKnockBack(LivingKnockBackEvent event) {
        // Server only. Both traps and film freezes cancel knockback.
        if (event.getEntity().level().isClientSide()) return;
        if (framed(event.getEntity())) event.setCanceled(true);
    }

    /** Игроку, начавшему отслеживать цель, досылается текущее состояние рамки и кадра. */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if ((TRAPS.isEmpty() && FILMS.isEmpty()) || !(event.getTarget() instanceof LivingEntity e)) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Looks up the tracked entity directly, so only a root body has state to send. The
        // remaining trap time is TICKS - age.
        Trap t = TRAPS.get(e);
        if (t != null) {
            PacketDistributor.sendToPlayer(sp,
                    new FramePayload(e.getId(), true, t.yaw, TICKS - t.age, true));
        }
        Film f = FILMS.get(e);
        if (f != null) {
            PacketDistributor.sendToPlayer(sp,
                    new FramePayload(e.getId(), true, f.yaw, f.left, false));
        }
    }

    /** При остановке сервера снимаются все рамки и заморозки. */
    public static void onServerStopping(ServerStoppingEvent event) {
        // Same cleanup as releaseAll without Guard, and film freezes again end without packets.
        for (Trap t : new ArrayList<>(TRAPS.values())) release(t.victim);
        TRAPS.clear();
        FILMS.clear();
    }

    private FrameTrap() {}
}
