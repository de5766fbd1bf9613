package com.melberel.jjk.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import org.jetbrains.annotations.Nullable;

/**
 * The catalogue of worldgen sites. Each kind carries its structure id (the same id names its
 * structure, structure set, biome tag and piece type), the size of its building piece in model
 * coordinates (width along model X, length along model Z, height above grade, depth sunk below
 * it), and the plan that picks the pad and lays the pieces out.
 */
public enum SiteKind {
    // id, width, height, length, depth, apron
    DOJO("dojo", 59, 29, 50, 0, 6),
    /**
     * Depth is apart from height, so Shibuya's building spans 34 + 32 = 66 blocks vertically
     * around its grade.
     */
    SHIBUYA("shibuya_aftermath", 48, 34, 48, 32, 6),
    FINGER_BOX("finger_box", 5, 6, 5, 0, 2),
    SCHOOL("cursed_school", 34, 20, 24, 0, 4),
    /**
     * These numbers match ShrinePiece: x 0..8 round its centre x 4, z 0..11 out to the roof
     * overhang, and one footing row below grade.
     */
    SHRINE("roadside_shrine", 9, 7, 12, 1, 3),
    NEST("curse_nest", 21, 24, 21, 8, 4),
    GRAVE("sealed_grave", 15, 7, 17, 8, 4),
    AUX_POST("auxiliary_post", 16, 10, 18, 1, 3),
    ZENIN("zenin_estate", 41, 20, 40, 5, 5),
    MAHITO("mahito_hideout", 24, 8, 26, 13, 4),
    DETENTION("detention_center", 30, 14, 40, 1, 5),
    GETO_TEMPLE("geto_temple", 33, 24, 36, 1, 5),
    DEN("curse_user_den", 20, 12, 23, 0, 4),
    Q_HIDEOUT("q_hideout", 24, 15, 24, 2, 4),
    INUMAKI("inumaki_house", 31, 18, 36, 2, 5),
    FUSHIGURO("fushiguro_house", 20, 18, 24, 1, 4),
    GOJO("gojo_estate", 51, 22, 53, 2, 6),
    KAMO("kamo_house", 47, 20, 47, 1, 6),
    KONBINI("konbini", 24, 13, 24, 1, 3),
    JUJUTSU_HIGH("jujutsu_high", 64, 30, 80, 2, 6),
    HAUNTED("haunted_building", 28, 16, 22, 1, 4);

    /** Structure id, under the jjk namespace. */
    public final String id;
    /** Building size in model coordinates: X span, height above grade, Z span, blocks below grade. */
    public final int width, height, length, depth;
    /** Width of the feathered ring the ground piece grades around the pad. */
    private final int apron;

    /**
     * A Shibuya city cell is left out when its ground lies further from the street than this, the
     * depth of the stone skirt a cell lays under its streets.
     */
    private static final int CITY_DRIFT = 14;

