package com.melberel.jjk.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.util.Guard;

import java.util.function.Consumer;

import net.neoforged.neoforge.client.gui.GuiLayer;

import org.joml.Matrix3x2f;

/**
 * Containment for client render calls. An exception thrown between a pose push and pop
 * would leave the renderer's matrices unbalanced.
 * <p>These wrappers keep each render call's push/pop balance local: whatever the body pushed
 * and did not pop is unwound, then the failure is reported through {@link Guard}.
 */
public final class ClientGuard {

    /**
     * Run a PoseStack-touching render call with a balanced matrix stack: if the body throws,
     * every transform it left pushed is popped before the report.
     */
    public static <T> void pose(String site, PoseStack poses, T arg, Consumer<T> body) {
        // The pose on top before the call marks how far to unwind.
        PoseStack.Pose top = poses.last();
        try {
            body.accept(arg);
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            while (poses.last() != top && !poses.isEmpty()) poses.popPose();
            Guard.fail(site, e);
        }
    }

    /**
     * Wrap a hud layer so a crash inside it cannot corrupt the GUI pose (the 2D matrix).
     * Register the wrapped layer in place of the original.
     */
    public static GuiLayer layer(String site, GuiLayer layer) {
        return (g, delta) -> {
            // restore the whole 2D matrix on failure instead of guessing how many transforms it left on
            Matrix3x2f saved = new Matrix3x2f(g.pose());
            try {
                layer.render(g, delta);
            } catch (RuntimeException | LinkageError | StackOverflowError e) {
                g.pose().set(saved);
                Guard.fail(site, e);
            }
        };
    }

    private ClientGuard() {}
}
