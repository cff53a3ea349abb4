/*
 * Checks ExampleActivity against served metadata. The test points the SDK at a stub serving
 * METADATA and registers the Activity in the package manager. It then builds the Activity and
 * compares the text it shows with the variant's values.
 */
package com.apptimize.example;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ActivityInfo;

import com.apptimize.Apptimize;
import com.apptimize.DebugConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.MetadataServerStub;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    /**
     * Variant 11 is at percent 100, so the user always gets it. Its values run the variation1
     * method for buttonColor and give greeting the value "Hello", which replaces the default "Hi".
     */
    static final String METADATA = "{\"version\": 1, \"experiments\": [{\"id\": 1, \"name\": \"buttonColor\","
            + " \"variants\": [{\"id\": 11, \"name\": \"variation1\", \"percent\": 100, \"values\": {"
            + "\"buttonColor\": {\"type\": \"test\", \"methodName\": \"variation1\"},"
            + "\"greeting\": {\"type\": \"string\", \"value\": \"Hello\"}}}]}]}";

    @Test
    public void showsTheAssignedVariableAndVariant() throws Exception {
        try (MetadataServerStub stub = new MetadataServerStub().setMetadata(METADATA)) {
            DebugConfig.metadataUrl = stub.url();
            // the app's manifest entry for the Activity, in the app's process
            Application app = RuntimeEnvironment.getApplication();
            ActivityInfo info = new ActivityInfo();
            info.name = ExampleActivity.class.getName();
            info.packageName = app.getPackageName();
            info.processName = app.getApplicationInfo().processName;
            // The ActivityInfo with the app's process name is registered before the Activity is
            // built.
            Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(info);

            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // "Hello" comes from the metadata, and "green" comes from variation1 running instead
            // of baseline.
            assertEquals("Hello, the button is green", activity.shown);
            // These steps run inside the try, before the stub closes, so later tests start with no
            // SDK and no metadata URL.
            Apptimize.disable();
            DebugConfig.metadataUrl = null;
        }
    }
}
