/*
 * Builds a NeoForge config spec with one recipe toggle and a string-keyed lookup for it.
 */
package com.melberel.jjk;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Options that only take effect after a restart.
 */
public final class StartupConfig {

    /**
     * Every option must be defined on this builder in the static block before SPEC is built, which
     * the top-to-bottom order of static initializers ensures.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue RETURN_TALISMAN_RECIPE;

    static {
        B.comment("Recipes (restart the game or server after changing these).").push("recipes");
        RETURN_TALISMAN_RECIPE = B.comment(
                "Whether the Return Talisman (takes a Reroll Talisman's roll back) can be crafted. Off by default: without",
                "it there is no way to get one outside creative mode and commands.")
                .define("returnTalismanRecipe", false);
        B.pop();
    }

    public static final ModConfigSpec SPEC = B.build();

    /** Resolve one of this config's booleans by key; unknown keys are false. */
    public static boolean flag(String name) {
        return switch (name) {
            // Only this key is recognised; any other name gives false instead of failing.
            case "returnTalismanRecipe" -> RETURN_TALISMAN_RECIPE.get();
            default -> false;
        };
    }

    private StartupConfig() {
    }
}
