package com.melberel.jjk.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * Server-side deferred and repeating tasks, counted in server ticks. {@link #tick()} runs from the
 * server tick; {@link #clear()} drops everything when the server stops. The server-side twin of
 * the client's {@code Emit.later}.
 */
public final class Scheduler {

    /**
     * The counter is a one-element array so tick() can count a task down in place while the record
     * itself stays fixed.
     */
    private record Task(int[] ticks, Runnable run) {
    }

    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Task> DUE = new ArrayList<>();

    private Scheduler() {
    }

    /** Run {@code task} after {@code ticks} server ticks; right away if {@code ticks <= 0}. */
    public static void later(int ticks, Runnable task) {
        if (ticks <= 0) task.run(); else TASKS.add(new Task(new int[]{ticks}, task));
    }

    /**
     * Run {@code step} once a tick, starting on the next tick, with the index 0 to
     * {@code times - 1}; a step that returns false ends the run early.
     */
    public static void repeat(int times, IntPredicate step) {
        if (times > 0) later(1, () -> step(0, times, step));
    }

    private static void step(int i, int times, IntPredicate step) {
        // Each step schedules the next one a tick later, so with times 3 the steps 0, 1 and 2 run
        // on the first, second and third ticks after repeat.
        if (step.test(i) && i + 1 < times) later(1, () -> step(i + 1, times, step));
    }

    /** Counts the tasks down and runs the ones that are due. */
    public static void tick() {
        if (TASKS.isEmpty()) return;
        TASKS.removeIf(t -> {
            // Pre-decrement: a task from later(1) is due on the very next tick(), and one from
            // later(3) on the third.
            if (--t.ticks()[0] <= 0) {
                DUE.add(t);
                return true;
            }
            return false;
        });
        // Run from a copy after removal: a due task may schedule more tasks, first counted on the
        // next tick.
        Task[] due = DUE.toArray(new Task[0]);
        DUE.clear();
        for (Task t : due) Guard.run("Scheduler task", t.run());
    }

    /** Drops every task. */
    public static void clear() {
        TASKS.clear();
        DUE.clear();
    }
}
