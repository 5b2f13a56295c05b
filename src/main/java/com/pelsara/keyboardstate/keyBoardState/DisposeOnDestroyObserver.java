/*
 * Releases a disposable resource when a lifecycle owner is destroyed, by unregistering this
 * observer from the owner's lifecycle and then disposing the resource.
 */
package com.pelsara.keyboardstate.keyBoardState;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import unnamed.Disposable;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class DisposeOnDestroyObserver implements LifecycleObserver {

    /**
     * Both public fields must be set before ON_DESTROY fires, or onDestroy throws
     * NullPointerException.
     */
    public LifecycleOwner lifecycleOwner;
    public Disposable disposable;

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        this.lifecycleOwner.getLifecycle().removeObserver(this);
        this.disposable.dispose();
    }
}
