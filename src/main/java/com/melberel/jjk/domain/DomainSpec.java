/*
 * Immutable settings for one domain: its size, timing, visuals, world-building layers and combat
 * hooks. Callers fill in the nested Builder, and its build() passes the builder to the private
 * constructor. That constructor turns raw builder values into final ones. It clamps radius,
 * burnout and inner thickness, doubles duration, and resolves each negative colour or null look,
 * palette and metronome against the chosen DomainStyle. It also squeezes charge plus hush into
 * OPEN_WINDOW. The static helpers ringKeep and ringKeepHeight, built on valueNoise and hash01,
 * turn integer coordinates and a fraction f into repeatable keep decisions and heights.
 */
package com.melberel.jjk.domain;

import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.util.Tr;

import java.util.List;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Every hook field stays null unless its builder setter was called, so callers must null-check
 * before invoking one.
 */
public final class DomainSpec {

    // --- 半径档位 ---------------------------------------------------------

    public static final double TINY = 16.0;
    /**
     * TINY through HUGE all sit inside the 6..MAX_RADIUS clamp the constructor applies, so these
     * tiers pass through unchanged.
     */
    public static final double SMALL = 28.0;
    public static final double COMPACT = 36.0;
    public static final double STANDARD = 50.0;
    public static final double LARGE = 64.0;
    public static final double VAST = 80.0;
    public static final double HUGE = 100.0;

    /** 半径上限。 */
    public static final double MAX_RADIUS = 160.0;

    // --- 字段 -------------------------------------------------------------

    public final String id;
    public final String name;
    public final String subtitle;
    public final DomainStyle style;
    public final int color;

    /** 与 walls 取值相同。 */
    public final boolean barrier;
    /**
     * False after noWalls() or incomplete(); true by default.
     */
    public final boolean walls;
    public final boolean rings;
    /**
     * Set only by incomplete(), which also turns walls off.
     */
    public final boolean incomplete;
    public final double radius;
    /**
     * In ticks, and twice the builder value: the default builder duration of 400 becomes 800.
     */
    public final int duration;
    public final float costFraction;
    public final float damageBonus;
    /** 钳到 0..POST_DOMAIN_BURNOUT 的 tick 数 */
    public final int burnout;

    /**
     * Upper clamp for burnout; the builder's default of 400 always lands on 60.
     */
    public static final int POST_DOMAIN_BURNOUT = 60;
    /** 展示用的施法动画名（为空则用默认） */
    @Nullable
    public final String anim;

    // --- 钩子 -------------------------------------------------------------

    @Nullable
    public final Charger onCharge;
    @Nullable
    public final Opener onOpen;
    @Nullable
    public final Ticker onTick;
    @Nullable
    public final Closer onClose;
    @Nullable
    public final Interior interior;

    // --- 视觉 -------------------------------------------------------------

    public final int outsideColor;
    public final int skyTop;
    public final int skyHorizon;
    public final ShellLook outsideLook;
    public final ShellLook insideLook;
    /** 未设置时取 skyHorizon。 */
    public final int fogColor;
    /**
     * Copied exactly as given; it is -1 when fog() was never called.
     */
    public final float fogDistance;
    public final Floor floor;
    @Nullable
    public final BlockState floorBlock;
    public final Palette palette;
    /** 光照等级 0..15 */
    public final int light;
    public final Metronome metronome;

    /**
     * STYLE is the default; the BlockState floor overloads switch to BLOCK, which only affects the
     * palette when a floor block is also present.
     */
    public enum Floor {
        STYLE,
        NONE,
        BLOCK
    }

    // --- 时序 -------------------------------------------------------------

    /** 吟唱与静音的 tick 数 */
    public final int chargeTicks;
    public final int hushTicks;
    public final int expandTicks;
    /** 开场脚本，默认 OpeningScript.DEFAULT */
    public final OpeningScript opening;
    public final boolean liftUnderneath;

    // --- 内壁铺设 ---------------------------------------------------------

    /** 内壁铺层的方块工厂 */
    public final @Nullable Lining innerWall;
    /** 内壁厚度，方块数 */
    public final double innerThickness;

