/*
 * Holds one record per View in a KeyedCache, plus the list of window roots. The first root is the
 * Activity's decor view, set by attach(), and each dialog shown adds another root. The rules
 * handed to track() are only stored; they are matched when attach() or update() calls matchRoot().
 * That call filters the rules by the root segment into the state that root records see through
 * getState(). update() does nothing until attach() has run once, because matchRoot() needs the
 * root segment.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The tree of records over the resumed Activity's views (and its dialogs'): it creates and finds the
// records, and is the root they match the config's rules from. Used on the main thread; the rules
// may be handed over from any.
class ViewTree implements ViewNode {
    private final ViewHookManager hookManager;
    private final ActivityRunner activityRunner;
    private final ActionRegistry registry;
    private final KeyedCache<View> records = new KeyedCache<>(true);
    /**
     * The Activity's window is at position 0 and dialogs follow in the order they were shown. The
     * position of each root is the index that createRecord gave it.
     */
    private final List<ViewRecord> roots = new ArrayList<>();
    /**
     * Declared volatile so that a list set by track() on another thread is seen by the main thread
     * at the next update(). The list is stored as given, without being copied.
     */
    private volatile List<Rule> rules = new ArrayList<>();
    /**
     * Stays null until the first attach(), and while it is null update() returns without matching
     * anything.
     */
    private Attribute rootSegment;
    /**
     * Replaced wholesale by matchRoot() on each attach() and update(); this class never changes
     * the set in place.
     */
    private ConditionSet state = ConditionSet.create();

    ViewTree(ViewHookManager hookManager, ActivityRunner activityRunner, ActionRegistry registry) {
        this.hookManager = hookManager;
        this.activityRunner = activityRunner;
        this.registry = registry;
    }

    ViewHookManager getHookManager() {
        return hookManager;
    }

    ActivityRunner getActivityRunner() {
        return activityRunner;
    }

    ActionRegistry getRegistry() {
        return registry;
    }

    // a ViewStub stands in for views not yet inflated
    boolean shouldHook(View view) {
        return !(view instanceof ViewStub);
    }

    // The view's record: a known view's is moved under its parent and its children looked up again.
    ViewRecord createRecord(View view, ViewNode parent, int index) {
        ViewRecord record = find(view);
        // A view that already has a record keeps it. When such a view turns up under another
        // parent or at another index, its record is moved there instead of being duplicated.
        if (record != null) {
            record.updateSource(parent, index);
            record.rebuildChildren();
            return record;
        }
        if (view instanceof ViewGroup && ViewSupport.isSupported((ViewGroup) view)) {
            record = new ViewChildCollector((ViewGroup) view, parent, index, this);
        } else {
            record = new ViewTreeNode(view, parent, index, this);
        }
        // The record is stored before refresh() runs, so it can already be found by its view while
        // it refreshes.
        records.put(view, record);
        record.refresh();
        return record;
    }

    ViewRecord find(View view) {
        return (ViewRecord) records.get(view);
    }

    void track(List<Rule> rules) {
        this.rules = rules;
    }

    // The Activity's window becomes the tree's only root.
    void attach(Activity activity) {
        // the index under the key ViewTreeNode gives its segments (a hidden string: blank)
        rootSegment = AttributeFactory.create(activity.getClass(), "", 0);
        // The state is set before the decor view's record is created with this tree as its parent.
        // The new record is therefore created while getState() already reflects the new Activity.
        state = matchRoot();
        // The previous Activity's window and its dialogs are dropped from the roots, so toJson,
        // update and collectDirty no longer reach them.
        roots.clear();
        roots.add(createRecord(activity.getWindow().getDecorView(), this, 0));
    }

    // A dialog's window is another root.
    void show(DialogEvent popup) {
        // The index is the number of roots already present: with the window and one dialog
        // showing, the next dialog gets index 2.
        roots.add(createRecord(popup.dialog.getWindow().getDecorView(), this, roots.size()));
    }

    // Matches the rules last tracked to the tree as it is now.
    void update() {
        if (rootSegment == null) {
            return;
        }
        state = matchRoot();
        // On every root, refreshState runs first and rebuildChildren second.
        for (ViewRecord root : roots) {
            root.refreshState();
            root.rebuildChildren();
        }
    }

    private ConditionSet matchRoot() {
        // The rules last given to track() are evaluated into a fresh set. Only the part the root
        // segment selects is kept, with a NullValueProvider as the value source.
        ConditionSet all = ConditionSet.create();
        all.evaluate(rules);
        return all.filterBy(rootSegment, new NullValueProvider());
    }

    @Override
    public ConditionSet getState() {
        return state;
    }

    @Override
    public List<Attribute> getPath() {
        // The path always has exactly one segment, which is the root segment, or null before
        // attach().
        List<Attribute> path = new ArrayList<>();
        path.add(rootSegment);
        return path;
    }

    // the JSON of each root's tree; to be called while the ActivityRunner runs its callback
    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray windows = new JSONArray();
        for (ViewRecord root : roots) {
            windows.put(root.toJson());
        }
        // The result has the form {"path": <serialized path>, "windows": [json of root 0, json of
        // root 1, ...]}, with windows in root order.
        return new JSONObject().put("path", Attribute.serialize(getPath())).put("windows", windows);
    }

    @Override
    public void collectDirty(boolean force, Set<ViewNode> set) {
        // Every root adds its dirty nodes to the same set, so a node reached more than once
        // appears in it only once.
        for (ViewRecord root : roots) {
            root.collectDirty(force, set);
        }
    }
}
