package com.velvoro.camera.opposelfie.oppo.camera.oppocam.util;

import java.util.Stack;

/**
 * EventBus event posted by the home screen once its UI is in place: it carries the stack of
 * tasks that were put off until then, so a receiver can run them one after another.
 */
public class PrepareStackNextEvent {
    /**
     * The stack is shared, not copied: a receiver that pops it empties it for every holder, and
     * the task pushed last runs first.
     */
    private final Stack<Runnable> tasks;

    public PrepareStackNextEvent(Stack<Runnable> tasks) {
        this.tasks = tasks;
    }

    public Stack<Runnable> getStack() {
        return tasks;
    }
}
