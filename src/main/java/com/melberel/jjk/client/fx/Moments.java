/*
 * Turns each FxPayload into client-side particle moments. It also offers public builders for
 * sparks, impacts, beams, slashes, lightning, explosions and black flashes, which other code calls
 * directly. handle first drops payloads until a level and sprites exist, sends sound and
 * interceptor patterns elsewhere, then tests specific pattern numbers. Patterns that are still
 * unclaimed pass a distance gate and reach a final switch. Heavy builders are built from light
 * ones (impact reuses sparks, light, ring and smoke) and use Emit.later for delayed beats. Many
 * builders spawn half the requested count themselves and pass the rest to VanillaFx, while the
 * AnimeStyle, AnimeTechFx and Vox toggles swap in other renderers.
 */
package com.melberel.jjk.client.fx;

import com.melberel.jjk.ability.HeavenlyRestriction;
import com.melberel.jjk.client.ClientFx;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.voxel.Vox;
import com.melberel.jjk.client.fx.voxel.VoxShapes;
import com.melberel.jjk.client.fx.voxel.VoxTech;
import com.melberel.jjk.client.gear.FlailRenderer;
import com.melberel.jjk.domain.client.CounterDomainFx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.network.FxPayload;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** 按 {@link FxPayload} 的 pattern 执行客户端粒子时刻. */
public final class Moments {

    /**
     * Shared up axis: the fallback direction for norm and the facing used by every ground-flat
     * decal in this class.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** 按 {@link FxPayload} 的 pattern 分发到各个时刻. */
    public static void handle(FxPayload p) {
        // This gate runs before the sound branch, so pattern 30 sounds are dropped too while no
        // level is loaded or the GLOW sprite is unset.
        if (Minecraft.getInstance().level == null || FxClientSetup.sprites(FxKind.GLOW) == null) {
            return; // 未进世界或精灵尚未就绪, 丢弃
        }
        // Field meaning depends on the pattern: several branches treat components of b as flags
        // (above 0.5 means true) or as truncated integers rather than as a position.
        Vec3 at = p.a();
        Vec3 b = p.b();
        // count, size and speed go to SfxPlayer unchanged, and b.y above 0.5 is the only flag
        // read; a is the sound position.
        if (p.pattern() == 30) { // 技音
            SfxPlayer.play(p.count(), at, p.size(), p.speed(), b.y > 0.5);
            return; // 音不进视觉分支
        }
        // The interceptor sees every non-sound payload before any pattern test below; when it
        // returns true, no other branch runs.
        if (AnimeTechFx.intercept(p)) {
            return;
        }
        // 天与咒缚: 持此咒缚者的蓄力/释放等时刻不播
        if ((p.pattern() == 18 || p.pattern() == 19 || p.pattern() == 102 || p.pattern() == 17)
                && HeavenlyRestriction.isHeavenly(Minecraft.getInstance().level.getEntity(p.count()))) {
            // For these four patterns count is looked up as an entity id in the client level.
            // Pattern 17 can reach the release case in the switch only after passing this check.
            return;
        }
        // 蓄力
        if (p.pattern() == 18) {
            // b.x is read as a float and b.y truncated to an int; without FxOptions the charge is
            // white.
            FxOptions o = opts(p);
            ChargeFx.update(p.count(), at, (float) b.x, (int) b.y, o == null ? 0xFFFFFF : o.color());
            return;
        }
        // 定时气场 + 手焰
        if (p.pattern() == 19) {
            FxOptions o = opts(p);
            // speed is truncated to an int for both calls; the hand flames get size scaled by 0.7
            // and capped at 1, e.g. size 1 gives 0.7 and size 2 gives 1.
            AuraFx.timed(p.count(), o == null ? 0x4080FF : o.color(), (int) p.speed(), p.size());
            HandFlames.timed(p.count(), o == null ? 0x4080FF : o.color(), (int) p.speed(),
                    Math.min(1f, p.size() * 0.7f));
            return;
        }
        // 定时手焰
        if (p.pattern() == 102) {
            FxOptions o = opts(p);
            HandFlames.timed(p.count(), o == null ? 0x5DB4F0 : o.color(), (int) p.speed(), p.size());
            return;
        }
        // 出拳挥动
        if (p.pattern() == 105) {
            // b packs three values: x and z above 0.5 are booleans, and y is passed as a float.
            PunchFx.swing(p.count(), b.x > 0.5, (float) b.y, b.z > 0.5);
            return;
        }
        // 链球打击
        if (p.pattern() == 217) {
            // b.x above 0.5 is the only part of b used here.
            FlailRenderer.strike(p.count(), at, b.x > 0.5);
            return;
        }
        // 投矛
        if (p.pattern() == 218) {
            // The x coordinate of a is truncated to an int and used as a plain integer argument,
            // not as a position.
            FlailRenderer.spearThrown(p.count(), (int) at.x);
            return;
        }
        // 拳击命中
        if (p.pattern() == 106) {
            FxOptions o = opts(p);
            // count equal to 1 acts as a boolean flag here, and b is passed whole.
            PunchFx.hit(at, b, o == null ? 0xFFFFFF : o.color(), p.size(), p.count() == 1);
            return;
        }
        // 附着特效
        if (p.pattern() == 104) {
            FxOptions o = opts(p);
            // b.x and b.y are truncated to ints and passed as separate integer arguments around
            // the position and color.
            Attached.add(p.count(), (int) b.x, at, o == null ? 0xFFFFFF : o.color(), p.size(),
                    (int) b.y);
            return;
        }
        if (p.pattern() == 101) {
            FxOptions o = opts(p);
            Tuff.start(p.count(), p.size(), o == null ? 0x6A1020 : o.color());
            return;
        }
        if (p.pattern() == 186) {
            LightShow.burst(p);
            return;
        }
        if (p.pattern() == 171) {
            CounterDomainFx.add(p);
            return;
        }
        if (p.pattern() == 230) {
            GazeFx.add(p);
            return;
        }
        if (p.pattern() == 245) {
            LoveStarsFx.add(p);
            return;
        }
        if (p.pattern() == 231) {
            ForbiddenAreaFx.add(p);
            return;
        }
        // Runs only after the fixed pattern numbers above, so those patterns never reach VoxTech
        // even if it could take them.
        if (VoxTech.take(p)) {
            return;
        }
        if (TechVisFx.handles(p.pattern())) {
            TechVisFx.add(p);
            return;
        }
        // Set-piece patterns are handled before the distance gate, so they are never culled by it.
        if (SetPiece.is(p.pattern())) {
            SetPieceFx.add(p);
            return;
        }
        // The moment is skipped only when both a and b are far, so a beam or streak with one end
        // near the viewer still renders.
        if (!Emit.near(at) && !Emit.near(b)) {
            return; // 远处时刻不渲染
        }
        // Without FxOptions the switch cases fall back to white and a life of 20.
        FxOptions o = opts(p);
        int color = o == null ? 0xFFFFFF : o.color();
        int life = o == null ? 20 : o.life();
        // 方块碎块按 a 点距离门控
        if (p.pattern() == 100 && !Emit.near(at)) {
            return;
        }

        switch (p.pattern()) {
            // Every detail comes from the options, so without FxOptions this case does nothing.
            case 13 -> { // 自由发射, 所有细节由发射方选
                if (o != null) Emit.spawn(o, at, b);
            }
            // Cases that spawn many particles pass count through Emit.n, while the cases below
            // that use count as an id, life or flag pass it raw.
            case 14 -> sparks(at, b, color, Emit.n(p.count()), p.speed(), p.size());
            case 15 -> gather(at, color, p.size(), Emit.n(p.count()), life);
            case 16 -> impact(at, b, color, p.size());
            // Reaching this case means the caster was not heavenly-restricted, by the check above.
            case 17 -> release(at, b, color, p.size(), p.count()); // count=施放者
            // count is the beam life; in the slash case below, speed is the roll in degrees and
            // count is the life.
            case 20 -> beam(at, b, color, p.size(), p.count());
            case 21 -> slash(at, b, color, p.speed(), p.count());
            // count equal to 1 selects the dark bolt, and depth 2 allows forks of forks.
            case 22 -> lightning(at, b, color, p.size(), p.count() == 1, 2);
            case 23 -> glyphs(at, color, p.size(), p.count(), life,
                    o == null ? 0.3f : o.size());
            case 24 -> shockwave(at, b, color, p.size(), p.count());
            case 25 -> smoke(at, color, p.size(), Emit.n(p.count()),
                    o == null ? 0.6f : o.size());
            case 26 -> embers(at, color, p.size(), Emit.n(p.count()));
            case 27 -> debris(at, b, color, p.size(), Emit.n(p.count()));
            case 28 -> dustWave(at, p.size(), Emit.n(p.count()));
            case 29 -> streaks(at, b, color, Emit.n(p.count()));
            case 31 -> hit(at, b, color, p.size());                                  // b=方向
            case 32 -> explosion(at, color, o == null ? 0xFFE0B0 : o.color2(), p.size());
            // count is a life here, floored at 2.
            case 33 -> flash(at, color, p.size(), Math.max(2, p.count()));
            // The sender adds one to the entity id so that a count of 0 decodes to -1, meaning no
            // target; e.g. count 43 targets entity 42.
            case 34 -> blackFlash(at, b, p.size(), p.count() - 1); // 命中实体 id+1, 无目标时为 -1
            case 100 -> { // b=抛出速度, speed 取绝对值为寿命, 负值为灼热
                BlockState st = p.particle() instanceof BlockParticleOption bo ? bo.getState() : null;
                // The magnitude of speed is the chunk life and its sign is a flag: speed -40 gives
                // life 40 with hot true, and speed 40 gives life 40 with hot false.
                int chunkLife = (int) Math.abs(p.speed());
                boolean hot = p.speed() < 0f;
                // The launch speed comes from the length of b; BlockChunks also receives b itself.
                double sp = b.length();
                // A non-block particle or an air state is passed as null.
                BlockChunks.burst(st != null && !st.isAir() ? st : null, at, b, p.count(),
                        (float) sp, p.size(), chunkLife, hot);
            }
            case 103 -> light(at, color, p.size(), Math.max(2, p.count()));
            default -> {
            }
        }
    }

