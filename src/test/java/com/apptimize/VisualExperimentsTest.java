/*
 * Runs visual experiments end to end: metadata from the stub holds experiments whose variants
 * carry view rules, and Apptimize.setup builds the ExperimentRunner whose viewTree, activityRunner
 * and imageLoader the tests inspect. start builds and resumes the Activity before setup runs.
 * resume then waits for the metadata latch and pauses and resumes the Activity, so the runner sees
 * a resume after the rules are known. Much of the work is posted to the main thread, so checks
 * poll with idleUntil, which idles the main looper on every try.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.MetadataServerStub;

// Visual experiments through the facade's setup: a view change from the metadata applied to an Activity's views.
@RunWith(RobolectricTestRunner.class)
public class VisualExperimentsTest {
    /**
     * ViewMatchingTest uses this Activity as well. Under root, title is index 0 and body is index
     * 1, and rules address views by these indexes.
     */
    public static class ScreenActivity extends Activity {
        LinearLayout root;
        TextView title;
        TextView body;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(this);
            title.setText("Title");
            body = new TextView(this);
            body.setText("Body");
            root.addView(title);
            root.addView(body);
            setContentView(root);
        }
    }

    private MetadataServerStub stub;

    @After
    public void tearDown() {
        Apptimize.disable();
        if (stub != null) {
            stub.close();
        }
    }

    // a rule on the views at the target's depth that the last segment matches: [the Activity, {} for each ancestor, last]
    static JSONObject rule(View target, JSONObject last, JSONObject... actions) throws JSONException {
        // The first segment always names ScreenActivity. The actions are placed in the rule as
        // given, with no check.
        JSONArray path = new JSONArray().put(new JSONObject().put("class", ScreenActivity.class.getName()));
        for (ViewParent p = target.getParent(); p instanceof View; p = p.getParent()) {
            path.put(new JSONObject());
        }
        return new JSONObject().put("path", path.put(last)).put("actions", new JSONArray(Arrays.asList(actions)));
    }

    // an experiment of one variant (the id) that every user gets, with the rules
    static JSONObject experiment(int id, String name, JSONObject... rules) throws JSONException {
        // percent 100 gives the single variant to every user. The experiment's id is the variant
        // id plus 1000, so experiment(91, ...) yields experiment 1091 with variant 91.
        JSONObject variant = new JSONObject().put("id", id).put("name", name).put("percent", 100)
                .put("values", new JSONObject()).put("rules", new JSONArray(Arrays.asList(rules)));
        return new JSONObject().put("id", id + 1000).put("name", name).put("variants", new JSONArray().put(variant));
    }

    private ActivityController<ScreenActivity> controller;

    // the Activity, run in the app's process as a manifest declares it
    private ScreenActivity start() {
        ActivityInfo info = new ActivityInfo();
        info.name = ScreenActivity.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.processName = RuntimeEnvironment.getApplication().getApplicationInfo().processName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        // The controller is kept so that resume() can later pause and resume the same Activity.
        controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        return controller.get();
    }

    // setup with the metadata of the experiments; the runner it registers
    private ExperimentRunner setup(JSONObject... experiments) throws Exception {
        // The metadata holds version 1, no URLs and the given experiments; setup() with no
        // arguments yields an empty list.
        stub = new MetadataServerStub().setMetadata(new JSONObject().put("version", 1).put("urls", new JSONArray())
                .put("experiments", new JSONArray(Arrays.asList(experiments))).toString());
        DebugConfig.metadataUrl = stub.url();
        // Statics are reset so that setup builds a new core and experimentRunner for this test.
        Apptimize.core = null;
        Apptimize.pendingUserAttributes = new HashMap<>();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key");
        assertNotNull(Apptimize.experimentRunner);
        return Apptimize.experimentRunner;
    }

    // waits, running the main thread's queue, until the condition holds
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        ApptimizeFacadeTest.waitFor(() -> {
            // Idling the main looper on each poll runs the callbacks the SDK posted before the
            // condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            return condition.call();
        });
    }

    // once the metadata is processed (after the loader's callback on the main thread), the Activity resumed
    private void resume() throws Exception {
        idleUntil(() -> Apptimize.metaDataLatch.getCount() == 0);
        // The Activity was already resumed before setup, so pausing and resuming it makes the
        // runner see a resume now that the metadata is loaded.
        controller.pause().resume();
    }

    private static boolean participated(String test) {
        // getTestInfos is keyed by experiment name, as passed to experiment().
        return Apptimize.core.getTestInfos().get(test).userHasParticipated();
    }

    @Test
    public void appliesTheViewChangeToTheActivityAndToAViewAddedLater() throws Exception {
        ScreenActivity activity = start();
        // the TextViews' rule: paddingTop 20, a click trigger (event name hidden: blank) of variant 13, participation in variant 91
        final ExperimentRunner runner = setup(experiment(91, "viewTest", rule(activity.title, new JSONObject().put("class", TextView.class.getName()),
                new JSONObject().put("key", "paddingTop").put("value", 20), new JSONObject().put("event", "").put("value", 13),
                new JSONObject().put("value", 91))), experiment(20, "other"), experiment(13, "clicked"));
        resume();
        idleUntil(() -> activity.title.getPaddingTop() == 20);
        // body matches the same rule as title; root is a LinearLayout, so it keeps 0.
        assertEquals(20, activity.body.getPaddingTop());
        assertEquals(0, activity.root.getPaddingTop());
        // the matched rule's participation (variant 91) was recorded
        ApptimizeFacadeTest.waitFor(() -> participated("viewTest"));
        // neither the property's value nor the trigger's variant (no click) is recorded
        assertFalse(participated("other") || participated("clicked"));

        // the stand-in engine hooks nothing: the install stops at loading the engine's bridge
        assertFalse(HookInstaller.isEnabled());

        // a TextView added later gets the change at the next layout
        TextView later = new TextView(activity);
        // No rule is applied by hand here: the view reaches the change only through the tree
        // noticing the new child.
        activity.root.addView(later);
        idleUntil(() -> later.getPaddingTop() == 20);

        // the tree described as JSON: one window, under the Activity's path segment
        JSONObject json = describe(runner);
        assertEquals(1, json.getJSONArray("windows").length());
        assertEquals(ScreenActivity.class.getName(), json.getJSONArray("path").getJSONObject(0).getString("class"));
        assertTrue(json.getJSONArray("windows").getJSONObject(0).length() > 0);
    }

    // the view tree as JSON, built on the main thread
    private static JSONObject describe(ExperimentRunner runner) {
        // The one-element array carries the result out of the lambda, which cannot assign to a
        // local.
        final JSONObject[] described = new JSONObject[1];
        runner.activityRunner.runOnUiThreadSync(() -> {
            try {
                // toJson can throw a checked JSONException, which the Runnable cannot throw, so it
                // is rethrown unchecked.
                described[0] = runner.viewTree.toJson();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return described[0];
    }

    @Test
    public void aScreenWithTheAppsOwnImageStillGivesTheTree() throws Exception {
        ScreenActivity activity = start();
        ImageView own = new ImageView(activity);
        // The app's own ColorDrawable rather than a loaded image; the test only requires that
        // describing the tree still returns a result.
        own.setImageDrawable(new ColorDrawable(Color.RED));
        activity.root.addView(own);
        ExperimentRunner runner = setup();
        resume();
        assertNotNull(describe(runner));
    }

    @Test
    public void imageViewsGetTheLoadersDrawablesOfTheUrisTheConfigNames() throws Exception {
        ScreenActivity activity = start();
        ImageView a = new ImageView(activity);
        ImageView b = new ImageView(activity);
        activity.root.addView(a);
        activity.root.addView(b);
        // the image property's name and the index attribute's are hidden strings: blank
        ExperimentRunner runner = setup(experiment(92, "imageTest",
                rule(a, new JSONObject().put("", 2), new JSONObject().put("key", "").put("value", "x:a")),
                rule(b, new JSONObject().put("", 3), new JSONObject().put("key", "").put("value", "x:b"))));
        // the loader, asked for the images (a scheme it doesn't fetch), calls back without them; then it is handed both
        ImageLoader loader = runner.imageLoader;
        // The bitmaps are handed over only after the metadata is processed.
        idleUntil(() -> Apptimize.metaDataLatch.getCount() == 0);
        loader.onBitmapLoaded(new URI("x:a"), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0);
        loader.onBitmapLoaded(new URI("x:b"), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0);
        resume();
        idleUntil(() -> a.getDrawable() != null && b.getDrawable() != null);
        // each view's drawable is the loader's of its URI
        HookBinding<?, ?, ?> image = runner.viewTree.getHookManager().findBinding(a, "");
        assertEquals("x:a", image.getValue(a));
        assertEquals("x:b", image.getValue(b));
    }
}