    SiteKind(String id, int width, int height, int length, int depth, int apron) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.length = length;
        this.depth = depth;
        this.apron = apron;
    }

    /** The kind with this structure id, or null for an unknown id. */
    @Nullable
    public static SiteKind byId(String id) {
        // This is a linear scan in declaration order; the first kind whose id equals the given
        // one, case-sensitively, wins.
        for (SiteKind k : values()) if (k.id.equals(id)) return k;
        return null;
    }

    /**
     * Plans the site with its nominal min corner at {@code x, z}: the pad is chosen with
     * {@link Ground#find}, then the pieces are built on it. Piece 0 is the {@link GroundPiece}
     * and piece 1 the building; Shibuya adds its city blocks and subway runs after them. Empty
     * when the ground rejects the site, which never happens with {@code force}. Only the dojo
     * reads {@code variant}.
     */
    public Optional<List<StructurePiece>> plan(Ground.Terrain terrain, int x, int z, Direction facing, long seed,
                                               int variant, boolean force) {
        int w = width, l = length, h = height;
        // Only width, length and height are replaced; depth and apron still come from the
        // catalogue row.
        if (this == DOJO) {
            // The dojo's size comes from its layout variant, not from the catalogue.
            DojoPiece.Layout layout = DojoPiece.Layout.of(variant, seed);
            w = layout.width();
            l = layout.depth();
            h = layout.height();
        }
        // A piece facing north or south spans its width along world X; east or west turns it, so
        // the length runs along X instead (the same rule as StructurePiece.makeBoundingBox).
        boolean zFacing = facing.getAxis() == Direction.Axis.Z;
        // For example, the shrine, 9 wide and 12 long, covers 12 blocks along X and 9 along Z when
        // facing east.
        int spanX = zFacing ? w : l;
        int spanZ = zFacing ? l : w;
        // The site's tolerance grows with its size: a 5-wide box may spread 4 blocks and sit 6
        // off the ring around it, a 48-wide one 8 and 12.
        int span = Math.max(spanX, spanZ);
        // Integer division steps the tolerances: the shrine's span of 12 gives 5 and 7, and
        // Jujutsu High's 80 gives 10 and 16.
        Ground.Rules rules = Ground.Rules.of(apron, 4 + span / 12, 6 + span / 8);
        Ground.Site site = Ground.find(terrain, x, z, spanX, spanZ, rules, force);
        if (site == null) {
            return Optional.empty();
        }
        // The building is founded at the corner and height Ground.find returned, which need not be
        // the nominal x, z.
        StructurePiece building = building(site.x0(), site.base(), site.z0(), facing, seed, variant);
        // Mahito's hideout is mostly underground; only its yard gets a prepared pad.
        Ground.Site pad = building instanceof MahitoHideoutPiece m ? m.surfaceSite(site) : site;
        List<StructurePiece> pieces = new ArrayList<>();
        // The ground piece gets the building height, which for the dojo is its layout's, not the
        // catalogue's.
        pieces.add(new GroundPiece(pad, apron, h));
        pieces.add(building);
        if (building instanceof ShibuyaPiece shibuya) {
            city(terrain, shibuya, site.base(), seed, pieces);
        }
        return Optional.of(pieces);
    }

    /** The building piece of this kind, founded at {@code y} with its min corner at {@code x, z}. */
    private StructurePiece building(int x, int y, int z, Direction facing, long seed, int variant) {
        return switch (this) {
            case DOJO -> new DojoPiece(x, y, z, facing, variant, seed);
            case SHIBUYA -> new ShibuyaPiece(x, y, z, facing, seed);
            case FINGER_BOX -> new FingerBoxPiece(x, y, z, facing, seed);
            case SCHOOL -> new SchoolPiece(x, y, z, facing, seed);
            case SHRINE -> new ShrinePiece(x, y, z, facing, seed);
            case NEST -> new NestPiece(x, y, z, facing, seed);
            case GRAVE -> new GravePiece(x, y, z, facing, seed);
            case AUX_POST -> new AuxiliaryPostPiece(x, y, z, facing, seed);
            case ZENIN -> new ZeninEstatePiece(x, y, z, facing, seed);
            case MAHITO -> new MahitoHideoutPiece(x, y, z, facing, seed);
            case DETENTION -> new DetentionCenterPiece(x, y, z, facing, seed);
            case GETO_TEMPLE -> new GetoTemplePiece(x, y, z, facing, seed);
            case DEN -> new CurseUserDenPiece(x, y, z, facing, seed);
            case Q_HIDEOUT -> new QHideoutPiece(x, y, z, facing, seed);
            case INUMAKI -> new InumakiHousePiece(x, y, z, facing, seed);
            case FUSHIGURO -> new FushiguroHousePiece(x, y, z, facing, seed);
            case GOJO -> new GojoEstatePiece(x, y, z, facing, seed);
            case KAMO -> new KamoHousePiece(x, y, z, facing, seed);
            case KONBINI -> new KonbiniPiece(x, y, z, facing, seed);
            case JUJUTSU_HIGH -> new JujutsuHighPiece(x, y, z, facing, seed);
            case HAUNTED -> new HauntedPiece(x, y, z, facing, seed);
        };
    }

    /**
     * The city round a Shibuya: a 5 x 5 block of cells centred on the site, each a
     * {@link ShibuyaCityPiece} at the crossing's street level, and the two subway lines run out
     * under it from the tunnel mouths to the city's edge, two cells each way.
     */
    private static void city(Ground.Terrain terrain, ShibuyaPiece shibuya, int base, long seed,
                             List<StructurePiece> out) {
        // The whole city comes from one stream seeded by the site seed, so the same site always
        // lays out the same cells and subway runs. Reordering the draws changes every piece drawn
        // after the change.
        RandomSource r = RandomSource.create(seed ^ 0x5C17L);
        BoundingBox box = shibuya.getBoundingBox();
        int cell = ShibuyaCityPiece.CELL;
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                if (i == 0 && j == 0) continue;   // the site itself
                int x0 = box.minX() + i * cell;
                int z0 = box.minZ() + j * cell;
                // Both draws are made for every cell, kept or not, so a dropped cell never changes
                // what its neighbours become.
                int kind = ShibuyaCityPiece.kindFor(Math.max(Math.abs(i), Math.abs(j)), r);
                long cellSeed = r.nextLong();
                // Cells whose ground lies more than 14 blocks above or below the crossing's base
                // are skipped, after both their draws are taken.
                if (Math.abs(ShibuyaCityPiece.groundOf(terrain, x0, z0) - base) > CITY_DRIFT) continue;
                out.add(new ShibuyaCityPiece(x0, z0, base, kind, cellSeed));
            }
        }
        // The Hanzomon line runs along the piece's X on the B3 track centre, the Fukutoshin line
        // along its Z under the B5 island platform.
        line(shibuya.worldPos(0, ShibuyaPiece.B3F, shibuya.zc()),
                shibuya.worldPos(47, ShibuyaPiece.B3F, shibuya.zc()), r, out);
        // Coordinates 0 and 47 are opposite edges of the 48 by 48 piece, so each line runs right
        // across it.
        line(shibuya.worldPos(24, ShibuyaPiece.B5F, 0),
                shibuya.worldPos(24, ShibuyaPiece.B5F, 47), r, out);
    }

    /**
     * Two cell-long subway runs out of each end of the line between the tunnel mouths {@code a}
     * and {@code b}, floored at their height; the far end of the outer runs is sealed.
     */
    private static void line(BlockPos a, BlockPos b, RandomSource r, List<StructurePiece> out) {
        // The two mouths of a line share Z when it runs along X; otherwise the line is taken to
        // run along Z.
        boolean alongX = a.getZ() == b.getZ();
        int lo = alongX ? Math.min(a.getX(), b.getX()) : Math.min(a.getZ(), b.getZ());
        int hi = alongX ? Math.max(a.getX(), b.getX()) : Math.max(a.getZ(), b.getZ());
        // This is the line's fixed coordinate, and every run of the line keeps it.
        int across = alongX ? a.getZ() : a.getX();
        int cell = ShibuyaCityPiece.CELL;
        for (int k = 1; k <= 2; k++) {
            boolean outer = k == 2;
            // A run starts at its low end: on the low side that is the end away from the site
            // (cap bit 0), on the high side the end at the site (the far end is cap bit 1).
            int before = lo - k * cell;
            // For example, with lo 100, hi 147 and a cell of 16, the low runs start at 84 and 68
            // and the high ones at 148 and 164. The runs then sit end to end without overlapping
            // the site.
            int after = hi + 1 + (k - 1) * cell;
            out.add(new ShibuyaSubwayPiece(alongX ? before : across, alongX ? across : before, a.getY(),
                    cell, alongX, r.nextLong(), outer ? 1 : 0));
            out.add(new ShibuyaSubwayPiece(alongX ? after : across, alongX ? across : after, a.getY(),
                    cell, alongX, r.nextLong(), outer ? 2 : 0));
        }
    }
}
