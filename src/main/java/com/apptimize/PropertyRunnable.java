package com.apptimize;

import android.view.View;

class PropertyRunnable extends BaseRunnable {

    final ViewBinding2 viewBinding;

    final PickerSetting runnableProperty;

    final View view;

    final Object value;

    PropertyRunnable(ViewBinding2 node,PickerSetting property,View thisview,Object newvalue) {
        viewBinding = node;
        runnableProperty = property;
        view = thisview;
        value = newvalue;
    }

    @Override
    public void run() {
        runnableProperty.apply(view,value);
    }
}
