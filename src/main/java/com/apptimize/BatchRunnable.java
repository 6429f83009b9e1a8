/*
 * Runs the callbacks that the image loader has queued under one batch number, in list order. The
 * list is removed from the loader's map before it is walked, so this path runs a batch at most
 * once, and a missing batch does nothing.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class BatchRunnable extends BaseRunnable {

    final ImageLoader imageLoader;

    final int batchNumber;

    BatchRunnable(ImageLoader imageLoader,int batchNumber) {
        this.imageLoader = imageLoader;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        // This counter is read once at entry, and when it is nonzero the loop stops after the
        // first callback.
        int flowCounter = ImageLoader.flowCounter;
        List list = imageLoader.callbacks.remove(Integer.valueOf(batchNumber));
        if(list != null) {
            Iterator iterator = list.iterator();
            while(iterator.hasNext())  {
                BaseRunnable runnable = (BaseRunnable) iterator.next();
                runnable.run();
                if(flowCounter != 0) {
                    return;
                }
            }
        }
    }
}
