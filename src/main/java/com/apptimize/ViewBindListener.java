package com.apptimize;

import android.view.View;

/**
 * An Interface to register ways to get notified when variables are bound.
 * 
 */
public interface ViewBindListener
{

    /**
     * Notify the developer when a given variable is bound on the application
     * 
     * @param key
     *            The variable that was bound.
     */
    public void onBind(BindingVariable key);

    /**
     * Notify the developer when a given variable is bound to a view on the
     * application
     * 
     * @param bindingVariable
     *            The variable that was bound to the view.
     * @param view
     *            The {@link View} to which the bindingVariable was bound.
     */
    public void onBindView(final BindingVariable bindingVariable, final View view);

}