    // --- 效果钩 -----------------------------------------------------------

    @Nullable
    public final OwnerCast onOwnerCast;
    @Nullable
    public final VictimCast onVictimCast;
    @Nullable
    public final SureHitFilter sureHitFilter;
    @Nullable
    public final SureHitScale sureHitScale;
    @Nullable
    public final SureHitVisual sureHitVisual;
    @Nullable
    public final QuickClose onQuickClose;

    public final boolean counterOnly;
    /** 解锁所需等级 */
    public final Grade unlock;
    public final boolean unclashable;
    public final boolean spares;

    // --- 构建参数 ---------------------------------------------------------

    public static final int OPEN_WINDOW = 60;
    /**
     * Lowest hush the constructor allows before compression; fastCast() swaps in FAST_HUSH
     * instead.
     */
    public static final int MIN_HUSH = 44;
    public static final int FAST_HUSH = 16;
    public static final int EXPAND_TICKS = 24;

    public static final float CLEAR_SHARE = 0.6F;

    /** 环带阈值，供 ringKeep / ringKeepHeight 使用 */
    public static final double RING_1 = 0.45;
    public static final double RING_2 = 0.75;

    @FunctionalInterface
    public interface Opener { void open(DomainManager.Domain d, LivingEntity owner); }
    @FunctionalInterface
    public interface Charger { void charge(DomainManager.Domain d, LivingEntity owner, int progress); }
    @FunctionalInterface
    public interface Ticker { void tick(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> active); }
    @FunctionalInterface
    public interface Closer { void close(DomainManager.Domain d, @Nullable LivingEntity owner); }
    @FunctionalInterface
    public interface OwnerCast { void cast(DomainManager.Domain d, LivingEntity owner, CursedTechnique moveTechnique, Move moveMove, float moveCost); }
    @FunctionalInterface
    public interface VictimCast { void cast(DomainManager.Domain d, LivingEntity caster, LivingEntity owner, CursedTechnique moveTechnique, Move move); }
    @FunctionalInterface
    public interface SureHitFilter { boolean allow(DomainManager.Domain d, LivingEntity owner, LivingEntity target); }
    @FunctionalInterface
    public interface SureHitScale { float amount(DomainManager.Domain d, LivingEntity owner, LivingEntity victim, String sureSkill, float base); }
    @FunctionalInterface
    public interface SureHitVisual { void show(DomainManager.Domain d, LivingEntity owner, LivingEntity target, String sureSkill); }
    @FunctionalInterface
    public interface QuickClose { void closed(DomainManager.Domain d, LivingEntity owner); }

    @FunctionalInterface
    public interface Palette {
        BlockState at(int x, int z, double r, boolean sub, RandomSource rng);
    }

    @FunctionalInterface
    public interface Interior { void build(DomainManager.Domain d, LivingEntity owner); }

    /** 内壁铺层方块工厂 */
    @FunctionalInterface
    public interface Lining { @Nullable BlockState paint(int x, int y, int z, Vec3 point, double radius, double thickness); }

    /**
     * The translation key is built from the id, so two specs with the same id share display text.
     */
    public String displayName() {
        return Tr.s("jjk.domain." + id, name);
    }

    public MutableComponent nameComponent() {
        return Tr.c("jjk.domain." + id, name);
    }

    /**
     * Falls back to "domain_sign" when anim was never set.
     */
    public String sign() {
        return anim != null ? anim : "domain_sign";
    }

    public static Builder builder(String id, String name) {
        return new Builder(id, name);
    }

    // --- 构造（私有，统一由 Builder 驱动） -------------------------------------------------------

