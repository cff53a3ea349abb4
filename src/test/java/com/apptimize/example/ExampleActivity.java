/*
 * An example Activity whose onCreate sets the SDK up with a 3000 ms metadata timeout, reads
 * GREETING, and runs ButtonColorTest through runTest, which sets color by calling baseline or the
 * variant's method. It then shows the greeting and color together and keeps the text in shown for
 * tests.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;

// The README's example: sets the SDK up, reads a dynamic variable (waiting up to 3 s for the
// metadata), runs a code-block test and shows what it got.
public class ExampleActivity extends Activity {
    /**
     * "Hi" is the value when the metadata gives no greeting.
     */
    static final ApptimizeVar<String> GREETING = ApptimizeVar.createString("greeting", "Hi");

    // a code-block test: baseline() and one public method per variant
    public static class ButtonColorTest implements ApptimizeTest {
        String color;

        @Override
        public void baseline() { color = "grey"; }

        /**
         * The metadata's methodName must match this method's name for the variant to pick it.
         */
        public void variation1() { color = "green"; }
    }

    String shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apptimize.setup(this, "example-app-key", new ApptimizeOptions().setUpdateMetaDataTimeout(3000L));

        String greeting = GREETING.value();
        ButtonColorTest test = new ButtonColorTest();
        Apptimize.getCore().runTest("buttonColor", test);

        // With ExampleActivityTest's metadata this gives "Hello, the button is green".
        shown = greeting + ", the button is " + test.color;
        TextView view = new TextView(this);
        view.setText(shown);
        setContentView(view);
        System.out.println(shown);
    }
}
