/*
 * Writes one picker setting's value into a view on behalf of a view binding. A JSON or Apptimize
 * failure is logged under the binding's tag with the setting's name and is not thrown.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyRunnable extends BaseRunnable {

    final ViewBinding viewBinding;

    final PickerSetting runnableProperty;

    final View view;

    final Object value;

    PropertyRunnable(ViewBinding node,PickerSetting property,View view,Object value) {
        viewBinding = node;
        runnableProperty = property;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        // Suspend the binding while writing, so that the hooked setter does not report our own write back.
        boolean oldSuspended = viewBinding.suspended;
        viewBinding.suspended = true;
        try {
            runnableProperty.write(view, value);
        } catch (JSONException e) {
            Logger.error(ViewBinding.TAG, runnableProperty.getName(), e);
        } catch (ApptimizeException e) {
            Logger.error(ViewBinding.TAG, runnableProperty.getName(), e);
        } finally {
            // Restoring the previous flag instead of clearing it keeps a nested write from ending
            // an outer write's suspension.
            viewBinding.suspended = oldSuspended;
        }
    }
}
