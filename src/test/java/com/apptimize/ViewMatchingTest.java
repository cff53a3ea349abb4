/*
 * Tests how a ViewTree matches parsed rules against a live Activity's views and sets bound
 * properties, plus checks of the converters and ActivityRunner's queue. setUp starts the SDK
 * against an empty metadata stub so that Apptimize.core exists. It then wires a ViewHookManager,
 * an ActivityRunner and a ViewTree together: the tree listens to the hook manager, and the three
 * registered bindings are the only properties a rule can set. apply parses the rules, hands them
 * to the tree and queues an update on the resumed Activity. The Activity is resumed before attach
 * is queued, so attach reaches that Activity.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MetadataServerStub;

// The rules that match a config's view rules to an Activity's views and bind their values.
@RunWith(RobolectricTestRunner.class)
public class ViewMatchingTest {
    private VisualExperimentsTest.ScreenActivity activity;
    private ActivityRunner runner;
    private ViewTree tree;

    /**
     * Nothing calls setMetadata on this stub, so it serves its default metadata and no experiment
     * exists.
     */
    private MetadataServerStub stub;

    @Before
    public void setUp() throws Exception {
        // an engine for the participation the matched rules register, on an empty config
        stub = new MetadataServerStub();
        // The URL has to be set before setup, so that setup's metadata fetch goes to the stub.
        DebugConfig.metadataUrl = stub.url();
        // Clearing the static state left by earlier tests makes setup build a new core.
        Apptimize.core = null;
        Apptimize.pendingUserAttributes = new HashMap<>();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key");
        activity = Robolectric.buildActivity(VisualExperimentsTest.ScreenActivity.class).setup().get();
        ViewHookManager hookManager = new ViewHookManager();
        runner = new ActivityRunner();
        // This needs Apptimize.core, so it can only run after the setup call above.
        tree = new ViewTree(hookManager, runner, new ActionRegistry(Apptimize.core.getExperimentManager()));
        hookManager.setHookListener(tree);
        // ProbeNumber passes numbers through unchanged, so a rule's 7 reaches the paddingTop
        // setter as 7.
        hookManager.registerHook(new HookBinding<Number, Number, View>(new PaddingTopSetter(Number.class, View.class, "paddingTop"), new ProbeNumber()));
        hookManager.registerHook(HookBinding.find("text", new StringCharSequenceConverter(), TextView.class));
        // Rules give scaleType as an enum ordinal, which this converter maps to an
        // ImageView.ScaleType.
        hookManager.registerHook(HookBinding.find("scaleType", new EnumOrdinalConverter<>(ImageView.ScaleType.class), ImageView.class));
        runner.resumeActivity(activity);
        // Attaching happens through the runner, so the tree gets the Activity that resumeActivity
        // just registered.
        runner.runWhenResumed(a -> tree.attach(a));
    }

    @After
    public void tearDown() {
        Apptimize.disable();
        stub.close();
    }

    /**
     * An identity converter: encode and convert return their argument, and both types are Number.
     */
    static class ProbeNumber implements TypeConverter<Number, Number> {
        public Number encode(Number value) { return value; }
        public Number convert(Number value) { return value; }
        public Class<Number> getType() { return Number.class; }
        public Class<Number> getModelType() { return Number.class; }
    }

    // a rule: the Activity's segment (or the one given), {} for each ancestor of the target, the target's attribute
    private JSONObject rule(View target, JSONObject first, JSONObject last, String key, Object value) throws JSONException {
        JSONArray path = new JSONArray().put(first);
        // The loop adds one {} segment per View ancestor and stops at the first parent that is not
        // a View. The path length therefore follows the target's real depth, and the tests rely on
        // {} putting no condition on those levels.
        for (ViewParent p = target.getParent(); p instanceof View; p = p.getParent()) {
            path.put(new JSONObject());
        }
        path.put(last);
        return new JSONObject().put("path", path).put("actions", new JSONArray().put(new JSONObject().put("key", key).put("value", value)));
    }

    private JSONObject activitySegment() throws JSONException {
        return new JSONObject().put("class", activity.getClass().getName());
    }

    /**
     * Rules are varargs so one call can track several rules; the update is queued on the resumed
     * Activity after tracking.
     */
    private void apply(JSONObject... rules) throws JSONException {
        tree.track(Rule.parseList(new JSONArray(java.util.Arrays.asList(rules))));
        runner.runWhenResumed(a -> tree.update());
    }

    @Test
    public void matchesBySegmentIndexClassAndBoundPropertyOnly() throws Exception {
        // The first rule asks for the TextView whose "" index is 1, which is body. The second
        // matches title only through the bound text value "Title". The third names another
        // Activity class, so its paddingTop of 9 never applies.
        apply(rule(activity.body, activitySegment(), new JSONObject().put("class", TextView.class.getName()).put("", 1), "text", "Second"),
                rule(activity.title, activitySegment(), new JSONObject().put("text", "Title"), "paddingTop", 7),
                rule(activity.title, new JSONObject().put("class", "other.Activity"), new JSONObject(), "paddingTop", 9));
        assertEquals("Title", activity.title.getText().toString());
        assertEquals("Second", activity.body.getText().toString());
        assertEquals(7, activity.title.getPaddingTop());
        assertEquals(0, activity.body.getPaddingTop());
        // the path a rule gives is the record's path: its last segment is the view's class and index
        List<Attribute> path = tree.find(activity.body).getPath();
        // The record's path keeps the Activity at index 0 as its first segment, and body as
        // TextView at index 1 as its last.
        assertEquals(AttributeFactory.create(TextView.class, "", 1), path.get(path.size() - 1));
        assertEquals(AttributeFactory.create(activity.getClass(), "", 0), path.get(0));
    }

    @Test
    public void bindsConvertedValuesAndPutsThemBackWhenTheAppChangesThem() throws Exception {
        ImageView image = new ImageView(activity);
        activity.root.addView(image);
        // Ordinal 1 of ImageView.ScaleType is FIT_XY, as the assertion below shows. Index 0 under
        // root selects title.
        apply(rule(image, activitySegment(), new JSONObject().put("class", ImageView.class.getName()), "scaleType", 1),
                rule(activity.title, activitySegment(), new JSONObject().put("", 0), "paddingTop", 11));
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        assertEquals(11, activity.title.getPaddingTop());

        // the app sets the bound property; the hook would report it as below
        activity.title.setPadding(0, 3, 0, 0);
        HookBinding<?, ?, ?> padding = tree.getHookManager().findBinding(activity.title, "paddingTop");
        // The test reports the change by hand, passing setPadding as the method that changed it.
        // The tree answers by setting the rule's 11 again over the app's 3.
        tree.find(activity.title).onBindingChanged(padding, View.class.getMethod("setPadding", int.class, int.class, int.class, int.class));
        assertEquals(11, activity.title.getPaddingTop());
    }

    @Test
    public void aValueOfAnotherTypeIsNotApplied() throws Exception {
        // The paddingTop binding's model type is Number, so the string "wide" is skipped and the
        // padding stays at its default of 0.
        apply(rule(activity.title, activitySegment(), new JSONObject().put("", 0), "paddingTop", "wide"));
        assertEquals(0, activity.title.getPaddingTop());
    }

    @Test
    public void convertersRejectUnknownOrdinalsAndKeepTheDrawableState() throws Exception {
        EnumOrdinalConverter<ImageView.ScaleType> scale = new EnumOrdinalConverter<>(ImageView.ScaleType.class);
        // Integer.MAX_VALUE stands for no value: it converts to null, and null encodes back to it.
        assertNull(scale.convert(Integer.MAX_VALUE));
        assertEquals(Integer.MAX_VALUE, scale.encode(null));
        try {
            // Ordinal 99 is past the enum's constants, so convert throws a JSONException instead
            // of returning null.
            scale.convert(99);
            fail();
        } catch (JSONException expected) {
        }
        assertEquals("", new StringCharSequenceConverter().encode(null));

        JsonModelAdapter<CustomDrawable> drawables = JsonModelAdapter.wrap(new CustomDrawableConverter());
        CustomDrawable drawable = new CustomDrawable(Color.RED);
        drawable.setState(new int[]{android.R.attr.state_pressed});
        // The encode-then-convert round trip keeps both the colour and the pressed state.
        CustomDrawable copy = drawables.convert(drawables.encode(drawable));
        assertEquals(Color.RED, copy.getColor());
        assertEquals(android.R.attr.state_pressed, copy.getState()[0]);
    }

    @Test
    public void activityActionsWaitForAResumedActivity() {
        // A runner of its own, with no Activity resumed yet, separate from the one setUp built.
        ActivityRunner queue = new ActivityRunner();
        List<Activity> ran = new ArrayList<>();
        // The action is held until an Activity resumes.
        queue.runWhenResumed(ran::add);
        assertTrue(ran.isEmpty());
        queue.resumeActivity(activity);
        assertEquals(1, ran.size());

        // After a pause, a new action waits for the next resume and gets that Activity (other),
        // not the paused one.
        queue.pauseActivity(activity);
        queue.runWhenResumed(ran::add);
        Activity other = Robolectric.buildActivity(VisualExperimentsTest.ScreenActivity.class).setup().get();
        queue.resumeActivity(other);
        assertEquals(other, ran.get(1));
    }
}
