// Stand-in for Play services' Task: the result of work that may finish later. The stand-ins
// only hand out finished tasks (see Tasks).
package com.google.android.gms.tasks;

public abstract class Task<T> {

    /** The listener runs on the main thread once the task is complete. */
    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);

    public abstract boolean isSuccessful();

    public abstract T getResult();
}