    /**
     * Returns null whenever the payload's particle is not FxOptions; every caller supplies its own
     * fallback for that case.
     */
    private static FxOptions opts(FxPayload p) {
        return p.particle() instanceof FxOptions o ? o : null;
    }

    /**
     * The threshold is on squared length, so vectors shorter than 0.001 take the fallback instead
     * of being normalised.
     */
    private static Vec3 norm(Vec3 v, Vec3 fallback) {
        // 极小向量不做 normalize, 改用 fallback
        return v.lengthSqr() < 1.0e-6 ? fallback : v.normalize();
    }

    /** 本类自播的份额: 向上取半, 余下交给 VanillaFx. */
    private static int half(int count) {
        // Rounds up, so this class never gets less than VanillaFx: count 5 gives 3 here and 2
        // there, count 1 gives 1 and 0, count 0 gives 0 and 0.
        return (count + 1) / 2;
    }

    /** 冲击火星: 沿 dir 散射, 零向量时各向同性. */
    public static void sparks(Vec3 at, Vec3 dir, int color, int count, float speed, float spread) {
        // A zero dir gives each spark its own random direction. Otherwise each spark is the base
        // direction plus a random unit vector scaled by spread times 1.2, renormalised, so spread
        // 0 sends them all along dir.
        boolean omni = dir.lengthSqr() < 1.0e-6;
        Vec3 d0 = omni ? UP : dir.normalize();
        int mine = half(count);
        // The cooled end color is computed once for the whole burst: the base color mixed 55%
        // toward a dark value.
        int cool = Emit.mix(color, 0x301008, 0.55f);
        for (int i = 0; i < mine; i++) {
            Vec3 d = omni ? Emit.randomDir()
                    : d0.add(Emit.randomDir().scale(spread * 1.2)).normalize();
            // Per-spark speed is the given speed times a random factor from 0.45 to 1.15.
            Vec3 v = d.scale(speed * Emit.rf(0.45f, 1.15f));
            // About 30% of sparks are heavy: base life 12 against 6, gravity 0.9 against 0.6, and
            // less drag (0.93 against 0.87).
            boolean heavy = Emit.R.nextFloat() < 0.3f; // 重火星: 更长寿, 更重
            Emit.spawn(Emit.b(FxKind.SPARK).color(color).to(cool)
                    .size(Emit.rf(0.035f, 0.07f), 0.01f)
                    .life((heavy ? 12 : 6) + Emit.R.nextInt(8))
                    .gravity(heavy ? 0.9f : 0.6f).drag(heavy ? 0.93f : 0.87f)
                    .collide().streak().hot().build(), at, v)
                    .bright(0.85f);
        }
        // VanillaFx receives the raw dir, not the normalised one, and the remaining count after
        // rounding up.
        VanillaFx.sparks(at, dir, color, count - mine, speed, spread);
    }

    /** 蓄力汇聚: 粒子从球面飞向中心, 颜色渐变向白. */
    public static void gather(Vec3 center, int color, float radius, int count, int life) {
        // Motes start still and are pulled to the center by attract, so their travel time, not
        // their velocity, sets how they converge.
        int mine = half(count);
        for (int i = 0; i < mine; i++) {
            // Start points lie 60% to 100% of the radius out from the center in a random
            // direction.
            Vec3 from = center.add(Emit.randomDir().scale(radius * Emit.rf(0.6f, 1.0f)));
            Emit.spawn(Emit.b(FxKind.MOTE).color(color).to(0xFFFFFF)
                            .size(Emit.rf(0.05f, 0.08f), 0.02f)
                            .life((int) (life * Emit.rf(0.7f, 1.0f)))
                            .glowing().attract(center).hold().build(), from, Vec3.ZERO);
        }
        VanillaFx.gather(center, color, radius, count - mine);
    }

    /** 爆闪: 白核 + 彩色晕圈 + 星芒, 再加一次光照. */
    public static void flash(Vec3 at, int color, float size, int life) {
        // The white core life is life - 1, floored at 2; the halo gets 1.5 times life and the
        // flare half, floored at 2.
        Emit.spawn(Emit.b(FxKind.CORE).color(0xFFFFFF).to(color)
                .size(size * 0.22f, size * 0.55f).life(Math.max(2, life - 1))
                .easeOut().flash().build(), at).bright(0.8f);
        // 彩色晕圈比白核更长寿
        Emit.spawn(Emit.b(FxKind.GLOW).color(color)
                .size(size * 0.9f, size * 1.7f).life((int) (life * 1.5f)).easeOut().flash()
                .build(), at).bright(0.26f);
        // 星芒短命 + 随机滚转
        Emit.spawn(Emit.b(FxKind.FLARE).color(0xFFFFFF).to(color)
                .size(size * 0.35f, size * 0.8f).life(Math.max(2, life / 2)).easeOut().flash()
                .randomRoll().build(), at).bright(0.45f);
        // Each flash also lights the area: size 1 gives a light radius of 3.7 and life + 4.
        light(at, color, 1.5f + size * 2.2f, life + 4);
        VanillaFx.flash(at, color, size);
    }

    /** 光源: 光照脉冲, 地面光斑(随环境越暗越亮), 以及近距离时的镜头光晕. */
    public static void light(Vec3 at, int color, float radius, int life) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // The ground scan depth grows with radius but is capped at 12: radius 3.7 scans 5 blocks,
        // radius 20 scans 12.
        Vec3 g = groundBelow(level, at, (int) Math.min(12, 2 + radius));

