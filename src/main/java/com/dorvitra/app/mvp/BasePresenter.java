/*
 * Base presenter that holds its view only through a weak reference, so callers must check
 * getView() or isViewAttached() before using it. attachView replaces any earlier reference, and
 * detachView clears it.
 */
package com.dorvitra.app.mvp;

import java.lang.ref.WeakReference;

/**
 * MVP Presenter 基类。以弱引用持有 View，提供 attach/detach 钩子。
 */
public abstract class BasePresenter<V extends BaseView> {
    private WeakReference<V> viewRef;

    public void attachView(V view) {
        this.viewRef = new WeakReference<>(view);
    }

    public void detachView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }

    public boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }

    protected V getView() {
        return viewRef == null ? null : viewRef.get();
    }
}
