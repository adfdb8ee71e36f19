// Stand-in for Play services' Task (the real library needs the Play services app). The real one is
// abstract and may still be running; this one is made already completed with its result (the
// stand-ins' only task, FirebaseMessaging.getToken, cannot fail), so listeners are called at once.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return null;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
