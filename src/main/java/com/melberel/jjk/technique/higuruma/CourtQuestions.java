package com.melberel.jjk.technique.higuruma;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melberel.jjk.JJK;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;

/**
 * The questions a Trial puts to the defendant.
 *
 * Read from data packs (court/*.json). Nothing is cached: each call reads
 * whatever is loaded right then.
 *
 * Entries without exactly four answers, or with an id already seen, are
 * skipped. A file that fails to parse is logged and left out rather than thrown.
 */
public final class CourtQuestions {

    public record Question(String id, String key, String text, List<String> answers) {
    }

    /** The whole bank as loaded right now. */
    public static List<Question> bank(MinecraftServer server) {
        // Built fresh on every call, so a data pack reload takes effect at the next Trial.
        List<Question> out = new ArrayList<>();
        // Ids are unique across all files: the first file listed that uses an id keeps it, later
        // duplicates are dropped.
        Set<String> ids = new HashSet<>();
        try {
            for (Map.Entry<Identifier, Resource> en : server.getResourceManager()
                    .listResources("court", p -> p.getPath().endsWith(".json")).entrySet()) {
                read(en.getKey(), en.getValue(), out, ids);
            }
        } catch (Exception e) {
            JJK.LOGGER.error("[Court] couldn't list the question files", e);
        }
        return out;
    }

    private static void read(Identifier file, Resource r, List<Question> out, Set<String> ids) {
        try (Reader in = r.openAsReader()) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            JsonArray qs = root.getAsJsonArray("questions");
            // A file with no questions array adds nothing and is not logged.
            if (qs == null) return;
            for (JsonElement el : qs) {
                // Entries are checked in order, so a malformed entry throws, is logged, and drops
                // the rest of that file while keeping the entries before it.
                JsonObject o = el.getAsJsonObject();
                String id = o.get("id").getAsString();
                JsonArray a = o.getAsJsonArray("a");
                // The id is only recorded after the answer check passes, so a rejected entry does
                // not block a later valid one with the same id.
                if (a == null || a.size() != 4 || !ids.add(id)) continue;
                List<String> answers = new ArrayList<>();
                for (JsonElement s : a) answers.add(s.getAsString());
                out.add(new Question(id, "court.jjk.q." + id, o.get("q").getAsString(), List.copyOf(answers)));
            }
        } catch (Exception e) {
            JJK.LOGGER.error("[Court] bad question file {}", file, e);
        }
    }

    /** Up to n questions from the bank, shuffled with a seed drawn from the given random. */
    public static List<Question> pick(MinecraftServer server, RandomSource random, int n) {
        List<Question> bank = bank(server);
        // Reseeding from the given random keeps the shuffle repeatable for that source; bank is a
        // fresh list so shuffling it touches nothing shared.
        Collections.shuffle(bank, new Random(random.nextLong()));
        // Asking for more than the bank holds returns the whole bank, and an empty bank returns an
        // empty list.
        return new ArrayList<>(bank.subList(0, Math.min(n, bank.size())));
    }

    private CourtQuestions() {
    }
}