    private DomainSpec(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.subtitle = b.subtitle;
        this.style = b.style;
        // A negative colour, including the builder's -1 default, means "use the style's accent
        // colour".
        this.color = b.color >= 0 ? b.color : b.style.color;
        this.walls = b.walls;
        this.rings = b.rings;
        this.incomplete = b.incomplete;
        // barrier always mirrors walls, because the builder's barrier(boolean) stores nothing.
        this.barrier = b.walls;

        // The radius is clamped to 6..MAX_RADIUS; for example radius(200) gives 160 and radius(3)
        // gives 6.
        this.radius = Math.max(6.0, Math.min(MAX_RADIUS, b.radius));
        // The builder value doubles here, so seconds(10) stores 200 and this yields 400 ticks.
        this.duration = b.duration * 2;
        this.costFraction = b.costFraction;
        this.damageBonus = b.damageBonus;
        // Burnout is clamped to 0..60 ticks; burnoutSeconds(1.5) gives 30, which is kept, while
        // burnoutSeconds(5) gives 100, which drops to 60.
        this.burnout = Math.max(0, Math.min(POST_DOMAIN_BURNOUT, b.burnout));
        this.anim = b.anim;

        this.onCharge = b.onCharge;
        this.onOpen = b.onOpen;
        this.onTick = b.onTick;
        this.onClose = b.onClose;
        this.interior = b.interior;

        // Each unset visual (a negative int or a null look) takes the style's value.
        this.outsideColor = b.outside >= 0 ? b.outside : b.style.outside;
        this.skyTop = b.skyTop >= 0 ? b.skyTop : b.style.skyTop;
        this.skyHorizon = b.skyHorizon >= 0 ? b.skyHorizon : b.style.horizon;
        this.outsideLook = b.outsideLook != null ? b.outsideLook : b.style.outsideLook;
        this.insideLook = b.insideLook != null ? b.insideLook : b.style.insideLook;
        // This must run after skyHorizon is resolved, because the fallback is the already-resolved
        // horizon, which may itself come from the style.
        this.fogColor = b.fogColor >= 0 ? b.fogColor : this.skyHorizon;
        this.fogDistance = b.fogDistance;
        this.floor = b.floor;
        this.floorBlock = b.floorBlock;
        // Palette priority: an explicit palette, which floor(face, base) also sets, wins first. A
        // BLOCK floor with a block comes next, then the style's default. floor(Palette) sets the
        // palette without changing the floor mode.
        if (b.palette != null) {
            this.palette = b.palette;
        } else if (b.floor == Floor.BLOCK && b.floorBlock != null) {
            this.palette = DomainPalettes.solid(b.floorBlock);
        } else {
            this.palette = DomainPalettes.forStyle(b.style);
        }
        this.light = b.light;
        // With no explicit metronome, one is derived from the style.
        this.metronome = b.metronome != null ? b.metronome : Metronome.forStyle(b.style);

        // 吟唱放大 1.5 倍；吟唱 + 静音超过 OPEN_WINDOW 时按比例压缩。
        int charge = Math.round(b.chargeTicks * 1.5F);
        // Hush never starts below 44 (or 16 with fastCast), even if timing() asked for less.
        int hush = Math.max(b.fastCast ? FAST_HUSH : MIN_HUSH, b.hushTicks);
        // With defaults, charge is round(40*1.5) = 60 and hush is 44, for a sum of 104. That
        // exceeds 60, so charge becomes round(3600/104) = 35 and hush becomes 25. With fastCast
        // the sum is 60+16 = 76, which gives charge 47 and hush 13.
        if (charge + hush > OPEN_WINDOW) {
            charge = Math.round((float) (charge * OPEN_WINDOW) / (float) (charge + hush));
            // Taking hush as the remainder keeps the compressed sum at exactly OPEN_WINDOW,
            // whatever the rounding does.
            hush = OPEN_WINDOW - charge;
        }
        this.chargeTicks = charge;
        this.hushTicks = hush;
        this.expandTicks = EXPAND_TICKS;
        this.opening = b.opening != null ? b.opening : OpeningScript.DEFAULT;
        this.liftUnderneath = b.liftUnderneath;
        this.innerWall = b.innerWall;
        // 内壁厚度（方块），钳到 1..12；无内壁时为 0。
        this.innerThickness = b.innerWall == null ? 0.0 : Math.max(1.0, Math.min(12.0, b.innerThickness));

        this.onOwnerCast = b.onOwnerCast;
        this.onVictimCast = b.onVictimCast;
        this.sureHitFilter = b.sureHitFilter;
        this.sureHitScale = b.sureHitScale;
        this.sureHitVisual = b.sureHitVisual;
        this.onQuickClose = b.onQuickClose;

        this.counterOnly = b.counterOnly;
        this.unlock = b.unlock;
        this.unclashable = b.unclashable;
        this.spares = b.spares;
    }

