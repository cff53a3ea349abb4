/*
 * Exposes the AbsListView and AdapterViewAnimator class objects as static fields that other code
 * can reference.
 */
package com.apptimize;

import android.widget.AbsListView;
import android.widget.AdapterViewAnimator;

class AdapterViewClasses {
    public static Class<AbsListView> listViewClass = AbsListView.class;
    public static Class<AdapterViewAnimator> adapterViewAnimatorClass = AdapterViewAnimator.class;
}
