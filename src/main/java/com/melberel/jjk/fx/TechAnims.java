/*
 * Maps technique animation names to the clip a first-person body plays, and lists which animations
 * are held rather than played once. The firstPerson method looks a name up in FIRST_PERSON and
 * falls back to the name itself, so only casts that need a different first-person clip are listed
 * there. Many casts share one variant (several map to summon_big, for example), which is allowed
 * because only the keys must be unique. HOLD is a separate set of cast names and firstPerson never
 * reads it. Both collections come from Map.ofEntries and Set.of, so they cannot be modified, and a
 * duplicate key or element would throw during class initialisation.
 */
package com.melberel.jjk.fx;

import java.util.Map;
import java.util.Set;

/**
 * First-person stand-ins for technique animations, plus the set of animations that are held
 * rather than played once.
 */
public final class TechAnims {

    /** cast -> first-person variant; anything not listed plays as itself. */
    public static final Map<String, String> FIRST_PERSON = Map.ofEntries(
            Map.entry("cm_capture", "palm_push"),
            Map.entry("cm_dragon", "summon_big"),
            Map.entry("cm_rainbow", "summon_big"),
            Map.entry("cm_recall", "hand_sign"),
            Map.entry("cm_release", "raise_hand"),
            Map.entry("cm_swarm", "arms_spread"),
            Map.entry("cm_uzumaki", "point"),
            Map.entry("cm_uzumaki_charge", "point_charge"),
            Map.entry("cp_copy", "raise_hand"),
            Map.entry("cp_katana", "r4b_katana"),
            Map.entry("cp_overflow", "arms_spread"),
            Map.entry("cp_pure_love", "channel_forward"),
            Map.entry("cp_pure_love_charge", "charge_hold"),
            Map.entry("cp_rika", "summon_big"),
            Map.entry("cp_rika_embrace", "point"),
            Map.entry("cp_rika_grab", "point"),
            Map.entry("cp_rikas_arm", "palm_push"),
            Map.entry("df_embers", "throw"),
            Map.entry("df_eruption", "ground_slam"),
            Map.entry("df_flamethrower", "channel_forward"),
            Map.entry("df_heat_wave", "arms_spread"),
            Map.entry("df_lava_rocks", "throw"),
            Map.entry("df_maxmeteor", "summon_big"),
            Map.entry("df_maxmeteor_charge", "summon_charge"),
            Map.entry("df_meteor", "raise_hand"),
            Map.entry("domain_dagon", "r5d_domain_dagon"),
            Map.entry("domain_gojo", "r5d_domain_gojo"),
            Map.entry("domain_hakari", "hand_sign"),
            Map.entry("domain_hanami", "r5d_domain_hanami"),
            Map.entry("domain_jogo", "r5d_domain_jogo"),
            Map.entry("domain_mahito", "r5d_domain_mahito"),
            Map.entry("domain_megumi", "r5d_domain_megumi"),
            Map.entry("domain_sukuna", "r5d_domain_sukuna"),
            Map.entry("domain_yuta", "r5d_domain_yuta"),
            Map.entry("dp_cursed_buds", "throw"),
            Map.entry("dp_cursed_forest", "ground_slam"),
            Map.entry("dp_flower_field", "arms_spread"),
            Map.entry("dp_plant_travel", "ground_slam"),
            Map.entry("dp_root_wave", "ground_slam"),
            Map.entry("dp_roots", "r4b_stomp"),
            Map.entry("dp_sol", "point"),
            Map.entry("dp_sol_charge", "point_charge"),
            Map.entry("dp_wood_wall", "raise_hand"),
            Map.entry("dp_wooden_ball", "throw"),
            Map.entry("dt_bubble_shield", "raise_hand"),
            Map.entry("dt_deluge", "summon_big"),
            Map.entry("dt_deluge_charge", "summon_charge"),
            Map.entry("dt_fish_swarm", "palm_push"),
            Map.entry("dt_tidal_wave", "palm_push"),
            Map.entry("dt_water_jet", "channel_forward"),
            Map.entry("dt_whirlpool", "arms_spread"),
            Map.entry("it_arm_extend", "palm_push"),
            Map.entry("it_blade_arm", "sweep"),
            Map.entry("it_hammer", "hammer"),
            Map.entry("it_horde", "summon_big"),
            Map.entry("it_reshape_self", "hand_sign"),
            Map.entry("it_shrink", "hand_sign"),
            Map.entry("it_soul_touch", "palm_push"),
            Map.entry("it_transfigure", "palm_push"),
            Map.entry("it_true_form", "arms_spread"),
            Map.entry("lim_blink", "blink"),
            Map.entry("lim_blue_cast", "blue_cast"),
            Map.entry("lim_blue_charge", "blue_charge"),
            Map.entry("lim_maxblue_cast", "blue_cast"),
            Map.entry("lim_maxblue_charge", "blue_charge"),
            Map.entry("lim_maxred_cast", "red_cast"),
            Map.entry("lim_maxred_charge", "red_charge"),
            Map.entry("lim_purple_charge", "purple_charge"),
            Map.entry("lim_purple_fire", "purple_fire"),
            Map.entry("lim_red_cast", "red_cast"),
            Map.entry("lim_red_charge", "red_charge"),
            Map.entry("lim_rush", "combo"),
            Map.entry("lim_zero_two", "combo"),
            Map.entry("se_foresight", "r4b_eyes"),
            Map.entry("se_insight", "r4b_eyes"),
            Map.entry("se_overdrive", "arms_spread"),
            Map.entry("se_precision", "r4b_eyes"),
            Map.entry("se_read", "point"),
            Map.entry("se_weak_spot", "point"),
            Map.entry("shr_barrage", "dismantle_barrage"),
            Map.entry("shr_cleave", "cleave"),
            Map.entry("shr_dismantle", "r4b_dismantle"),
            Map.entry("shr_fuga_draw", "fuga_draw"),
            Map.entry("shr_fuga_fire", "fuga_fire"),
            Map.entry("shr_lunge", "r4b_lunge"),
            Map.entry("shr_slash_field", "arms_spread"),
            Map.entry("shr_slash_field_charge", "spread_charge"),
            Map.entry("shr_spiderweb", "spiderweb"),
            Map.entry("shr_world_slash", "world_slash"),
            Map.entry("shr_world_slash_charge", "world_slash_charge"),
            Map.entry("ts_dogs", "shadow_sign"),
            Map.entry("ts_elephant", "summon_big"),
            Map.entry("ts_mahoraga", "shadow_sign"),
            Map.entry("ts_mahoraga_rise", "summon_big"),
            Map.entry("ts_nue", "shadow_sign"),
            Map.entry("ts_rabbits", "shadow_sign"),
            Map.entry("ts_serpent", "ground_slam"),
            Map.entry("ts_shadow_sink", "blink"),
            Map.entry("ts_shadow_storage", "shadow_sign"),
            Map.entry("ts_toad", "shadow_sign"),
            Map.entry("ts_totality", "shadow_sign")
    );