    // --- 结构辅助 -----------------------------------------------------------

    /** f 低于 {@link #RING_1} 时为 0；否则返回 0..12 的保留高度。 */
    public static int ringKeepHeight(int gx, int gz, double f) {
        // Below RING_1 nothing is kept.
        if (f < RING_1) return 0;
        // The middle band (0.45 <= f < 0.75) varies up to 3 blocks of noise height; the outer band
        // varies up to 9.
        double amp = f < RING_2 ? 3.0 : 9.0;
        // Sampling at 0.09 makes one noise cell span about 11 blocks, so heights change smoothly
        // between neighbouring columns.
        double n = valueNoise(gx * 0.09, gz * 0.09);
        // 按角方向分扇区（每 60°），各扇区取一个方向叠加倾斜台阶。
            double ang = Math.atan2(gz, gx);
        // (ang + π) runs from 0 to 2π, so the sector is 0..5. The exception is the negative x
        // axis, where atan2 returns exactly π and the sector is 6.
        int sector = (int) Math.floor((ang + Math.PI) / (Math.PI / 3.0));
        // Each sector hashes to one fixed direction, so every column in the same sector uses the
        // same tilt axis.
        double dir = hash01((long) sector * 7919 + 13) * Math.PI * 2.0;
            double along = gx * Math.cos(dir) + gz * Math.sin(dir);

            // The distance along the tilt axis, times 2.8, is taken mod 24 and divided by 8. That
            // gives a step of 0, 1 or 2, which climbs every ~2.9 blocks and repeats every ~8.6
            // blocks.
            int slant = (int) Math.floor(Math.floorMod((long) Math.floor(along * 0.35 * 8.0), 24L) / 8.0);         // 0..2
        // Noise height plus slant is clamped to 0..12; since n stays below 1, the sum stays at or
        // below 10 in the outer band.
        return (int) Math.max(0.0, Math.min(12.0, Math.floor(n * amp) + slant));
        }

    /** 二维值噪声（smoothstep 插值），返回 0..1。 */
    static double valueNoise(double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        // The smoothstep weights 3t²-2t³ ease toward each corner, which removes visible creases at
        // cell edges.
        double u = fx * fx * (3.0 - 2.0 * fx);
        double v = fz * fz * (3.0 - 2.0 * fz);
        // The four lattice corners are hashed independently; neighbouring cells share corners, so
        // the field is continuous.
        double a = hash01((long) x0 * 73856093L ^ (long) z0 * 83492791L);
        double b = hash01((long) (x0 + 1) * 73856093L ^ (long) z0 * 83492791L);
        double c = hash01((long) x0 * 73856093L ^ (long) (z0 + 1) * 83492791L);
        double d = hash01((long) (x0 + 1) * 73856093L ^ (long) (z0 + 1) * 83492791L);
        // Bilinear blend: first along x on both z rows, then between the rows along z, which gives
        // a result in [0, 1).
        return (a + (b - a) * u) * (1.0 - v) + (c + (d - c) * u) * v;
    }

    /** 混合哈希，落在 0..1。 */
    private static double hash01(long h) {
        // The xor-shift, multiply and xor-shift steps spread the input bits before the low bits
        // are sampled.
        h ^= h >>> 17;
        h *= -7046029254386353131L;          // 0x9E3779B97F4A7C15
        h ^= h >>> 29;
        // Twenty bits are divided by 2^20, so the result covers [0, 1) and never reaches 1.
        return ((h >>> 11) & 0xFFFFFL) / 1048576.0;
    }

