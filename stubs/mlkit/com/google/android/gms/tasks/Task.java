// Stand-in for Play services tasks: only the members the app calls, because the real library is
// not served here.
package com.google.android.gms.tasks;

import androidx.annotation.Nullable;

/** A finished or failed piece of work; this stand-in's tasks are always complete. */
public abstract class Task<T> {
    public abstract boolean isSuccessful();

    /** The result; throws IllegalStateException wrapping the failure when the task failed. */
    public abstract T getResult();

    @Nullable
    public abstract Exception getException();
}
