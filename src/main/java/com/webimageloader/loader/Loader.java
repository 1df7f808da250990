/*
 * Declares a loader contract: load takes a request, an iterator over further loaders and a
 * listener that receives a bitmap, a stream, a not-modified result or an error.
 */
package com.webimageloader.loader;

import android.graphics.Bitmap;

import com.webimageloader.util.InputSupplier;

import java.util.Iterator;

public interface Loader {
    public interface Listener {
        void onBitmapLoaded(Bitmap bitmap, Metadata metadata);
        void onStreamLoaded(InputSupplier supplier, Metadata metadata);
        void onNotModified(Metadata metadata);
        void onError(Throwable e);
    }

    void load(LoaderRequest request, Iterator<Loader> next, Listener listener);

    void cancel(LoaderRequest request);
}