    /** 按格子哈希决定是否保留；f 低于 {@link #RING_1} 时不保留，{@link #RING_2} 以上保留比例更高。 */
    public static boolean ringKeep(int gx, int gy, int gz, double f) {
        // Below RING_1 no cell is kept.
        if (f < RING_1) return false;
        // The middle band keeps about a quarter of cells and the outer band about half.
        float keep = f < RING_2 ? 0.25f : 0.50f;
        // Because the decision is a pure hash of the cell coordinates, repeated calls for the same
        // block always agree.
        long h = (long) gx * 73856093L ^ (long) gy * 19349663L ^ (long) gz * 83492791L;
        h ^= h >>> 17;
        h *= -7046029254386353131L;          // 0x9E3779B97F4A7C15
        // Sixteen high bits are divided by 65535, giving a 0..1 fraction that is compared against
        // the keep share.
        return ((h >>> 40) & 0xFFFFL) / 65535.0f < keep;
    }

    /** 放出时刻：吟唱 + 静音的 tick 数。 */
    public int burstTick() { return chargeTicks + hushTicks; }

    // --- Builder ----------------------------------------------------------

    public static final class Builder {
        private final String id;
        private final String name;
        private String subtitle = "";
        private DomainStyle style = DomainStyle.ABYSS;
        /**
         * -1 means unset; the constructor then takes the style colour. The same sentinel applies
         * to outside, skyTop, skyHorizon and fogColor.
         */
        private int color = -1;

        private boolean walls = true;
        private boolean rings;
        private boolean incomplete;
        private double radius = STANDARD;
        /**
         * In ticks, before the constructor doubles it.
         */
        private int duration = 400; // ticks
        private float costFraction = 0.6F;
        private float damageBonus = 1.5F;
        /**
         * Far above POST_DOMAIN_BURNOUT, so the default always ends up clamped to 60.
         */
        private int burnout = 400;

        @Nullable private String anim;
        @Nullable private Charger onCharge;
        @Nullable private Opener onOpen;
        @Nullable private Ticker onTick;
        @Nullable private Closer onClose;
        @Nullable private Interior interior;

        private int outside = -1;
        private int skyTop = -1;
        private int skyHorizon = -1;
        @Nullable private ShellLook outsideLook;
        @Nullable private ShellLook insideLook;
        private int fogColor = -1;
        private float fogDistance = -1.0F;
        private Floor floor = Floor.STYLE;
        @Nullable private BlockState floorBlock;
        @Nullable private Palette palette;
        private int light;
        @Nullable private Metronome metronome;

        /**
         * Raw charge, before the constructor multiplies it by 1.5 and compresses it.
         */
        private int chargeTicks = 40;
        private int hushTicks = 14;
        private int expandTicks = 22;

        @Nullable private OpeningScript opening;
        private boolean liftUnderneath = true;
        @Nullable private Lining innerWall;
        private double innerThickness;

        @Nullable private OwnerCast onOwnerCast;
        @Nullable private VictimCast onVictimCast;
        @Nullable private SureHitFilter sureHitFilter;
        @Nullable private SureHitScale sureHitScale;
        @Nullable private SureHitVisual sureHitVisual;
        @Nullable private QuickClose onQuickClose;

        private boolean fastCast;
        private boolean counterOnly;
        private Grade unlock = Grade.GRADE_1;
        private boolean unclashable;
        private boolean spares;

        private Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder subtitle(String s) { subtitle = s; return this; }
        public Builder style(DomainStyle s) { style = s; return this; }
        public Builder color(int c) { color = c; return this; }

        /** 内部忽略。 */
        public Builder barrier(boolean on) { return this; }
        public Builder noWalls() { walls = false; return this; }
        public Builder rings() { rings = true; return this; }
        /**
         * Also clears walls; a later call cannot bring walls back, since no setter turns walls on.
         */
        public Builder incomplete() { incomplete = true; walls = false; return this; }

        public Builder radius(double r) { radius = r; return this; }
        public Builder size(double r) { return radius(r); }
        /**
         * Seconds are converted at 20 ticks each, so seconds(15) stores 300, which the constructor
         * doubles to 600.
         */
        public Builder seconds(float s) { duration = Math.round(s * 20); return this; }
        public Builder cost(float c) { costFraction = c; return this; }
        public Builder damageBonus(float d) { damageBonus = d; return this; }
        /**
         * Seconds are converted at 20 ticks each; the constructor then clamps the result to 0..60.
         */
        public Builder burnoutSeconds(float s) { burnout = Math.round(s * 20); return this; }
        public Builder anim(String a) { anim = a; return this; }

