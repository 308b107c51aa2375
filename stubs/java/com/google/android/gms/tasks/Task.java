// Stand-in for Google Play services tasks, which no registry here serves: a result that arrives
// later, handed to its listeners on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<OnSuccessListener<? super TResult>>();
    private final List<OnFailureListener> failureListeners = new ArrayList<OnFailureListener>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        successListeners.add(listener);
        if (complete)
            deliver();
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete)
            deliver();
        return this;
    }

    protected synchronized void setResult(TResult result) {
        this.result = result;
        this.complete = true;
        deliver();
    }

    protected synchronized void setException(Exception exception) {
        this.exception = exception;
        this.complete = true;
        deliver();
    }

    private void deliver() {
        final List<OnSuccessListener<? super TResult>> onSuccess = new ArrayList<OnSuccessListener<? super TResult>>(successListeners);
        final List<OnFailureListener> onFailure = new ArrayList<OnFailureListener>(failureListeners);
        successListeners.clear();
        failureListeners.clear();
        final TResult r = result;
        final Exception e = exception;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (e == null) {
                    for (OnSuccessListener<? super TResult> l : onSuccess)
                        l.onSuccess(r);
                } else {
                    for (OnFailureListener l : onFailure)
                        l.onFailure(e);
                }
            }
        });
    }
}