    /**
     * Private so the class cannot be instantiated; it offers only static lookups.
     */
    private TechAnims() {}

    /** The clip sent to a first-person body: its listed variant, or the clip itself. */
    public static String firstPerson(String anim) {
        // getOrDefault returns the listed variant when the name is a key, and otherwise the input
        // unchanged, so the result is never null for a non-null name. For example, "cm_dragon" and
        // "cp_rika" both return "summon_big", "lim_blink" returns "blink", and a name that is not
        // a key, such as "foo", comes back as "foo". The map is an immutable Map.ofEntries map, so
        // a null name throws NullPointerException instead of returning null. The lookup is exact
        // and case-sensitive: "CM_DRAGON" is not a key, so it is returned unchanged.
        return FIRST_PERSON.getOrDefault(anim, anim);
    }

    /** Animations that are held (charges, channels, domains) rather than played once. */
    public static final Set<String> HOLD = Set.of(
        "cm_uzumaki_charge", "cp_pure_love", "cp_pure_love_charge", "df_flamethrower",
        "df_maxmeteor_charge", "domain_dagon", "domain_gojo", "domain_hakari", "domain_hanami",
        "domain_jogo", "domain_mahito", "domain_megumi", "domain_sukuna", "domain_yuta",
        "dp_sol_charge", "dt_deluge_charge", "dt_water_jet", "lim_blue_charge", "lim_maxblue_charge",
        "lim_maxred_charge", "lim_purple_charge", "lim_red_charge", "shr_fuga_draw",
        "shr_slash_field_charge", "shr_world_slash_charge"
    );
}
