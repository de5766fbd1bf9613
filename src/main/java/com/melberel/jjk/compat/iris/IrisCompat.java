package com.melberel.jjk.compat.iris;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.fx.FxRender;
import com.melberel.jjk.domain.client.DomainShellRenderer;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Iris/Oculus integration, reached only through reflection.
 *
 * When Iris is present each of our render pipelines is pointed at one of Iris's named
 * shader programs, the first candidate name that exists winning.
 *
 * A failing or changed Iris API is caught and logged, never a crash. */
public final class IrisCompat {

    /**
     * Never assigned here; only inUse and api carry state.
     */
    private static Boolean shaders;
    private static Method inUse;        // IrisApi.isShaderPackInUse()
    private static Object api;          // IrisApi singleton

    public static boolean present() {
        return ModList.get() != null
                && (ModList.get().isLoaded("iris")
                || ModList.get().isLoaded("oculus"));
    }

    /** Assigns our pipelines to Iris shader programs. */
    public static void assignPipelines() {
        if (!present()) return;
        // Every Iris type is looked up by name so this class loads and runs without Iris on the
        // classpath.
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            // Cached for shaderPackInUse(); it stays null if assignPipelines never ran or failed
            // before this point.
            api = apiClass.getMethod("getInstance").invoke(null);
            inUse = apiClass.getMethod("isShaderPackInUse");
            Class<?> program = Class.forName("net.irisshaders.iris.api.v0.IrisProgram");
            Method assign = apiClass.getMethod("assignPipeline",
                    RenderPipeline.class, program);
            // Counts pipelines that got a program; one with no matching name is skipped, not
            // treated as an error.
            int n = 0;
            n += assign(assign, program, FxRender.GLOW_PIPELINE, "PARTICLES_TRANSLUCENT", "PARTICLES");
            n += assign(assign, program, FxRender.SOFT_PIPELINE, "PARTICLES_TRANSLUCENT", "PARTICLES");
            n += assign(assign, program, DomainShellRenderer.FLAT_PIPELINE, "BASIC");
            n += assign(assign, program, DomainShellRenderer.GLOW_PIPELINE, "LIGHTNING", "BASIC");
            n += assign(assign, program, DomainShellRenderer.GLOW_DEPTH_PIPELINE, "LIGHTNING", "BASIC");
            n += assign(assign, program, DomainShellRenderer.TRANSLUCENT_PIPELINE, "BASIC");
            n += assign(assign, program, DomainShellRenderer.TEX_ALPHA_PIPELINE, "TEXTURED", "BASIC");
            n += assign(assign, program, DomainShellRenderer.TEX_GLOW_PIPELINE, "TEXTURED", "BASIC");
            JJK.LOGGER.info("Iris detected: assigned {} jjk render pipelines to shader programs", n);
        } catch (ReflectiveOperationException | RuntimeException e) {
            JJK.LOGGER.warn("Iris is installed but its pipeline API wasn't usable ({}): effects may look off under shader packs", e.toString());
        }
    }

    /** First matching candidate name wins: missing names are skipped, later
     *  ones are fallbacks. Returns 1 when an assignment was made, else 0. */
    private static int assign(Method assign, Class<?> program, RenderPipeline pipeline, String... names)
            throws ReflectiveOperationException {
        for (String name : names) {
            // Candidate names are matched against the enum constants by string, so a name missing
            // from the installed Iris version just falls through.
            for (Object c : program.getEnumConstants()) {
                if (((Enum<?>) c).name().equals(name)) {
                    assign.invoke(api, pipeline, c);
                    return 1;
                }
            }
        }
        return 0;
    }

    /** True only while Iris is running an actual shaderpack. */
    public static boolean shaderPackInUse() {
        // False until assignPipelines has resolved the API.
        if (inUse == null || api == null) return false;
        try {
            // An invoke that throws is caught and treated as no shader pack in use.
            return (Boolean) inUse.invoke(api);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private IrisCompat() {
    }
}
