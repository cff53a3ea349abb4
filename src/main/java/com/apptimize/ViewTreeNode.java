/*
 * Mirrors one Android View inside a tree of records. It holds the view weakly, along with its
 * parent node, its index, a ConditionSet state and the values stored per hook binding. State flows
 * downward: computeState matches the parent's state against this node's path segment, and
 * applyState stores the result, has each child recompute from it, registers actions and posts a
 * listener task to the view. Children are built from a ViewGroup's children through the ViewTree.
 * Nodes that drop out of the tree have their stored binding values written back to the view.
 * toJson emits a recursive description with the stored values overlaid, and hook change
 * notifications resync a binding and refresh state, with the updating flag and activeBindings
 * blocking re-entry.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTreeNode implements ViewRecord {

    static final String TAG;
    /**
     * Weak so the node does not keep the view alive; each method that reads it handles a cleared
     * reference by returning an empty result or doing nothing.
     */
    private final WeakReference<View> viewRef;
    /**
     * Position among the parent ViewGroup's children; used in this node's path segment.
     */
    private Integer index;
    private ViewNode parentNode;
    final ViewHookManager hookManager;
    private final ActivityRunner activityRunner;
    private final ViewTree factory;
    private List<ViewRecord> children;
    ConditionSet state;
    /**
     * Value kept per binding; applyValues writes these back to the view, and applyBindings
     * overlays them in JSON. Lookups use containsKey, so a stored null still counts as a value.
     */
    Map<HookBinding<?, ?, ?>, Object> boundValues;
    private Integer lastHash;
    /**
     * Set by suspend; it stops updateSource from moving the node and makes collectDirty skip it
     * unless forced.
     */
    private boolean destroyed;
    private final ActionRegistry registry;
    /**
     * Event actions from the last applied state, scanned by applyClickTriggers and
     * applyFocusTriggers.
     */
    private List<Assignment> triggers;
    /**
     * True while applyValues writes to the view, so onBindingChanged ignores those self-made
     * changes.
     */
    boolean updating;
    /**
     * Bindings whose change is being handled right now; a second change to the same binding during
     * that handling is dropped.
     */
    private Set<HookBinding<?, ?, ?>> activeBindings;
    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] strings = new String[26];
        int slot = 0;
        String encoded = "";
        int step = -1;

        // Each pass XORs the current text with a key picked by position mod 5, interns it and
        // stores it in slot; step starts at -1, so the default branch fills slot 0, each case
        // fills the next slot, and case 24 fills slot 25, publishes the array and sets TAG.
        decoding:
        while (true) {
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                // This default applies only when pos % 5 is 3; for example pos 8 gives 8 % 5 = 3
                // and keeps 52.
                int key = 52;
                switch (pos % 5) {
                    case 0:
                        key = 18;
                        break;
                    case 1:
                        key = 70;
                        break;
                    case 2:
                        key = 95;
                        break;
                    case 3:
                        break;
                    default:
                        key = 32;
                        break;
                }
                chars[pos] = (char) (key ^ chars[pos]);
            }
            String decoded = new String(chars).intern();
            switch (step) {
                case 0:
                    strings[slot] = decoded;
                    step = 1;
                    slot = 2;
                    encoded = "";
                    continue;
                case 1:
                    strings[slot] = decoded;
                    step = 2;
                    slot = 3;
                    encoded = "";
                    continue;
                case 2:
                    strings[slot] = decoded;
                    step = 3;
                    slot = 4;
                    encoded = "";
                    continue;
                case 3:
                    strings[slot] = decoded;
                    step = 4;
                    slot = 5;
                    encoded = "";
                    continue;
                case 4:
                    strings[slot] = decoded;
                    step = 5;
                    slot = 6;
                    encoded = "";
                    continue;
                case 5:
                    strings[slot] = decoded;
                    step = 6;
                    slot = 7;
                    encoded = "";
                    continue;
                case 6:
                    strings[slot] = decoded;
                    step = 7;
                    slot = 8;
                    encoded = "";
                    continue;
                case 7:
                    strings[slot] = decoded;
                    step = 8;
                    slot = 9;
                    encoded = "";
                    continue;
                case 8:
                    strings[slot] = decoded;
                    step = 9;
                    slot = 10;
                    encoded = "";
                    continue;
                case 9:
                    strings[slot] = decoded;
                    step = 10;
                    slot = 11;
                    encoded = "";
                    continue;
                case 10:
                    strings[slot] = decoded;
                    step = 11;
                    slot = 12;
                    encoded = "";
                    continue;
                case 11:
                    strings[slot] = decoded;
                    step = 12;
                    slot = 13;
                    encoded = "";
                    continue;
                case 12:
                    strings[slot] = decoded;
                    step = 13;
                    slot = 14;
                    encoded = "";
                    continue;
                case 13:
                    strings[slot] = decoded;
                    step = 14;
                    slot = 15;
                    encoded = "";
                    continue;
                case 14:
                    strings[slot] = decoded;
                    step = 15;
                    slot = 16;
                    encoded = "";
                    continue;
                case 15:
                    strings[slot] = decoded;
                    step = 16;
                    slot = 17;
                    encoded = "";
                    continue;
                case 16:
                    strings[slot] = decoded;
                    step = 17;
                    slot = 18;
                    encoded = "";
                    continue;
                case 17:
                    strings[slot] = decoded;
                    step = 18;
                    slot = 19;
                    encoded = "";
                    continue;
                case 18:
                    strings[slot] = decoded;
                    step = 19;
                    slot = 20;
                    encoded = "";
                    continue;
                case 19:
                    strings[slot] = decoded;
                    step = 20;
                    slot = 21;
                    encoded = "";
                    continue;
                case 20:
                    strings[slot] = decoded;
                    step = 21;
                    slot = 22;
                    encoded = "";
                    continue;
                case 21:
                    strings[slot] = decoded;
                    step = 22;
                    slot = 23;
                    encoded = "";
                    continue;
                case 22:
                    strings[slot] = decoded;
                    step = 23;
                    slot = 24;
                    encoded = "";
                    continue;
                case 23:
                    strings[slot] = decoded;
                    step = 24;
                    slot = 25;
                    encoded = "";
                    continue;
                case 24:
                    strings[slot] = decoded;
                    STRINGS = strings;
                    TAG = ViewTreeNode.class.getSimpleName();
                    break decoding;
                default:
                    strings[slot] = decoded;
                    step = 0;
                    slot = 1;
                    encoded = "";
            }
        }
    }

    public ViewTreeNode(View view, ViewNode parent, Integer index, ViewTree tree) {
        this.destroyed = false;
        this.lastHash = null;
        this.triggers = new ArrayList();
        this.updating = false;
        this.activeBindings = new HashSet();
        this.viewRef = new WeakReference<>(view);
        this.parentNode = parent;
        this.index = index;
        this.boundValues = new HashMap();
        this.factory = tree;
        this.hookManager = tree.getHookManager();
        this.activityRunner = tree.getActivityRunner();
        this.registry = tree.getRegistry();
        this.children = new ArrayList();
        // Starts from ConditionSet.create(), the same call computeState makes when the view is
        // gone.
        this.state = ConditionSet.create();
    }

    @Override
    public void refresh() {
        // State is recomputed and pushed to the current children before the rescan; the new list
        // then replaces them, and removed nodes are not cleared here, unlike in rebuildChildren.
        refreshState();
        this.children = findChildren();
    }

    @Override
    public void updateSource(ViewNode parent, Integer index) {
        // A suspended node keeps its old parent and index but still recomputes its state.
        if (!this.destroyed) {
            this.parentNode = parent;
            this.index = index;
        }
        refreshState();
    }

    @Override
    public void suspend() {
        this.destroyed = true;
    }

    private ConditionSet computeState() {
        View view = this.viewRef.get();
        // Matches the parent's state against this view's path segment, using a context built from
        // the hook manager, the view and the stored values.
        return view == null ? ConditionSet.create() : this.parentNode.getState().match(createPathSegment(view), new MatchContext(this.hookManager, view, this.boundValues));
    }

    @Override
    public void refreshState() {
        applyState(computeState());
    }

    private void applyState(ConditionSet conditionSet) {
        // When both the old and the new state are empty, nothing is logged, no child is refreshed
        // and no listener is posted.
        if (this.state.isEmpty() && conditionSet.isEmpty()) {
            return;
        }
        FileEventLogger.logValueWithStack(STRINGS[23] + this.index + STRINGS[24] + this.state.getAllActions().size(), (Object) this.viewRef.get());
        // Must come before the child loop: a child's computeState matches against its parent's
        // getState, and findChildren passes this node to createRecord.
        this.state = conditionSet;
        for (ViewRecord child : this.children) {
            child.refreshState();
        }
        for (Action action : this.state.getAllActions()) {
            FileEventLogger.logValue(STRINGS[25], action);
            // Exact class comparison, so subclasses of Action are not registered here.
            if (action.getClass() == Action.class) {
                this.registry.register(action.getValue());
            }
        }
        // Event actions are kept for the trigger methods, and attachListeners then posts a
        // ValueBindingTask to the view.
        this.triggers = this.state.getEventActions();
        attachListeners();
        this.lastHash = conditionSet.getFirstValue();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    protected List<ViewRecord> findChildren() {
        List<ViewRecord> children = new ArrayList<>();
        View view = this.viewRef.get();
        if (view == null) {
            return children;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // i is the position in the ViewGroup, counting children that are skipped; if of
                // children 0 to 2 only child 1 is rejected, the records get indices 0 and 2.
                if (this.factory.shouldHook(viewGroup.getChildAt(i))) {
                    children.add(this.factory.createRecord(viewGroup.getChildAt(i), this, i));
                }
            }
        }
        return children;
    }

    @Override
    public void rebuildChildren() {
        List<ViewRecord> oldChildren = this.children;
        this.children = findChildren();
        // Collects every descendant under the new children. Each old child that is absent from the
        // set, and their descendants through recursion, has its stored values written back; force
        // is false, so suspended nodes are skipped.
        Set<ViewNode> current = new HashSet<>();
        collectNodes(current);
        for (ViewRecord child : oldChildren) {
            child.collectDirty(false, current);
        }
    }

    @Override
    public void collectNodes(Set<ViewNode> set) {
        // Depth-first; it adds every descendant but not this node itself.
        for (ViewRecord viewRecord : this.children) {
            set.add(viewRecord);
            viewRecord.collectNodes(set);
        }
    }

    private JSONObject buildJson() throws JSONException {
        // This check runs first, even when the view is gone.
        this.activityRunner.checkResumed();
        View view = this.viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        JSONObject description = describeView(view);
        JSONArray viewData = this.hookManager.collectViewData(view);
        applyBindings(view, viewData);
        // Empty view data only produces a notice; the node is still described.
        if (viewData.length() == 0) {
            Logger.notice(TAG, STRINGS[7] + view.getClass().getName());
        }
        JSONArray childJson = new JSONArray();
        // Children are serialized recursively, in the order of the children list.
        for (ViewNode child : this.children) {
            childJson.put(child.toJson());
        }
        description.put(STRINGS[6], childJson);
        description.put(STRINGS[5], viewData);
        return description;
    }

    private void applyBindings(View view, JSONArray viewData) throws JSONException {
        for (int i = 0; i < viewData.length(); i++) {
            JSONObject data = viewData.getJSONObject(i);
            HookBinding<?, ?, ?> binding = this.hookManager.findBinding(view, data.getString(STRINGS[1]));
            // A binding with a stored value, including null, overrides the value that the hook
            // data reports.
            Object value = this.boundValues.containsKey(binding) ? this.boundValues.get(binding) : data.get(STRINGS[3]);
            data.put(STRINGS[2], value);
        }
    }

    @Override
    public ConditionSet getState() {
        return this.state;
    }

    @Override
    public List<Attribute> getPath() {
        // Appends this node's segment to the list returned by the parent, so the parent must
        // return a list it may add to. When the view is gone the result is empty, which also drops
        // the parent's part of the path.
        View view = this.viewRef.get();
        if (view == null) {
            return new ArrayList();
        }
        List<Attribute> path = this.parentNode.getPath();
        path.add(createPathSegment(view));
        return path;
    }

    protected Attribute createPathSegment(View view) {
        // The segment is built from the view's class, a table key and this node's index.
        return AttributeFactory.create(view.getClass(), STRINGS[8], this.index);
    }

    private JSONObject describeView(View view) throws JSONException {
        Point offset = ViewUtils.getOffset(view);
        JSONObject jSONObject = new JSONObject();
        // Left and top are shifted by the offset from ViewUtils, while width and height are
        // written as they are.
        jSONObject.put(STRINGS[19], view.getLeft() + offset.x);
        jSONObject.put(STRINGS[12], view.getClass().getName());
        jSONObject.put(STRINGS[17], Attribute.serialize(getPath()));
        jSONObject.put(STRINGS[15], getClickEvents(view));
        jSONObject.put(STRINGS[16], createProperties(view));
        jSONObject.put(STRINGS[13], view.getWidth());
        jSONObject.put(STRINGS[11], view.getTop() + offset.y);
        jSONObject.put(STRINGS[14], view.getHeight());
        jSONObject.put(STRINGS[10], ViewUtils.getDetails(view));
        // The ViewGroup description is added only on SDK 18 and later.
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= 18) {
            jSONObject.put(STRINGS[18], ViewGroupUtils.describe((ViewGroup) view));
        }
        return jSONObject;
    }

    private JSONObject createProperties(View view) {
        return new ViewPropertiesObject(this, view);
    }

    protected JSONArray getClickEvents(View view) {
        JSONArray events = new JSONArray();
        // A clickable view yields a one-element array; any other view yields an empty one.
        if (view.isClickable()) {
            events.put(STRINGS[0]);
        }
        return events;
    }

    @Override
    public void collectDirty(boolean force, Set<ViewNode> set) {
        // Skips a suspended node unless forced. A node missing from the set writes back its stored
        // values, and children are always visited with force false.
        if (this.destroyed && !force) {
            return;
        }
        if (!set.contains(this)) {
            clearBindings();
        }
        for (ViewNode child : this.children) {
            child.collectDirty(false, set);
        }
    }

    private void clearBindings() {
        // With an empty skip set, every stored binding is checked and written back if it differs.
        applyValues(Collections.emptySet());
    }

    private void applyValues(Collection<HookBinding<?, ?, ?>> collection) {
        // Thread check runs before anything else.
        this.activityRunner.checkThread();
        View view = this.viewRef.get();
        if (view != null) {
            // The previous flag is saved and restored in finally, so a nested call cannot clear an
            // outer call's flag too early.
            boolean wasUpdating = this.updating;
            this.updating = true;
            try {
                if (!this.boundValues.isEmpty()) {
                    for (Map.Entry<HookBinding<?, ?, ?>, Object> entry : this.boundValues.entrySet()) {
                        HookBinding<?, ?, ?> binding = entry.getKey();
                        if (!collection.contains(binding)) {
                            // Starts true, so if reading the current value throws, the stored
                            // value is written anyway; the write is skipped only when the two
                            // values are equal.
                            boolean needsUpdate = true;
                            try {
                                needsUpdate = !JsonMapParser.valuesEqual(binding.getValue(view), entry.getValue());
                            } catch (HookException e) {
                                Logger.debug(TAG, STRINGS[21] + binding.getName(), e);
                            } catch (JSONException e) {
                                Logger.debug(TAG, STRINGS[20] + binding.getName(), e);
                            }
                            if (needsUpdate) {
                                binding.setValue(view, entry.getValue());
                            }
                        }
                    }
                }
            } finally {
                this.updating = wasUpdating;
            }
        }
    }

    private void scheduleBinding(HookBinding<?, ?, ?> binding) {
        if (!AppEnvironment.isMainThread()) {
            // Off the main thread this throws. Only bindings that have a stored value are
            // resynced, synchronously on the UI thread through a BindingSyncTask.
            throw new IllegalStateException(STRINGS[4]);
        } else if (this.boundValues.containsKey(binding)) {
            View view = this.viewRef.get();
            if (view != null) {
                this.activityRunner.runOnUiThreadSync(new BindingSyncTask(this, binding, view));
            }
        }
    }

    private void attachListeners() {
        View view = this.viewRef.get();
        if (view != null) {
            this.activityRunner.postToView(view, new ValueBindingTask(this, view));
        }
    }

    @Override
    public void onBindingChanged(HookBinding<?, ?, ?> binding, Method method) {
        // Ignored while applyValues is writing, or while the same binding is already being
        // handled. The binding is added before tracing and scheduling and is removed in finally,
        // even when scheduleBinding throws off the main thread.
        if (!this.updating && !this.activeBindings.contains(binding)) {
            try {
                this.activeBindings.add(binding);
                if (DebugConfig.traceBindings) {
                    BindingTracer.trace(binding, method);
                }
                scheduleBinding(binding);
                refreshState();
            } finally {
                this.activeBindings.remove(binding);
            }
        }
    }

    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }

    @Override
    public void applyClickTriggers() {
        for (Assignment trigger : this.triggers) {
            // Registers the value of each trigger whose event equals this table key;
            // applyFocusTriggers does the same with a different key.
            if (trigger.getEvent().equals(STRINGS[9])) {
                this.registry.register(trigger.getValue());
            }
        }
    }

    @Override
    public void applyFocusTriggers() {
        for (Assignment trigger : this.triggers) {
            if (trigger.getEvent().equals(STRINGS[22])) {
                this.registry.register(trigger.getValue());
            }
        }
    }

    // Gives BindingSyncTask access to the private value update.
    static void reapplyValues(ViewTreeNode node, Collection collection) {
        // The collection lists the bindings to skip; every other stored value is compared with the
        // view and written if it differs.
        node.applyValues(collection);
    }
}
