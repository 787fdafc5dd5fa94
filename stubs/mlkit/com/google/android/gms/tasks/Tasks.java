// Stand-in for Play services tasks: only the members the app calls, because the real library is
// not served here.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {}

    /** Every stand-in task is already complete, so this never blocks. */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        if (task == null) throw new IllegalArgumentException("Task must not be null");
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