        // Raw local brightness from 0 to 15 is scaled to 0..1.
        float ambient = level.getMaxLocalRawBrightness(BlockPos.containing(at)) / 15f;
        // darker surroundings give stronger ground decals: ambient 0 gives 1.10, clamped to 1.0,
        // while full brightness gives 0.15, and the floor is 0.12.
        float dark = Mth.clamp(1.10f - ambient * 0.95f, 0.12f, 1.0f);
        // Pulse strength is 6 + 0.9 × radius, rounded, e.g. radius 3.7 gives 9; its duration is
        // floored at 3.
        TechLight.pulse(at, Math.round(6 + radius * 0.9f), Math.max(3, life));
        if (g != null) {
            // 离地越高光斑越淡
            float fall = (float) Mth.clamp(1.0 - (at.y - g.y) / (radius + 1.0f), 0.15, 1.0) * dark;
            Emit.spawn(Emit.b(FxKind.GLOW).color(color)
                    .size(radius * 0.55f, radius * 0.8f).life(life).flat(UP).easeOut().flash()
                    .build(), g.add(0, 0.04, 0)).bright(0.22f * fall);
            Emit.spawn(Emit.b(FxKind.GLOW).color(Emit.mix(color, 0xFFFFFF, 0.5f))
                    .size(radius * 0.2f, radius * 0.35f).life(Math.max(2, life / 2))
                    .flat(UP).easeOut().flash().build(), g.add(0, 0.05, 0)).bright(0.30f * fall);
        }
        // This glow at the light's own position is spawned even when no ground was found.
        Emit.spawn(Emit.b(FxKind.GLOW).color(color).size(radius * 0.25f, radius * 0.4f)
                .life(life).easeOut().flash().build(), at).bright(0.12f);
        // 镜头光晕: 距离越近、越正对光源越强
        Minecraft mc = Minecraft.getInstance();
        Camera cam = mc.gameRenderer.mainCamera();
        Vec3 to = at.subtract(cam.position());
        double dist = to.length();
        double reach = radius * 3.5;
        if (dist < reach) {
            // Camera forward is the camera rotation applied to -Z.
            Vector3f f = cam.rotation().transform(new Vector3f(0, 0, -1));
            // facing is the cosine between the camera's forward and the direction to the light;
            // when the light is at the camera it counts as fully faced, which avoids dividing by
            // zero.
            double facing = dist < 0.001 ? 1 : (to.x * f.x + to.y * f.y + to.z * f.z) / dist;
            // Strength falls linearly to 0 at reach and is weighted by 0.2 + 0.8 × facing, clamped
            // to 0..1. At half reach, facing straight on gives 0.5; a light behind the camera
            // (facing -0.25 or less) gives 0.
            float k = (float) ((1.0 - dist / reach) * Mth.clamp(facing * 0.8 + 0.2, 0.0, 1.0));
            // Small lights are scaled down by radius/6 up to 1, so radius 3 halves k; flares with
            // k at or below 0.05 are skipped, and the flare life is at least 4.
            if (k > 0.05f) ClientFx.lens(color, Math.min(1f, k * Math.min(1.0f, radius / 6.0f)), Math.max(4, life / 2));
        }
    }

    private static void ring(Vec3 at, Vec3 n, int color, float radius, int life) {
        // Life is floored at 4 and the thin ring lasts three quarters of it, so it fades before
        // the wave.
        int l = Math.max(4, life);
        // The wave's end size is radius / 0.86, larger than the ring's end size of radius.
        Emit.spawn(Emit.b(FxKind.SHOCKWAVE).color(0xFFFFFF).to(color)
                        .size(0.25f, radius / 0.86f).life(l)
                        .flat(n).easeOut().flash().randomRoll().build(), at)
                .bright(0.7f);
        Emit.spawn(Emit.b(FxKind.RING).color(color)
                .size(0.2f, radius).life((int) (l * 0.75f)).flat(n).easeOut().flash().build(), at)
                .bright(0.5f);
    }

    /** 冲击环: 动画档走 AnimeCues, 否则为扩散环. */
    public static void shockwave(Vec3 at, Vec3 axis, int color, float radius, int life) {
        // A zero or tiny axis makes the ring horizontal.
        Vec3 n = norm(axis, UP);
        // The anime cue replaces the particle ring, with its life floored at 6; VanillaFx runs in
        // both cases.
        if (AnimeTechFx.on()) {
            AnimeCues.cue(10, at, n, radius, color, Math.max(6, life), 0f);
        } else {
            ring(at, n, color, radius, life);
        }
        ClientLevel level = Minecraft.getInstance().level;
        // Gets the ground point within 3 blocks, or null when there is no level or no ground.
        VanillaFx.shockwave(at, n, radius, level == null ? null : groundBelow(level, at, 3));
    }

    /** 烟团: 在半径内散布, 缓慢上浮. */
    public static void smoke(Vec3 at, int color, float radius, int count, float size) {
        int mine = half(count);
        // Body puffs are the color mixed 45% toward black, and all puffs end 65% toward black.
        int dark = Emit.mix(color, 0, 0.45f);
        for (int i = 0; i < mine; i++) {
            Vec3 off = Emit.randomDir().scale(radius * Emit.R.nextFloat());
            // Each puff drifts outward along its own offset at 0.015 to 0.05 and rises at 0.018 to
            // 0.043 per tick.
            Vec3 v = off.normalize().scale(0.015 + Emit.R.nextFloat() * 0.035)
                    .add(0, 0.018 + Emit.R.nextFloat() * 0.025, 0);
            float s = size * Emit.rf(0.75f, 1.3f);
            // About 65% of puffs use the darker body color at alpha 0.88; the rest keep the
            // original color at 0.7.
            boolean body = Emit.R.nextFloat() < 0.65f; // 主体用暗色, 其余用原色
            Emit.spawn(Emit.b(FxKind.SMOKE).color(body ? dark : color).to(Emit.mix(color, 0, 0.65f))
                    .size(s * 0.45f, s * 1.7f).life(34 + Emit.R.nextInt(30))
                    .gravity(-0.025f).drag(0.93f).easeOut().lit()
                    .spin(Emit.rf(-0.025f, 0.025f)).build(), at.add(off), v)
                    .alpha(body ? 0.88f : 0.7f);
        }
        VanillaFx.smoke(at, color, radius, count - mine);
    }

    /** 烟灰: 缓慢飘落的深色碎片. */
    public static void soot(Vec3 at, float radius, int count) {
        // Soot is entirely drawn here; no share goes to VanillaFx.
        for (int i = 0; i < count; i++) {
            // Positions fill a box radius wide on each horizontal axis and from at up to 0.8 ×
            // radius above it, so soot starts at or above at.
            Vec3 pos = at.add(Emit.rf(-radius, radius), Emit.rf(0f, radius * 0.8f),
                    Emit.rf(-radius, radius));
            Emit.spawn(Emit.b(FxKind.SHARD)
                    .color(Emit.R.nextFloat() < 0.3f ? 0x3A3430 : 0x141212)
                    .size(Emit.rf(0.02f, 0.04f))
                    .life(40 + Emit.R.nextInt(40)).gravity(0.08f)
                    .drag(0.94f).spin(Emit.rf(-0.3f, 0.3f)).collide().lit()
                    .hold().randomSprite().build(),
                    pos, new Vec3(Emit.R.nextGaussian() * 0.02, 0.02, Emit.R.nextGaussian() * 0.02));
        }
    }

    /** 焦土: 贴地的暗圆焦痕 + 一层烟. */
    public static void scorch(Vec3 ground, float radius, int life) {
        // Both layers are held flat on UP, slightly above the ground point, so they stay in place
        // as a lasting mark for the given life.
        Emit.spawn(Emit.b(FxKind.GLOW).color(0x000000).size(radius * 0.8f, radius)
                        .life(life).flat(UP).hold().dark().randomRoll().build(),
                ground.add(0, 0.03, 0)).alpha(0.55f);
        Emit.spawn(Emit.b(FxKind.SMOKE).color(0x0A0808).size(radius * 0.5f)
                        .life(life).flat(UP).hold().randomRoll().build(),
                ground.add(0, 0.035, 0)).alpha(0.4f);
    }

    /** 贴地暗色冲击环 + 彩色细环. */
    public static void shockwaveDark(Vec3 at, int color, float radius, int life) {
        // Unlike ring, this life is not floored, and the colored ring lasts 80% of it.
        Emit.spawn(Emit.b(FxKind.SHOCKWAVE).color(0x000000).size(0.3f, radius / 0.86f)
                        .life(life).flat(UP).easeOut().dark().randomRoll().build(), at)
                .alpha(0.3f);
        Emit.spawn(Emit.b(FxKind.RING).color(color).size(0.2f, radius).life((int) (life * 0.8f))
                .flat(UP).easeOut().flash().build(), at.add(0, 0.02, 0)).bright(0.35f);
    }

    /** 余烬: 慢速飘散的发光火点. */
    public static void embers(Vec3 at, int color, float radius, int count) {
        // When the budget declines, the VanillaFx share is skipped as well, so nothing is spawned.
        if (!FxBudget.extras()) return; // 装饰件, 预算不足时跳过
        int mine = half(count);
        for (int i = 0; i < mine; i++) {
            Vec3 off = Emit.randomDir().scale(radius * Emit.R.nextFloat());
            Vec3 v = Emit.randomDir().scale(Emit.rf(0.03f, 0.12f))
                    .add(0, 0.05 + Emit.R.nextFloat() * 0.07, 0);
            Emit.spawn(Emit.b(FxKind.MOTE).color(color).to(0x2A0600)
                            .size(Emit.rf(0.02f, 0.045f), 0f)
                            .life(24 + Emit.R.nextInt(30))
                            // 四成下落, 六成缓缓上浮
                            .gravity(Emit.R.nextFloat() < 0.4f ? 0.25f : -0.03f).drag(0.95f)
                            .collide().glowing().flicker().hot().build(), at.add(off), v)
                            .bright(0.9f);
        }
        VanillaFx.embers(at, color, radius, count - mine);
    }

    /** 向下最多 4 格取首个非空气方块的地图色, 取不到或为 0 时用默认土色. */
    private static int groundColor(ClientLevel level, Vec3 at) {
        // Checks the block containing at and up to three below it; air is skipped.
        BlockPos p = BlockPos.containing(at);
        for (int i = 0; i < 4; i++) {
            BlockState s = level.getBlockState(p);
            if (!s.isAir()) {
                // A map color value of 0 is treated the same as finding no block.
                int c = s.getMapColor(level, p).col;
                return c == 0 ? 0x8A8070 : c;
            }
            p = p.below();
        }
        return 0x8A8070;
    }

    /** 自 at 向下扫描 scan 格找首个下方非空气的位置, 返回略高于其表面的点; 找不到返回 null. */
    @Nullable
    private static Vec3 groundBelow(ClientLevel level, Vec3 at, int scan) {
        // Each step tests the block below p, so a solid block directly under at is found on the
        // first step.
        BlockPos p = BlockPos.containing(at);
        for (int i = 0; i < scan; i++) {
            // The y is the top of the solid block plus 0.05 and x,z keep at's values: at.y 65.3
            // over a solid block at 64 gives 65.05. scan 0 returns null.
            if (!level.getBlockState(p.below()).isAir())
                return new Vec3(at.x, p.getY() + 0.05, at.z);
            p = p.below();
        }
        return null;
    }

    /** 碎屑: color 为 0 时取地面颜色, 并只自播一半, 余下交原版方块碎片. */
    public static void debris(Vec3 at, Vec3 dir, int color, float speed, int count) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // A color of 0 means sample the ground color instead.
        int c = color == 0 ? groundColor(level, at) : color;
        Vec3 d0 = norm(dir, UP);
        // Only ground-colored debris is split with VanillaFx; an explicit color spawns the full
        // count here.
        int mine = color == 0 ? half(count) : count;
        for (int i = 0; i < mine; i++) {
            Vec3 d = d0.add(Emit.randomDir().scale(0.75)).normalize();
            // Keeps chips rising: a y component under 0.15 is replaced with 0.15 to 0.45 and the
            // vector renormalised.
            if (d.y < 0.15) d = new Vec3(d.x, 0.15 + Emit.R.nextFloat() * 0.3, d.z).normalize();
            int shade = Emit.mix(c, 0, Emit.R.nextFloat() * 0.35f); // 每块随机明暗
            Emit.spawn(Emit.b(FxKind.SHARD).color(shade)
                    .size(Emit.rf(0.05f, 0.1f))
                    .life(30 + Emit.R.nextInt(30))
                    .gravity(1.1f).drag(0.98f).collide().lit().hold()
                    .spin(Emit.rf(-0.35f, 0.35f)).build(), at, d.scale(speed * Emit.rf(0.5f, 1f)));
        }
        if (color == 0) VanillaFx.blockChips(at, d0, count - mine, speed * 1.2f);
    }

    /** 尘浪: 落点贴地一圈尘团向外扩散. */
    public static void dustWave(Vec3 center, float radius, int puffs) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // With no ground within 5 blocks the wave is dropped entirely, including the VanillaFx
        // share.
        Vec3 g = groundBelow(level, center, 5);
        if (g == null) return;
        int c = Emit.mix(groundColor(level, g), 0xB8B0A0, 0.45f); // 地色掺浅灰
        int mine = half(puffs);
        for (int i = 0; i < mine; i++) {
            // Puffs are spread evenly with up to half a slot of jitter: mine 4 puts them near 0,
            // 90, 180 and 270 degrees, each shifted by up to 45. The loop body runs only when mine
            // is positive, so the division is safe.
            double ang = (i + Emit.R.nextFloat() * 0.5) / mine * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // Puff size grows with radius: radius 5 multiplies the random base by 1.1.
            float s = Emit.rf(0.35f, 0.6f) * (0.7f + radius * 0.08f);
            Emit.spawn(Emit.b(FxKind.SMOKE).color(c).to(Emit.mix(c, 0x606060, 0.3f))
                            .size(s * 0.5f, s * 1.6f).life(26 + Emit.R.nextInt(18))
                            .drag(0.88f).easeOut().lit().build(),
                            g.add(dir.scale(0.4)).add(0, 0.2, 0),
                            dir.scale(radius * 0.12).add(0, 0.015, 0))
                            .alpha(0.75f);
        }
        // VanillaFx gets the ground point rather than the original center.
        VanillaFx.groundRing(g, radius, puffs - mine);
    }

    /** 流光: 沿 from→to 散布的短命光条. */
    public static void streaks(Vec3 from, Vec3 to, int color, int count) {
        Vec3 d = to.subtract(from);
        Vec3 dir = norm(d, UP);
        // Rounds the one-third share down: count 9 gives 6 here and 3 to VanillaFx, and count 2
        // gives 2 and 0.
        int mine = Math.max(1, count - count / 3); // 约三分之二自播, 余下交 VanillaFx
        for (int i = 0; i < mine; i++) {
            // Each streak is placed at a uniform random point along the segment, then jittered up
            // to 0.35 in any direction.
            Vec3 pos = from.add(d.scale(Emit.R.nextDouble())).add(Emit.randomDir().scale(0.35));
            Emit.spawn(Emit.b(FxKind.SPARK).color(0xFFFFFF).to(color)
                            .size(Emit.rf(0.08f, 0.13f), 0.02f)
                            .life(5 + Emit.R.nextInt(4)).drag(0.8f).streak()
                            .flash().build(), pos, dir.scale(Emit.rf(0.4f, 0.8f)))
                            .bright(0.6f);
        }
        VanillaFx.streaks(from, to, count - mine);
    }

    /** 轻命中: 星芒 + 白核 + 火星. */
    public static void hit(Vec3 at, Vec3 dir, int color, float s) {
        // d is only a fallback: sparks receives a zero vector for an undirected hit so they
        // scatter in all directions rather than upward.
        Vec3 d = norm(dir, UP);
        Emit.spawn(Emit.b(FxKind.FLARE).color(0xFFFFFF).to(color)
                        .size(0.08f * s + 0.06f, 0.18f * s + 0.15f).life(3)
                        .easeOut().flash().randomRoll().build(), at)
                .bright(0.6f);
        Emit.spawn(Emit.b(FxKind.CORE).color(0xFFFFFF).to(color)
                        .size(0.05f * s + 0.04f, 0.14f * s + 0.1f).life(3)
                        .easeOut().flash().build(), at)
                .bright(0.7f);
        // Spark count grows with s; s 2 passes 6 to Emit.n.
        sparks(at, dir.lengthSqr() < 1e-6 ? Vec3.ZERO : d, color,
                Emit.n(3.0f + 1.5f * s), 0.25f + 0.1f * s, 0.55f);
        // Only hits of strength 1.2 or more add a light, with radius 1.5 + s and life 5.
        if (s >= 1.2f) light(at, color, 1.5f + s, 5);
        if (AnimeStyle.on(AnimeStyle.Category.IMPACTS))
            AnimeImpact.hit(at, dir, color, 0.22f + 0.08f * s, 4);
        VanillaFx.hit(at, dir, color, s);
    }

    /** 重命中: 爆点、光照、冲击环、火星, 以及落地时的尘团、碎块与焦痕. */
    public static void impact(Vec3 at, Vec3 dir, int color, float s) {
        Vec3 d = norm(dir, UP);
        boolean directed = dir.lengthSqr() > 1e-6;
        // Base life grows with strength and is truncated: s 1 gives 7, s 2.5 gives 10.
        int l = (int) (5.0f + 2.0f * s);
        // 中心爆点
        Emit.spawn(Emit.b(FxKind.CORE).color(0xFFFFFF).to(color)
                .size(0.18f * s, 0.6f * s + 0.12f).life(l).easeOut().flash()
                .build(), at).bright(0.85f);
        Emit.spawn(Emit.b(FxKind.GLOW).color(color)
                .size(0.5f * s, 1.5f * s).life(l + 5).easeOut().flash()
                .build(), at).bright(0.24f);
        Emit.spawn(Emit.b(FxKind.FLARE).color(0xFFFFFF).to(color)
                .size(0.25f * s, 0.8f * s).life(Math.max(3, l - 2)).easeOut().flash()
                .randomRoll().build(), at).bright(0.5f);
        // Light radius 2 + 2.5 × s: s 2 gives 7; its life outlasts the core by 6.
        light(at, color, 2.0f + 2.5f * s, l + 6);
        // Only s 1 or more adds the two-layer ring, which faces the hit direction or UP.
        if (s >= 1.0f) ring(at, d, color, 1.2f + 1.1f * s, 8 + (int) (2 * s));
        if (AnimeStyle.on(AnimeStyle.Category.IMPACTS)) {
            Vec3 front = PenStrokes.front(at, 0.3);
            // The flag argument is 5, or 7 once s reaches 0.8, and the size uses s capped at 3.
            AnimeImpact.hit(front, dir, color, 0.45f + 0.35f * Math.min(3, s), 5 | (s >= 0.8f ? 2 : 0));
            if (s >= 1.0f)
                PenStrokes.burst(front, 0.5f * s, 1.8f * s, 14, 0.022f, -1, 0.3f);
        }
        // Vox shapes are added only when anime impacts are off, so the two styles never stack.
        if (Vox.on() && !AnimeStyle.on(AnimeStyle.Category.IMPACTS))
            VoxShapes.impact(at, dir, color, s);

        // Undirected hits scatter sparks in all directions with a wider spread.
        sparks(at, directed ? d : Vec3.ZERO, color, Emit.n(6.0f + 7.0f * s),
                0.3f + 0.22f * s, directed ? 0.55f : 0.9f);
        // 有向重击: 沿命中方向的长光条
        if (directed && s >= 0.8f) {
            for (int i = 0; i < Emit.n(2.0f + 2.0f * s); i++) {
                Vec3 v = d.add(Emit.randomDir().scale(0.3)).normalize()
                        .scale(Emit.rf(0.5f, 1f) * (0.6f + 0.25f * s));
                Emit.spawn(Emit.b(FxKind.SPARK).color(0xFFFFFF).to(color)
                        .size(0.12f + 0.05f * s, 0.02f).life(4 + Emit.R.nextInt(3)).drag(0.75f)
                        .streak().flash().build(), at, v)
                        .bright(0.7f);
            }
        }
        // Smoke starts one tick later and only for s 1 or more; the lambda captures at and s as
        // they are now.
        if (s >= 1.0f) Emit.later(1, () -> smoke(at, 0x221F1E, 0.4f * s,
                Emit.n(2.0f + 2.0f * s), 0.35f + 0.25f * s));
        // 地表接触: 尘团、碎块、碎屑, 重击留焦痕
        ClientLevel level = Minecraft.getInstance().level;
        Vec3 g = null;
        // g is assigned inside the condition, so it stays null without a level, below s 0.8, or
        // with no ground within 3 blocks, and VanillaFx.impact then receives null.
        if (level != null && s >= 0.8f && (g = groundBelow(level, at, 3)) != null) {
            Vec3 gg = g;
            int c = Emit.mix(groundColor(level, gg), 0x9A9082, 0.4f);
            for (int i = 0; i < Emit.n(3.0f + 2.0f * s); i++) {
                double ang = Emit.R.nextDouble() * Math.PI * 2;
                Vec3 dir2 = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                float ps = Emit.rf(0.35f, 0.6f) * (0.7f + s * 0.2f);
                Emit.spawn(Emit.b(FxKind.SMOKE).color(c).to(Emit.mix(c, 0x302C28, 0.5f))
                                .size(ps * 0.5f, ps * 1.7f).life(28 + Emit.R.nextInt(20))
                                .drag(0.88f).easeOut().lit().build(),
                                gg.add(dir2.scale(0.4)).add(0, 0.2, 0),
                                dir2.scale((1.5f + 1.6f * s) * 0.12).add(0, 0.015, 0))
                                .alpha(0.72f);
            }
            // 方块碎块: 有向时朝命中方向的反向抛出
            Vec3 blow = directed ? new Vec3(-d.x, Math.abs(d.y) + 0.6, -d.z) : UP;
            // Chunks are thrown back against a directed hit with an upward bias: d (1,0,0) gives
            // (-1, 0.6, 0). Undirected hits throw straight up. The count is 2 + 3s truncated, e.g.
            // 5 at s 1.
            BlockChunks.burst(null, gg, blow, (int) (2 + 3 * s),
                    0.22f + 0.10f * s, 0.07f + 0.025f * Math.min(3, s),
                    50 + (int) (15 * s), false);
            int chips = Emit.n(2.0f + 3.0f * s);
            for (int i = 0; i < chips; i++) {
                Vec3 dd = UP.add(Emit.randomDir().scale(0.75)).normalize();
                Emit.spawn(Emit.b(FxKind.SHARD)
                        .color(Emit.mix(groundColor(level, gg), 0, Emit.R.nextFloat() * 0.35f))
                        .size(Emit.rf(0.04f, 0.08f))
                        .life(30 + Emit.R.nextInt(30)).gravity(1.1f).drag(0.98f)
                        .collide().lit().hold().spin(Emit.rf(-0.35f, 0.35f))
                        .randomSprite().build(), gg, dd.scale((0.3f + 0.12f * s) * Emit.rf(0.5f, 1f)));
            }
            // Only s 2 or more leaves a scorch mark; its radius and life grow with s.
            if (s >= 2.0f) scorch(gg, 0.8f + 0.5f * s, 80 + (int) (20 * s));
        }
        VanillaFx.impact(at, dir, color, s, g);
        // Embers arrive 3 ticks later, only for s 1.5 or more, tinted 30% toward a warm color.
        if (s >= 1.5f)
            Emit.later(3, () -> embers(at, Emit.mix(color, 0xFFC080, 0.3f),
                    0.8f * s, Emit.n(5.0f + 3.0f * s)));
        // Soot follows 6 ticks after the hit, only for the heaviest hits.
        if (s >= 2.0f)
            Emit.later(6, () -> soot(at, 1.0f + 0.6f * s, Emit.n(4.0f + 3.0f * s)));
        // Runs for every impact regardless of strength.
        BattleAmbience.bigHit(at, s);
    }

    /** 释放蓄力: 停止施放者的蓄力特效, 在释放点打出核心、环与火星. */
    public static void release(Vec3 at, Vec3 dir, int color, float s, int casterId) {
        // A negative caster id skips stopping any charge.
        if (casterId >= 0) ChargeFx.stop(casterId, true);
        Vec3 d = norm(dir, UP);
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // 离镜头太近时前移并缩小, 避免糊脸
        if (at.distanceTo(cam) < 1.4) {
            // A release closer than 1.4 to the camera moves 1.2 along d and shrinks to 60%
            // strength; e.g. s 2 becomes 1.2 for all effects below.
            at = at.add(d.scale(1.2));
            s *= 0.6f;
        }
        // The anime path returns early and skips Vox, the particle layers, the motes and
        // VanillaFx; only a lighter spark burst runs.
        if (AnimeTechFx.on()) {
            AnimeCues.release(at, d, color, s);
            sparks(at, d, color, Emit.n(3.0f + 3.0f * s), 0.35f + 0.3f * s, 0.35f);
            return;
        }
        if (Vox.on()) VoxShapes.release(at, d, color, s);
        Emit.spawn(Emit.b(FxKind.CORE).color(0xFFFFFF).to(color)
                        .size(0.12f + 0.08f * s, 0.35f + 0.25f * s).life(5)
                        .easeOut().flash().build(), at)
                .bright(0.8f);
        Emit.spawn(Emit.b(FxKind.RING).color(0xFFFFFF).to(color)
                        .size(0.1f, 0.6f + 0.5f * s).life(8)
                        .flat(d).easeOut().flash().build(), at.add(d.scale(0.2)))
                .bright(0.6f);
        Emit.spawn(Emit.b(FxKind.SHOCKWAVE).color(color)
                        .size(0.1f, 0.45f + 0.4f * s).life(10)
                        .flat(d).easeOut().flash().randomRoll().build(), at.add(d.scale(0.45)))
                .bright(0.55f);
        sparks(at, d, color, Emit.n(4.0f + 5.0f * s), 0.35f + 0.3f * s, 0.35f);
        // A few slow glowing motes drift forward along d with small random scatter.
        for (int i = 0; i < Emit.n(2.0f + 2.0f * s); i++) {
            Vec3 v = d.scale(Emit.rf(0.05f, 0.2f)).add(Emit.randomDir().scale(0.06));
            Emit.spawn(Emit.b(FxKind.MOTE).color(color).size(Emit.rf(0.04f, 0.07f), 0f)
                            .life(10 + Emit.R.nextInt(8)).drag(0.9f).glowing().build(), at, v)
                    .bright(0.7f);
        }
        VanillaFx.release(at, d, color, s);
    }

    /** 射束: 沿 from→to 按间距叠放光层, 两端加喷口与命中点. */
    public static void beam(Vec3 from, Vec3 to, int color, float width, int life) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Zero-length beams return before any part, including VanillaFx.
        if (len < 1.0e-3) return;
        Vec3 dir = d.scale(1.0 / len);
        int l = Math.max(2, life);
        // 间距随长度放宽, 长束最多约 90 层
        double spacing = Math.max(width * 0.55, len / 90.0);
        if (AnimeStyle.on(AnimeStyle.Category.BEAMS)) {
            AnimeTechFx.beamMoment(from, to, color, width * 0.5f, l);
        } else {
            // Layer spacing is at least 0.55 × width and at least len/90: width 0.5 and len 30
            // gives 0.333, about 91 layers; len 10 gives 0.275, about 37 layers. The <= bound
            // places a layer at t 0 and possibly one at the far end.
            for (double t = 0; t <= len; t += spacing) {
                Vec3 p = from.add(dir.scale(t));
                // 外层柔光 + 内层白芯
                Emit.spawn(Emit.b(FxKind.GLOW).color(color)
                                .size(width * 0.8f, width * 0.5f).life(l + 2).flash().build(), p)
                        .bright(0.28f);
                // The core is offset half a spacing forward so cores sit between glow layers.
                Emit.spawn(Emit.b(FxKind.CORE).color(0xFFFFFF).to(color)
                                .size(width * 0.3f, width * 0.1f).life(l).flash().build(),
                        p.add(dir.scale(spacing * 0.5))).bright(0.85f);
            }
        }
        // Muzzle and hit cores are drawn only in the particle style; the anime beam supplies its
        // own.
        if (!AnimeStyle.on(AnimeStyle.Category.BEAMS)) {
            // 发射口 + 命中点
            Emit.spawn(Emit.b(FxKind.RING).color(color)
                            .size(width * 0.8f, width * 2.2f).life(l + 3).flat(dir).easeOut().flash()
                            .build(), from).bright(0.45f);
            Emit.spawn(Emit.b(FxKind.CORE).color(0xFFFFFF).to(color)
                            .size(width * 1.1f, width * 0.8f).life(l + 2).flash().build(), from)
                    .bright(0.8f);
            Emit.spawn(Emit.b(FxKind.CORE).color(0xFFFFFF).to(color)
                            .size(width * 0.8f, width * 1.4f).life(l + 2).easeOut().flash().build(), to)
                    .bright(0.7f);
        }
        if (Vox.on() && !AnimeStyle.on(AnimeStyle.Category.BEAMS))
            VoxShapes.beamChips(from, to, color, width);
        // 命中点随机火星、烟与光照
        if (Emit.R.nextFloat() < 0.7f) sparks(to, dir.scale(-1), color, Emit.n(3.0f), 0.35f, 0.8f);
        // The hit-point extras are independent rolls each time beam runs: sparks 70% of calls,
        // smoke 25%, light 35%. A beam re-sent each tick therefore flickers at its end.
        if (Emit.R.nextFloat() < 0.25f)
            Emit.spawn(Emit.b(FxKind.SMOKE).color(0x201C1C).size(width * 0.6f, width * 2)
                            .life(22 + Emit.R.nextInt(10)).gravity(-0.03f)
                            .drag(0.92f).easeOut().lit().build(),
                            to, new Vec3(0, 0.03, 0)).alpha(0.6f);
        if (Emit.R.nextFloat() < 0.35f) light(to, color, 2.0f + width * 4.0f, 4);
        VanillaFx.beam(from, to, color, width);
    }

    /** 斩痕, 附带暗影层与原版粒子. */
    public static void slash(Vec3 center, Vec3 fwdLen, int color, float rollDeg, int life) {
        slash(center, fwdLen, color, rollDeg, life, true);
    }

    /** @param vanilla 是否附带暗影层与原版粒子 */
    public static void slash(Vec3 center, Vec3 fwdLen, int color, float rollDeg, int life, boolean vanilla) {
        // fwdLen 的长度即斩痕尺寸
        double length = fwdLen.length();
        // fwdLen carries both direction and size, so a near-zero vector gives nothing to orient
        // and nothing is drawn.
        if (length < 1e-3) return;
        Vec3 fwd = fwdLen.scale(1.0 / length);
        // side is horizontal and perpendicular to fwd; for a near-vertical fwd the cross product
        // vanishes and world X is used instead.
        Vec3 side = fwd.cross(UP);
        // The 1e-4 test is on squared length, so it catches fwd within roughly half a degree of
        // vertical.
        if (side.lengthSqr() < 1e-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up2 = side.cross(fwd).normalize();
        double roll = Math.toRadians(rollDeg);
        // The cut axis is side rotated by roll about fwd: 0 degrees gives a horizontal cut, 90
        // gives a vertical cut along up2.
        Vec3 cut = side.scale(Math.cos(roll)).add(up2.scale(Math.sin(roll)));
        // Both alternate styles return early, so the vanilla flag has no effect on them.
        if (AnimeStyle.on(AnimeStyle.Category.SLASHES)) {
            AnimeTechFx.crescentMoment(center, fwd, cut, (float) length, color, Math.max(4, life + 2));
            return;
        }
        if (Vox.on()) {
            VoxShapes.crescent(center, fwd, cut, (float) length, color, life);
            return;
        }
        Vec3 normal = fwd.cross(cut).normalize(); // 月牙平面法向

        int l = Math.max(3, life);
        float s = (float) length;
        // 外层彩色月牙 + 内层白芯
        FxParticle outer = Emit.spawn(Emit.b(FxKind.SLASH).color(color).to(Emit.mix(color, 0x000000, 0.3f))
                        .size(s * 0.85f, s * 1.08f).life(l).easeOut().flash().build(),
                center, fwd.scale(0.05));
        // Emit.spawn can return null here; frame orients the crescent to fwd and the plane normal.
        if (outer != null) outer.frame(fwd, normal).bright(0.75f);
        FxParticle inner = Emit.spawn(Emit.b(FxKind.SLASH).color(0xFFFFFF).to(color)
                        .size(s * 0.8f, s * 1.0f).life(Math.max(2, (int) (l * 0.6f))).easeOut().flash().build(),
                center.add(fwd.scale(-0.05)), fwd.scale(0.05));
        if (inner != null) inner.frame(fwd, normal).bright(0.7f);
        // 暗影层
        if (vanilla) {
            FxParticle shadow = Emit.spawn(Emit.b(FxKind.SLASH).color(0x000000)
                            .size(s * 0.82f, s * 1.1f).life(l + 2).easeOut().dark().build(),
                    center.add(fwd.scale(-0.18)), fwd.scale(0.03));
            if (shadow != null) shadow.frame(fwd, normal).alpha(0.45f);
        }
        // 沿弧的光条
        for (int i = 0; i < Emit.n(3.0f); i++) {
            // t runs from -0.9 to 0.9 along the cut. The forward bulge 0.55s × (1 - t²) traces the
            // crescent: t 0 sits 0.55s ahead, t ±0.9 sits 0.1045s ahead.
            double t = (Emit.R.nextDouble() * 2 - 1) * 0.9;
            Vec3 pos = center.add(cut.scale(t * s * 0.9)).add(fwd.scale(s * 0.55 * (1 - t * t)));
            Emit.spawn(Emit.b(FxKind.SPARK).color(0xFFFFFF).to(color)
                            .size(0.1f, 0.02f).life(5 + Emit.R.nextInt(4)).drag(0.85f).streak()
                            .flash().build(), pos,
                            fwd.scale(Emit.rf(0.2f, 0.45f)).add(cut.scale(t * 0.15)))
                            .bright(0.7f);
        }
        if (vanilla) VanillaFx.slash(center, fwd, cut, color, s);
    }

    /** 闪电: 分段折线, depth &gt; 0 时随机分叉; dark 为暗色雷. */
    public static void lightning(Vec3 start, Vec3 bEnd, int color, float jag, boolean dark, int depth) {
        Vec3 d = bEnd.subtract(start);
        double len = d.length();
        if (len < 1e-3) return;
        // Only a bolt with depth 2 or more and longer than 3 adds a light; forks run at depth - 1,
        // so they never light. The radius is 2 + 0.4 × len, capped at 10, so len 10 gives 6.
        if (depth >= 2 && len > 3.0) light(bEnd, color, (float) Math.min(10.0, 2.0 + len * 0.4), 4);
        // Dark bolts always use the particle path; the anime branch returns before any segment is
        // built.
        if (!dark && AnimeStyle.on(AnimeStyle.Category.LIGHTNING)) {
            AnimeCues.bolt(start, bEnd, color, jag, 6 + Emit.R.nextInt(3));
            if (depth > 0 && len > 2.0 && Emit.R.nextFloat() < 0.5f) {
                Vec3 fork = start.add(d.scale(0.4 + 0.3 * Emit.R.nextDouble()));
                AnimeCues.bolt(fork, fork.add(Emit.randomDir().scale(len * 0.3)), color, jag * 0.6f, 5);
            }
            return;
        }

        // Roughly one segment per 1.1 units with at least 3: len 5 gives 4 segments, len 2 gives
        // 3.
        int segs = Math.max(3, (int) (len / 1.1));
        Vec3 prev = start;
        int life = 5 + Emit.R.nextInt(4);
        for (int i = 1; i <= segs; i++) {
            Vec3 target = start.add(d.scale((double) i / segs));
            // Every point but the last is jittered up to jag, so the bolt still ends exactly at
            // bEnd.
            if (i < segs) target = target.add(Emit.randomDir().scale(jag * Emit.R.nextDouble()));
            Vec3 seg = target.subtract(prev);
            Vec3 mid = prev.add(seg.scale(0.5));
            // Each piece is 52% of its segment length on either side of its midpoint, so
            // neighbours overlap slightly and leave no gaps at the joints.
            float half = (float) (seg.length() * 0.52);
            if (dark) {
                // 暗芯 + 略粗的彩色外层
                Emit.spawn(Emit.b(FxKind.BOLT).color(0x050003).size(half)
                        .life(life).along(seg).dark().flicker().build(), mid);
                Emit.spawn(Emit.b(FxKind.BOLT).color(color).size(half * 1.08f)
                                .life(life - 1).along(seg).flicker().build(), mid).bright(0.7f);
            } else {
                Emit.spawn(Emit.b(FxKind.BOLT).color(Emit.mix(color, 0xFFFFFF, 0.5f))
                                .to(color).size(half).life(life).along(seg).flicker().build(), mid)
                        .bright(0.85f);
            }
            // 每 3 节一个光点
            if (i % 3 == 0)
                Emit.spawn(Emit.b(FxKind.GLOW).color(color).size(0.2f, 0.3f)
                        .life(life).flash().build(), target).bright(dark ? 0.3f : 0.4f);
            if (i % 2 == 1 && Emit.R.nextFloat() < 0.6f) VanillaFx.lightningJoint(target);
            // Each segment has a 22% chance to fork a shorter bolt a quarter of the parent's
            // length, with less jag. Depth drops by one each level, which bounds the recursion;
            // the segment count grows with the parent.
            if (depth > 0 && Emit.R.nextFloat() < 0.22f)
                lightning(target, target.add(Emit.randomDir().scale(len * 0.25)), color, jag * 0.6f, dark, depth - 1);
            prev = target;
        }
    }

    /** 法印: 贴地一圈符文依次亮起, 外加一道圆环. */
    public static void glyphs(Vec3 center, int color, float radius, int count, int life, float size) {
        for (int i = 0; i < count; i++) {
            // Glyphs sit at equal angles on the circle, 0.03 above center.
            double ang = (double) i / count * Math.PI * 2;
            Vec3 pos = center.add(Math.cos(ang) * radius, 0.03, Math.sin(ang) * radius);
            // Integer division groups glyphs: count 12 divides by 2, so glyph i waits i ticks;
            // count 5 divides by 1, so glyph i waits 2i ticks.
            int delay = i * 2 / Math.max(1, count / 6); // 成组依次亮起
            Emit.later(delay, () -> Emit.spawn(Emit.b(FxKind.GLYPH).color(0xFFFFFF).to(color)
                            .size(0.0f, size).life(life).flat(UP).roll((float) (-ang - Math.PI / 2)).pop()
                            .hold().build(), pos));
        }
        // The ring is held flat and pops in with the glyphs at 1.475 × radius.
        Emit.spawn(Emit.b(FxKind.RING).color(color).size(0.0f, radius * 1.18f / 0.8f)
                        .life(life).flat(UP).pop().hold().build(), center.add(0, 0.02, 0))
                .bright(0.5f);
        // VanillaFx gets 1.5 times the glyph count, through Emit.n.
        VanillaFx.glyphs(center, radius, Emit.n(count * 1.5f));
    }

    /** 爆炸: 闪光、火团、冲击环、火星、分层烟柱, 落地时再加尘团、碎块与焦痕. */
    public static void explosion(Vec3 at, int color, int hot, float power) {
        // Visual scale from power, floored at 0.5: power 5 gives 2, power 1 gives 0.5.
        float s = Math.max(0.5f, power / 2.5f);
        // The anime fire path keeps the light and a few smoke puffs, then returns before any
        // ground effects, VanillaFx, embers or soot.
        if (AnimeStyle.on(AnimeStyle.Category.FIRE)) {
            light(at, hot, 3.0f + power * 1.6f, 14 + (int) power);
            AnimeCues.cue(102, at, Vec3.ZERO, 0.6f + power * 0.55f, color,
                    16 + (int) power, 0f);
            for (int i = 0; i < Emit.n(2.0f + power * 0.8f); i++)
                Emit.spawn(Emit.b(FxKind.SMOKE).color(0x241E1E).size(0.5f * s, 1.6f * s)
                                .life(30 + Emit.R.nextInt(20)).gravity(-0.02f)
                                .drag(0.94f).easeOut().lit().build(), at.add(Emit.randomDir().scale(0.6 * s)),
                                Emit.randomDir().scale(0.05).add(0, 0.04, 0));
            return;
        }
        // The white-hot flash has a fixed life of 6.
        flash(at, hot, 0.6f * s + 0.4f, 6);
        light(at, hot, 3.0f + power * 1.6f, 14 + (int) power);
        if (Vox.on()) VoxShapes.fireball(at, hot, color, power);
        // 火团
        int fire = Emit.n(4.0f + power * 1.2f);
        for (int i = 0; i < fire; i++) {
            Vec3 off = Emit.randomDir().scale(0.5 * s * Emit.R.nextFloat());
            Vec3 v = off.normalize().scale(0.04 + 0.03 * s).add(0, 0.03, 0);
            Emit.spawn(Emit.b(FxKind.GLOW).color(Emit.mix(hot, 0xFFE0A0, 0.4f)).to(Emit.mix(hot, 0x300400, 0.7f))
                            .size(0.3f * s, 0.9f * s).life(7 + Emit.R.nextInt(6)).drag(0.85f).gravity(-0.05f).easeOut()
                            .build(), at.add(off), v)
                            .bright(0.3f);
        }
        Emit.spawn(Emit.b(FxKind.GLOW).color(Emit.mix(hot, color, 0.3f)).to(color)
                        .size(0.9f * s, 2.2f * s).life(12).easeOut().flash().build(), at).bright(0.3f);
        // The ring lies flat on UP with a color halfway between hot and color; radius 1.2 + 0.8 ×
        // power.
        ring(at, UP, Emit.mix(hot, color, 0.5f), 1.2f + power * 0.8f, 12 + (int) power);
        sparks(at, Vec3.ZERO, hot, Emit.n(10.0f + 2.5f * power), 0.45f + 0.07f * power, 1.0f);
        // 分三拍升起的烟
        Emit.later(1, () -> smoke(at.add(0, 0.3 * s, 0), 0x1C1A19, 0.55f * s,
                Emit.n(5.0f + power), 0.55f + 0.3f * s));
        // Three smoke layers rise in beats at ticks 1, 4 and 9, each higher, wider and larger than
        // the last.
        Emit.later(4, () -> smoke(at.add(0, 1.0 * s, 0), 0x2A2624, 0.7f * s,
                Emit.n(3.0f + power * 0.7f), 0.8f + 0.35f * s));
        Emit.later(9, () -> smoke(at.add(0, 1.8 * s, 0), 0x121110, 0.8f * s,
                Emit.n(2.0f + power * 0.4f), 1.0f + 0.4f * s));
        ClientLevel cl = Minecraft.getInstance().level;
        // Ground is searched up to 4 blocks below; a mid-air blast skips every ground effect.
        Vec3 g = cl == null ? null : groundBelow(cl, at, 4);
        if (g != null) {
            Vec3 gg = g;
            int c = Emit.mix(groundColor(cl, gg), 0x9A9082, 0.4f);
            // 贴地尘环
            for (int i = 0; i < Emit.n(4.0f + power); i++) {
                // The ring angles are spread evenly with jitter, as in dustWave.
                double ang = (i + Emit.R.nextFloat() * 0.5)
                        / Math.max(1, Emit.n(4.0f + power)) * Math.PI * 2;
                Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Puff size uses a radius of 1.5 + 1.1 × power, the same value as the outward
                // speed below.
                float ps = Emit.rf(0.35f, 0.6f) * (0.7f + (1.5f + power * 1.1f) * 0.08f);
                Emit.spawn(Emit.b(FxKind.SMOKE).color(c).to(Emit.mix(c, 0x2A2622, 0.5f))
                        .size(ps * 0.5f, ps * 1.7f).life(28 + Emit.R.nextInt(20))
                        .drag(0.88f).easeOut().lit().build(),
                        gg.add(dir.scale(0.4)).add(0, 0.2, 0),
                        dir.scale((1.5f + power * 1.1f) * 0.12).add(0, 0.015, 0))
                        .alpha(0.75f);
            }
            // A color of 0 makes debris sample the ground and share half with VanillaFx.
            debris(gg, UP, 0, 0.35f + 0.05f * power, Emit.n(2.0f + power));
            // Chunk size grows with power up to 8 and then stops.
            BlockChunks.burst(null, gg, UP, (int) (3 + 1.6f * power), 0.35f + 0.06f * power,
                    0.08f + 0.012f * Math.min(8, power), 60 + (int) (4 * power), false);
            // 强爆再抛一组灼热碎块
            if (power >= 4.0f)
                BlockChunks.burst(null, gg, UP, (int) (1 + power * 0.4f), 0.5f + 0.05f * power, 0.1f,
                        70, true);
            // The scorch radius and life grow with power and have no cap.
            scorch(gg, 0.8f + power * 0.35f, 120 + (int) (10 * power));
        }
        // VanillaFx receives g, which may be null.
        VanillaFx.explosion(at, hot, power, g);
        Emit.later(3, () -> embers(at, hot, 0.6f * s + 0.4f, Emit.n(6.0f + 2.0f * power)));
        Emit.later(8, () -> soot(at.add(0, 1.2 * s, 0), 1.5f + 0.5f * power, Emit.n(5.0f + 2.0f * power)));
        // The ambience receives half the power, matching the s scale used by impact.
        BattleAmbience.bigHit(at, power / 2);
    }

    /** 黑闪, 无目标实体. */
    public static void blackFlash(Vec3 at, Vec3 dir, float s) {
        blackFlash(at, dir, s, -1);
    }

    /** 黑闪: 多层红黑冲击环、暗雷、墨笔星芒与火星; targetId 为命中实体, 无则为 -1. */
    public static void blackFlash(Vec3 at, Vec3 dir, float s, int targetId) {
        // Fixed palette: every red or black layer below uses these two values.
        final int RED = 0xE0102A;
        final int BK = 0x000000;
        Vec3 d = norm(dir, UP);
        // across is perpendicular to d, and later rings also use d × across, so the second beat
        // fills three mutually perpendicular planes.
        Vec3 across = Emit.perpendicular(d);

        // Runs first and receives the decoded target id, -1 when there is none.
        BlackFlashFx.impact(at, targetId);

        // 收缩的前置环
        Emit.spawn(Emit.b(FxKind.RING).color(0xFFFFFF).to(RED)
                        .size(2.4f * s, 0.15f).life(3).flat(d).easeIn().flash()
                        .build(), at).bright(0.8f);
        // The black pre-wave lies on across, not d, so it crosses the red ring.
        Emit.spawn(Emit.b(FxKind.SHOCKWAVE).color(BK)
                        .size(2.0f * s, 0.2f).life(3).flat(across).easeIn().dark()
                        .build(), at).alpha(0.7f);
        // 向中心吸入的暗点
        for (int i = 0; i < Emit.n(12.0f); i++)
            Emit.spawn(Emit.b(FxKind.MOTE).color(i % 3 == 0 ? RED : BK)
                            .size(Emit.rf(0.05f, 0.1f), 0.02f).life(3)
                            .attract(at).hold().dark().build(),
                            at.add(Emit.randomDir().scale(Emit.rf(1.2f, 2.2f) * s)), Vec3.ZERO);
        // 爆点: 白核、黑晕、红晕、星芒
        Emit.spawn(Emit.b(FxKind.CORE).color(0xFFFFFF).to(RED)
                        .size(0.35f * s, 1.2f * s).life(7).easeOut().flash().build(), at).bright(0.9f);
        Emit.spawn(Emit.b(FxKind.GLOW).color(BK).size(1.0f * s, 3.0f * s).life(14).easeOut().dark().build(), at)
                .alpha(0.92f);
        Emit.spawn(Emit.b(FxKind.GLOW).color(RED).size(0.8f * s, 2.8f * s).life(11).easeOut().flash().build(), at)
                .bright(0.55f);
        Emit.spawn(Emit.b(FxKind.FLARE).color(0xFFFFFF).to(RED).size(0.6f * s, 2.2f * s).life(6)
                .easeOut().flash().randomRoll().build(), at).bright(0.7f);
        // 扩张的冲击环
        Emit.spawn(Emit.b(FxKind.SHOCKWAVE).color(BK).size(0.3f, 3.4f * s).life(10).flat(d).easeOut().dark()
                        .build(), at).alpha(0.95f);
        Emit.spawn(Emit.b(FxKind.RING).color(RED).size(0.2f, 2.8f * s).life(8).flat(d).easeOut().flash()
                        .build(), at).bright(0.85f);
        // 第二拍: 三个正交方向的环
        Emit.later(2, () -> {
            // Second beat, two ticks after the impact.
            Emit.spawn(Emit.b(FxKind.SHOCKWAVE).color(RED).to(0x200004)
                            .size(0.5f, 4.6f * s).life(12).flat(d).easeOut().flash().build(), at).bright(0.85f);
            Emit.spawn(Emit.b(FxKind.SHOCKWAVE).color(BK).size(0.5f, 4.2f * s).life(12).flat(across).easeOut().dark()
                            .build(), at).alpha(0.8f);
            Emit.spawn(Emit.b(FxKind.RING).color(0xFFFFFF).to(RED).size(0.2f, 3.2f * s).life(7)
                            .flat(d.cross(across)).easeOut().flash().build(), at).bright(0.6f);
        });
        // 第三拍: 最外层红环
        Emit.later(4, () -> Emit.spawn(Emit.b(FxKind.SHOCKWAVE).color(RED).to(0x100002)
                        .size(0.6f, 6.0f * s).life(14).flat(d).easeOut().flash().build(), at).bright(0.45f));

        // 墨笔星芒
        Vec3 inkAt = PenStrokes.front(at, 0.7);
        // Two stars, red then black, centred at the same point in front of the hit.
        PenStrokes.star(inkAt, 0.75f * s, 12, RED, 0.3f);
        PenStrokes.star(inkAt, 0.4f * s, 10, BK, 0.26f);
        PenStrokes.burst(inkAt, 0.7f * s, 2.8f * s, 18, 0.08f, -1, 0.36f);
        if (AnimeStyle.on(AnimeStyle.Category.IMPACTS))
            AnimeImpact.blackFlash(inkAt, d, s);

        // 暗雷: 偏向命中方向, 另加少量亮雷
        for (int i = 0; i < Emit.n(10.0f); i++) {
            // Adding 0.6 × d to a random unit vector biases the dark bolts toward the hit
            // direction without fixing them to it.
            Vec3 dd = d.scale(0.6).add(Emit.randomDir()).normalize();
            lightning(at, at.add(dd.scale((2.0 + Emit.R.nextDouble() * 2.2) * s)), RED, 0.8f, true, 2);
        }
        for (int i = 0; i < Emit.n(4.0f); i++) {
            lightning(at, at.add(Emit.randomDir().scale((1.2 + Emit.R.nextDouble() * 1.4) * s)), RED, 0.5f, false, 0);
        }
        // 延迟的两轮余雷
        Emit.later(2, () -> {
            // The first delayed round forks one level, and the second at tick 5 does not fork.
            for (int j = 0; j < Emit.n(5.0f); j++)
                lightning(at, at.add(Emit.randomDir().scale((1.6 + Emit.R.nextDouble() * 1.8) * s)), RED, 0.7f, true, 1);
        });
        Emit.later(5, () -> {
            for (int j = 0; j < Emit.n(3.0f); j++)
                lightning(at, at.add(Emit.randomDir().scale((1.2 + Emit.R.nextDouble() * 1.2) * s)), RED, 0.6f, true, 0);
        });
        // One directed burst and one burst in all directions.
        sparks(at, d, RED, Emit.n(30.0f), 0.95f, 0.75f);
        sparks(at, Vec3.ZERO, RED, Emit.n(14.0f), 0.6f, 1.0f);
        // 向外飞散的黑点
        for (int i = 0; i < Emit.n(16.0f); i++)
            Emit.spawn(Emit.b(FxKind.MOTE).color(0x000000)
                            .size(Emit.rf(0.06f, 0.13f), 0f).life(16 + Emit.R.nextInt(12)).drag(0.88f)
                            .dark().build(), at,
                            Emit.randomDir().scale(Emit.rf(0.25f, 0.7f)));

        // Red embers rise three ticks after the hit.
        Emit.later(3, () -> embers(at, RED, 0.7f * s, Emit.n(12.0f)));
        light(at, RED, 4.0f + 4.0f * s, 12);

        // Everything above runs even without a level; only the target shade and ground effects
        // need one.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // 命中目标身上跟随的暗影
        if (level.getEntity(targetId) instanceof LivingEntity t && t.isAlive()) {
            // The shade is centred at half the target's height and sized from it.
            float h = t.getBbHeight();
            FxParticle shade = Emit.spawn(Emit.b(FxKind.GLOW).color(BK)
                            .size(h * 0.5f, h * 0.62f).life(7).hold().dark().build(),
                    t.position().add(0, h * 0.5, 0));
            // The position supplier returns null once the target is removed, which lets the shade
            // stop following it.
            if (shade != null)
                shade.follow(() -> t.isRemoved() ? null : t.position().add(0, t.getBbHeight() * 0.5, 0)).alpha(0.8f);
        }

        // 地表: 暗色冲击环、尘浪、碎块、碎屑与焦痕
        Vec3 g = groundBelow(level, at, 4);
        // No ground within 4 blocks skips the whole ground group.
        if (g != null) {
            shockwaveDark(g.add(0, 0.05, 0), RED, 3.0f + 2.0f * s, 14);
            dustWave(g, 2.0f + 2.0f * s, Emit.n(14.0f));
            // Chunks are thrown along d with an added upward 0.8.
            BlockChunks.burst(null, g, d.add(0, 0.8, 0), (int) (4 + 3 * s),
                    0.4f + 0.12f * s, 0.09f, 60, false);
            // A color of 0 makes these chips ground-colored and shared with VanillaFx.
            debris(g, UP, 0, 0.45f, Emit.n(10.0f));
            scorch(g, 1.0f + 0.5f * s, 100);
        }

        // The black flash's VanillaFx layer and ambience run whether or not ground was found.
        VanillaFx.blackFlash(at, d, s);
        BattleAmbience.bigHit(at, s);
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private Moments() {}
}
