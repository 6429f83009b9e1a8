package com.apptimize;

import java.util.Iterator;
import java.util.List;

class BatchRunnable extends BaseRunnable {

    final ImageLoader imageLoader;

    final int batchNumber;

    BatchRunnable(ImageLoader imgloader,int batch) {
        imageLoader = imgloader;
        batchNumber = batch;
    }

    @Override
    public void run() {
        int flowCounter = ImageLoader.flowCounter;
        List list = (List) imageLoader.callbacks.remove(Integer.valueOf(batchNumber));
        if(list != null) {
            Iterator iterator = list.iterator();
            while(iterator.hasNext())  {
                BaseRunnable baserunnable = (BaseRunnable) iterator.next();
                baserunnable.run();
                if(flowCounter != 0) {
                    return;
                }
            }
        }
    }
}
