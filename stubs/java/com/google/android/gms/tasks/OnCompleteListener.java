// Stand-in for Play services' OnCompleteListener (the real library needs the Play services app):
// called by Task.addOnCompleteListener once the task is done.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
