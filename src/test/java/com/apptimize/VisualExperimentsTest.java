package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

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

// Job 9 through the facade's setup: a view change from the metadata applied to an Activity's views.
@RunWith(RobolectricTestRunner.class)
public class VisualExperimentsTest {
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

    // A variant whose rule sets paddingTop 20 on the TextViews at the title's depth and records
    // participation (its id) where it matches: [the Activity, {} for each ancestor, TextView].
    static String metadata(View target) throws Exception {
        JSONArray path = new JSONArray().put(new JSONObject().put("class", ScreenActivity.class.getName()));
        for (ViewParent p = target.getParent(); p instanceof View; p = p.getParent()) {
            path.put(new JSONObject());
        }
        path.put(new JSONObject().put("class", TextView.class.getName()));
        JSONArray actions = new JSONArray().put(new JSONObject().put("key", "paddingTop").put("value", 20))
                .put(new JSONObject().put("value", 91));
        JSONObject variant = new JSONObject().put("id", 91).put("name", "padded").put("percent", 100)
                .put("values", new JSONObject()).put("rules", new JSONArray().put(new JSONObject().put("path", path).put("actions", actions)));
        JSONObject experiment = new JSONObject().put("id", 9).put("name", "viewTest").put("variants", new JSONArray().put(variant));
        return new JSONObject().put("version", 1).put("urls", new JSONArray()).put("experiments", new JSONArray().put(experiment)).toString();
    }

    @Test
    public void appliesTheViewChangeToTheActivityAndToAViewAddedLater() throws Exception {
        // the Activity runs in the app's process, as a manifest declares it
        ActivityInfo info = new ActivityInfo();
        info.name = ScreenActivity.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.processName = RuntimeEnvironment.getApplication().getApplicationInfo().processName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        ScreenActivity activity = controller.get();
        stub = new MetadataServerStub().setMetadata(metadata(activity.title));
        DebugConfig.metadataUrl = stub.url();
        Apptimize.core = null;
        Apptimize.pendingActivities = new HashMap<>();
        ApptimizeFacadeTest.setupAndWait();
        final ExperimentRunner runner = Apptimize.experimentRunner;
        assertNotNull(runner);

        controller.pause().resume();
        ApptimizeFacadeTest.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return activity.title.getPaddingTop() == 20;
        });
        assertEquals(20, activity.body.getPaddingTop());
        assertEquals(0, activity.root.getPaddingTop());
        // the matched rule's participation (variant 91) was recorded
        ApptimizeFacadeTest.waitFor(() -> Apptimize.core.getTestInfos().get("viewTest").userHasParticipated());

        // the stand-in engine hooks nothing: the install stops at loading the engine's bridge
        assertFalse(HookInstaller.isEnabled());

        // a TextView added later gets the change at the next layout
        TextView later = new TextView(activity);
        activity.root.addView(later);
        ApptimizeFacadeTest.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return later.getPaddingTop() == 20;
        });

        // the tree described as JSON: one window, under the Activity's path segment
        final JSONObject[] described = new JSONObject[1];
        runner.applyScheduler.runOnUiThreadSync(() -> {
            try {
                described[0] = runner.changeTracker.toJson();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        JSONObject json = described[0];
        assertEquals(1, json.getJSONArray("windows").length());
        assertEquals(ScreenActivity.class.getName(), json.getJSONArray("path").getJSONObject(0).getString("class"));
        assertTrue(json.getJSONArray("windows").getJSONObject(0).length() > 0);
    }
}