        public Builder onCharge(Charger c) { onCharge = c; return this; }
        public Builder onOpen(Opener o) { onOpen = o; return this; }
        public Builder onTick(Ticker t) { onTick = t; return this; }
        public Builder onClose(Closer c) { onClose = c; return this; }
        public Builder interior(Interior i) { interior = i; return this; }

        /** 外域底色 */
        public Builder outside(int rgb) { outside = rgb; return this; }
        /** 穹顶天空色（天顶，地平线） */
        public Builder sky(int top, int horizon) { skyTop = top; skyHorizon = horizon; return this; }
        public Builder sky(int c) { skyTop = c; skyHorizon = c; return this; }
        /** 雾色与雾距 */
        public Builder fog(int rgb, float distance) { fogColor = rgb; fogDistance = distance; return this; }
        /** 壳层外观（内外两套）*/
        public Builder look(ShellLook outsideLook, ShellLook insideLook) { this.outsideLook = outsideLook; this.insideLook = insideLook; return this; }
        public Builder insideLook(ShellLook insideLook) { this.insideLook = insideLook; return this; }
        /** 地面模式（STYLE/NONE/BLOCK）*/
        public Builder floor(Floor f) { floor = f; return this; }
        /** 按该方块平铺地面 */
        public Builder floor(BlockState block) { floor = Floor.BLOCK; floorBlock = block; return this; }
        /** 双层地面（表层 + 底层） */
        public Builder floor(BlockState face, BlockState base) {
            // This sets an explicit layered palette, which overrides the solid-block palette the
            // constructor would otherwise derive from face.
            floor = Floor.BLOCK; floorBlock = face; palette = DomainPalettes.layered(face, base); return this; }
        /** 自定义地面调色板 */
        public Builder floor(Palette p) { palette = p; return this; }
        /** 光照等级，钳到 0..15 */
        public Builder light(int l) { light = Math.max(0, Math.min(15, l)); return this; }
        public Builder metronome(Metronome m) { metronome = m; return this; }
        /** 吟唱与展开 tick 数（展开至少 4） */
        public Builder timing(int charge, int expand) {
            // A negative charge becomes 0; expand is raised to at least 4.
            chargeTicks = Math.max(0, charge); expandTicks = Math.max(4, expand); return this; }
        /** 同上，另设静音 tick 数 */
        public Builder timing(int charge, int hush, int expand) {
            // Hush is set first, then the two-argument overload applies charge and expand.
            hushTicks = Math.max(0, hush);
            return timing(charge, expand);
        }

        /** 自定义开场脚本 */
        public Builder opening(OpeningScript s) { opening = s; return this; }
        /** 默认开启 */
        public Builder liftUnderneath(boolean b) { liftUnderneath = b; return this; }

        /** 内壁厚度与铺设方块工厂 */
        public Builder innerWall(double thickness, Lining lay) {
            // The thickness is stored raw; the constructor clamps it to 1..12, and only when lay
            // is non-null.
            innerThickness = thickness; innerWall = lay; return this; }

        public Builder onOwnerCast(OwnerCast h) { onOwnerCast = h; return this; }
        public Builder onVictimCast(VictimCast h) { onVictimCast = h; return this; }
        public Builder sureHitFilter(SureHitFilter f) { sureHitFilter = f; return this; }
        public Builder sureHitScale(SureHitScale s) { sureHitScale = s; return this; }
        public Builder sureHitVisual(SureHitVisual v) { sureHitVisual = v; return this; }
        public Builder onQuickClose(QuickClose c) { onQuickClose = c; return this; }

        /** 静音下限改为 16 tick。 */
        public Builder fastCast() { fastCast = true; return this; }

        public Builder counterOnly() { counterOnly = true; return this; }

        /** 解锁所需等级，默认 GRADE_1。 */
        public Builder unlock(Grade g) { unlock = g; return this; }
        public Builder unclashable() { unclashable = true; return this; }
        public Builder spares() { spares = true; return this; }

        /**
         * The builder can be built more than once; each call reads its current values into a new
         * spec.
         */
        public DomainSpec build() { return new DomainSpec(this); }
    }
}
