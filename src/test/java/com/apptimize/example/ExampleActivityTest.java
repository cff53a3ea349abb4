package com.apptimize.example;

import static org.junit.Assert.assertEquals;

import com.apptimize.Apptimize;
import com.apptimize.DebugConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MetadataServerStub;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    static final String METADATA = "{\"version\": 1, \"experiments\": [{\"id\": 1, \"name\": \"buttonColor\","
            + " \"variants\": [{\"id\": 11, \"name\": \"variation1\", \"percent\": 100, \"values\": {"
            + "\"buttonColor\": {\"type\": \"test\", \"methodName\": \"variation1\"},"
            + "\"greeting\": {\"type\": \"string\", \"value\": \"Hello\"}}}]}]}";

    @Test
    public void showsTheAssignedVariableAndVariant() throws Exception {
        try (MetadataServerStub stub = new MetadataServerStub().setMetadata(METADATA)) {
            DebugConfig.metadataUrl = stub.url();
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            assertEquals("Hello, the button is green", activity.shown);
            Apptimize.disable();
        }
    }
}
