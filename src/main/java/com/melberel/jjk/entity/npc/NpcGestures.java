/*
 * Maps each NPC kind to its signature gestures and plays one on request. Each signature is an
 * animation name, how long the NPC is held, a line and how many ticks into the gesture that line
 * is spoken. perform looks up the kind's list, rejects the request if the NPC is busy, then picks
 * one signature at random. It starts that animation, holds the personality for the gesture's
 * length and schedules the line for later, so the speech lands partway through the motion rather
 * than at its start.
 */
package com.melberel.jjk.entity.npc;

import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.util.Scheduler;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-kind signature gestures: a short animation that holds the NPC, with a line spoken partway
 * through.
 */
public final class NpcGestures {
    /** All gesture animation names. */
    public static final List<String> NAMES = List.of(
            "b13_dodge_l", "b13_dodge_r", "b13_backstep", "b13_ready", "b13_burst", "b13_bow",
            "gojo_lean_dodge", "gojo_lean_dodge_r", "gojo_drift", "gojo_shrug", "gojo_peek",
            "gojo_wave", "ryu_finger_guns", "uro_fold", "kenjaku_gate", "kenjaku_seal",
            "hakari_dance", "kashimo_grin", "yuki_hip", "takaba_tada",
            "naobito_drink", "miguel_rope", "mei_mei_hair", "miwa_bow", "charles_pen",
            "daido_grip", "kirara_peace", "reggie_receipt", "hana_pray", "ranta_gaze",
            "ranta_bleed", "ranta_bow", "utahime_cower", "utahime_scold", "ranta_blink",
            "ranta_collapse");

    /**
     * ticks is the hold length given to personality().hold, and lineAt is the delay before line is
     * spoken; for "gojo_wave", 26 and 4 mean "Yo." comes 4 ticks into a 26-tick hold.
     */
    public record Signature(String anim, int ticks, String line, int lineAt) {}

    /**
     * Builds a fresh immutable list per call; GOJO has three entries, each listed kind has one,
     * and NORITOSHI and UI_UI both reuse the "b13_bow" animation with different lines.
     */
    public static List<Signature> of(NpcKind k) {
        return switch (k) {
            case GOJO -> List.of(
                    new Signature("gojo_shrug", 38, "You could be right? You're so right!", 18),
                    new Signature("gojo_wave", 26, "Yo.", 4),
                    new Signature("gojo_peek", 38, "Let me get a better look at you.", 10));
            case RYU -> List.of(new Signature("ryu_finger_guns", 40,
                    "Let's use every last drop.", 6));
            case URO -> List.of(new Signature("uro_fold", 30,
                    "The sky is mine to fold.", 12));
            case HAKARI -> List.of(new Signature("hakari_dance", 40,
                    "Feel the fever!", 8));
            case KASHIMO -> List.of(new Signature("kashimo_grin", 36,
                    "Finally, someone strong!", 18));
            case YUKI -> List.of(new Signature("yuki_hip", 34,
                    "So, what's your type?", 6));
            case TAKABA -> List.of(new Signature("takaba_tada", 30,
                    "Ta-da!", 9));
            case NAOBITO -> List.of(new Signature("naobito_drink", 38,
                    "Ahh. Now I'm warmed up.", 26));
            case MIGUEL -> List.of(new Signature("miguel_rope", 34,
                    "Black Rope!", 6));
            case MEI_MEI -> List.of(new Signature("mei_mei_hair", 30,
                    "That'll cost extra.", 10));
            case MIWA -> List.of(new Signature("miwa_bow", 26,
                    "Eek! Okay, okay, en garde!", 4));
            case CHARLES -> List.of(new Signature("charles_pen", 34,
                    "You're in my manga now.", 8));
            case DAIDO -> List.of(new Signature("daido_grip", 30,
                    "Draw your blade.", 8));
            case KIRARA -> List.of(new Signature("kirara_peace", 28,
                    "Cute, right?", 6));
            case REGGIE -> List.of(new Signature("reggie_receipt", 30,
                    "I kept the receipt.", 8));
            case NORITOSHI -> List.of(new Signature("b13_bow", 32,
                    "Noritoshi Kamo. I'll be your opponent.", 10));
            case HANA -> List.of(new Signature("hana_pray", 38,
                    "Let the light take it.", 12));
            case UI_UI -> List.of(new Signature("b13_bow", 32,
                    "I'll protect Nee-sama!", 8));
            case RANTA -> List.of(new Signature("ranta_bow", 32,
                    "Ranta, of the Hei. Forgive me.", 10));
            case UTAHIME -> List.of(new Signature("utahime_scold", 30,
                    "Respect your elders!", 6));
            // Kinds without an entry get an empty list, which makes perform return false at once.
            default -> List.of();
        };
    }

    /**
     * Plays a random signature for the NPC's kind, looking toward the target if one is given, and
     * schedules its line. Returns false when the kind has none, the NPC is not on a server, is
     * swinging, taunting or speaking, or the gesture can't start.
     */
    public static boolean perform(SorcererNpc npc, @Nullable LivingEntity target) {
        List<Signature> mine = of(npc.kind());
        // The list is checked first, so kinds with no gestures never reach the state checks or the
        // random draw.
        if (mine.isEmpty() || !(npc.level() instanceof ServerLevel)
                || npc.combat().swinging() || npc.personality().taunting()
                || Speech.busy(npc)) {
            return false;
        }
        // Uniform draw over the kind's entries, so for GOJO each of the three gestures has a
        // one-in-three chance.
        Signature s = mine.get(npc.getRandom().nextInt(mine.size()));
        // If the animation does not start, nothing has been held, turned or scheduled yet, so a
        // refusal leaves the NPC unchanged.
        if (!npc.gesture(s.anim())) {
            return false;
        }
        // The hold is applied only after the animation is accepted, keeping hold length and
        // animation length paired.
        npc.personality().hold(s.ticks());
        if (target != null) {
            npc.getLookControl().setLookAt(target, 60, 60);
        }
        // The line runs lineAt ticks later, outside this call, so the NPC may have died or been
        // removed by then; the check inside skips the speech in that case.
        Scheduler.later(s.lineAt(), () -> {
            if (npc.isAlive() && !npc.isRemoved()) {
                Speech.say(npc, s.line());
            }
        });
        return true;
    }

    /**
     * Private constructor: the class only offers static members and is not meant to be
     * instantiated.
     */
    private NpcGestures() {
    }
}
