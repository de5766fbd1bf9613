package com.melberel.jjk.world;

import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * The cast of Shibuya: a weighted draw of named characters, an occasional disaster spirit,
 * and anonymous crowd members.
 */
public final class ShibuyaRoster {

    private record Pick(NpcKind kind, int weight) {}

    /** The named cast with their draw weights. */
    private static final Pick[] NAMED = {
            new Pick(NpcKind.YUJI, 10), new Pick(NpcKind.MEGUMI, 10), new Pick(NpcKind.NOBARA, 10),
            new Pick(NpcKind.PANDA, 8), new Pick(NpcKind.INUMAKI, 7), new Pick(NpcKind.MAKI, 7),
            new Pick(NpcKind.NANAMI, 6), new Pick(NpcKind.TODO, 4), new Pick(NpcKind.CHOSO, 4),
            new Pick(NpcKind.HARUTA, 8), new Pick(NpcKind.GETO, 2), new Pick(NpcKind.URAUME, 1),
            new Pick(NpcKind.TOJI, 1), new Pick(NpcKind.KENJAKU, 2)
    };

    private static final SpiritKind[] DISASTERS = {SpiritKind.JOGO, SpiritKind.HANAMI, SpiritKind.MAHITO};

    /** Chance that a disaster spirit is drawn. */
    public static final int DISASTER_CHANCE = 12; // percent

    /** Draws distinct named characters by weight, without replacement. */
    public static List<NpcKind> named(RandomSource r) {
        // nextInt(3) gives 0 to 2, so the count is 3, 4 or 5; the loop stops early if the pool
        // runs out first.
        int count = 3 + r.nextInt(3); // 3-5 named characters
        List<Pick> pool = new ArrayList<>(List.of(NAMED));
        List<NpcKind> out = new ArrayList<>();
        while (out.size() < count && !pool.isEmpty()) {
            int total = 0;
            for (Pick p : pool) total += p.weight;
            // x lies in [0, total); subtracting weights in order lands on each pick with
            // probability weight/total. For example, with the full pool the total is 80, so YUJI
            // is drawn with 10/80.
            int x = r.nextInt(total);
            for (int i = 0; i < pool.size(); i++) {
                x -= pool.get(i).weight;
                // Removing the pick from the pool makes draws distinct and drops its weight from
                // the next total.
                if (x < 0) { out.add(pool.remove(i).kind); break; }
            }
        }
        return out;
    }

    /** Maybe a disaster spirit, or null (most of the time). */
    public static SpiritKind disaster(RandomSource r) {
        // nextInt(100) < 12 gives a 12% chance; the spirit is then uniform over the three
        // disasters. Callers must handle null.
        return r.nextInt(100) < DISASTER_CHANCE ? DISASTERS[r.nextInt(DISASTERS.length)] : null;
    }

    /** An anonymous crowd member: half curse users, the rest Grade 3 or, less often, Grade 2 sorcerers. */
    public static NpcKind anonymous(RandomSource r) {
        int x = r.nextInt(100);
        // 0 to 49 gives curse users (50%), 50 to 79 Grade 3 (30%), and 80 to 99 Grade 2 (20%).
        return x < 50 ? NpcKind.CURSE_USER : (x < 80 ? NpcKind.GRADE_3 : NpcKind.GRADE_2);
    }

    private ShibuyaRoster() {}
}
