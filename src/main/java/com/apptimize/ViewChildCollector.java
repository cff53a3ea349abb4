/*
 * Tree node for a ViewGroup that collects records for the direct children its filter accepts. Each
 * record is tagged with an index returned by a method on the group, found by reflection. The
 * constructor refuses groups that the support check rejects. The group is held only weakly, so
 * collection returns an empty list once the group has been collected. Method names and messages
 * come from a static table decoded at class load.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewChildCollector extends ViewTreeNode {
    /**
     * Filled once by the static block below. Entries 1 and 4 are the method names tried for the
     * child index, and the others are log or exception messages.
     */
    private static final String[] STRINGS = new String[6];

    static {
        String[] encoded = {"", "", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    private static final String tag = ViewChildCollector.class.getSimpleName();
    /**
     * A weak reference, so that this node does not keep the view hierarchy alive.
     */
    private final WeakReference<ViewGroup> groupRef;
    private final ViewTree childFilter;
    /**
     * Null until the first successful lookup in findChildren, then reused for every later child
     * and call.
     */
    private Method cachedMethod = null;

    public ViewChildCollector(ViewGroup view, ViewNode path, Integer index, ViewTree childFilter) {
        super(view, path, index, childFilter);
        if (!ViewSupport.isSupported(view)) {
            throw new IllegalArgumentException(STRINGS[5]);
        }
        groupRef = new WeakReference<>(view);
        this.childFilter = childFilter;
    }

    @Override
    protected List<ViewRecord> findChildren() {
        //find all the children of a ViewGroup
        List<ViewRecord> children = new ArrayList<ViewRecord>();

        ViewGroup view = groupRef.get();
        if (view==null) {
            //view is gone, return empty list of children
            return children;
        }

        int childCount = view.getChildCount();
        for (int i = 0; i<childCount; i++) {
            View childView = view.getChildAt(i);

            //filter the child view, if the filter succeeds
            if (childFilter.shouldHook(childView)) {
                //add a record
                try {
                    //look up the index method once and cache it
                    if (cachedMethod == null) {
                        try {
                            // The name in STRINGS[4] is tried first. STRINGS[1] is tried only when
                            // the group's class has no public method of that name taking a View.
                            cachedMethod = view.getClass().getMethod(STRINGS[4], View.class);
                        } catch (NoSuchMethodException appcompatNotFound) {
                            //fall back to the alternative index method
                            cachedMethod = view.getClass().getMethod(STRINGS[1], View.class);
                        }
                    }
                    int nestingIndex = (Integer) cachedMethod.invoke(view, childView);
                    ViewRecord viewRecord = childFilter.createRecord(childView, this, nestingIndex);
                    children.add(viewRecord);
                } catch (NoSuchMethodException noIndexMethod) {
                    // A child whose index cannot be obtained is skipped with a log entry and the
                    // loop moves on. Because the cache is still null, the lookup is tried again
                    // for the next accepted child.
                    Logger.warn(tag, STRINGS[3]);
                } catch (IllegalAccessException noIndexMethodAccess) {
                    Logger.error(tag, STRINGS[0], noIndexMethodAccess);
                } catch (InvocationTargetException errorCallingDrawingIndex) {
                    Logger.error(tag, STRINGS[2], errorCallingDrawingIndex);
                }
            }
        }

        return children;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five keys chosen by its position modulo 5, so
            // positions 0 and 5 share a key. Applying the same keys again restores the input.
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
