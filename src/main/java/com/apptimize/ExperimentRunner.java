/*
 * Registers view property bindings with a ViewHookManager whose hook listener is the ViewTree,
 * then drives them from the Activity lifecycle. On a qualifying resume it queues the hook install
 * once, marks the Activity resumed, queues itself to attach the tree and a layout observer, and
 * asks the worker for an immediate rule pass. On pause that observer is removed again. Dialog
 * events wait for a resumed Activity, and bindings are registered both at construction and once
 * hooks become available.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.json.JSONException;

/**
 * Visual experiments: applies the view changes of the config to the app's Activities. It keeps the
 * tree of the resumed Activity's views (viewTree), matches the config's rules to it, and
 * applies them when an Activity resumes, when the config changes (at the next layout) and on each
 * layout (views added later). It learns of the Activities as their lifecycle callbacks. In
 * developer mode it sends the dashboard screenshots with the view tree, and the images it asks for.
 */
public class ExperimentRunner implements Application.ActivityLifecycleCallbacks, ActivityAction, DialogListener {
    static final String TAG = ExperimentRunner.class.getSimpleName();

    // the padding and number values are kept as they are
    private static final TypeConverter<Number, Number> NUMBER = new TypeConverter<Number, Number>() {
        public Number encode(Number value) { return value; }
        public Number convert(Number value) { return value; }
        public Class<Number> getType() { return Number.class; }
        public Class<Number> getModelType() { return Number.class; }
    };

    final ExperimentEngine engine;
    final ImageLoader imageLoader;
    final ViewTree viewTree;
    final ActivityRunner activityRunner;
    private final Config config;
    private final boolean explicitEnablingRequired;
    private final ViewHookManager hookManager = new ViewHookManager();
    private final GlobalLayoutObserver layoutObserver = new GlobalLayoutObserver(this);
    private final ScreenshotCapturer capturer;
    /**
     * Set on the first qualifying resume so HookInstaller.install is queued once per runner;
     * pausing does not reset it.
     */
    private boolean installStarted;

    ExperimentRunner(ClassLoader classLoader, InstrumentationHook instrumentation, EventReporter eventReporter, Config config,
                     ExperimentEngine engine, ActivityRunner activityRunner, ImageLoader imageLoader, boolean explicitEnablingRequired) {
        this.engine = engine;
        this.imageLoader = imageLoader;
        this.activityRunner = activityRunner;
        this.config = config;
        this.explicitEnablingRequired = explicitEnablingRequired;
        // Without an event reporter there is no capturer, so sendScreenshot returns at once and
        // the image loader gets null as its listener.
        this.capturer = eventReporter == null ? null : new ScreenshotCapturer(eventReporter, AppContext.worker);
        imageLoader.setListener(capturer);
        this.viewTree = new ViewTree(hookManager, activityRunner, new ActionRegistry(engine));
        hookManager.setHookListener(viewTree);
        registerBindings();
        // once hooked, the bindings see the app set their properties, and clicks, added views and dialogs are seen
        HookAvailabilityObserver.add(() -> {
            registerBindings();
            new ViewEventTracker(viewTree, activityRunner);
            new DialogTracker(this);
        });
        // Registered as an engine Callback, with null as its second argument.
        engine.addListener(new DialogCloseListener(this, null));
    }

    /**
     * Called from the constructor and again from the hook-availability callback, so each binding
     * is registered twice, once each time.
     */
    private void registerBindings() {
        hookManager.registerHook(new HookBinding<Number, Number, View>(new PaddingTopSetter(Number.class, View.class, "paddingTop"), NUMBER));
        hookManager.registerHook(HookBinding.find("text", new StringCharSequenceConverter(), TextView.class));
        hookManager.registerHook(HookBinding.find("scaleType", new EnumOrdinalConverter<ImageView.ScaleType>(ImageView.ScaleType.class), ImageView.class));
        // an ImageView's image, under the property the loader resolves image URIs from, is the loader's drawable of the URI
        ReflectiveViewSetter<Drawable, ImageView> image = new ReflectiveViewSetter<Drawable, ImageView>(Drawable.class, ImageView.class,
                new AllowedTypeSet().iterator().next()) {
            @Override
            public Method getSetter() throws NoSuchMethodException {
                // Values written to the image property go through setImageDrawable.
                return ImageView.class.getMethod("setImageDrawable", Drawable.class);
            }

            @Override
            Drawable read(ImageView view) {
                return view.getDrawable();
            }
        };
        // Image strings are turned into drawables by a converter built on the loader's source.
        hookManager.registerHook(new HookBinding<String, Drawable, ImageView>(image, ConverterFactory.create(imageLoader.createSource())));
        LinearLayoutBinder.bindLayout(hookManager);
    }

    // Looks at the rules of the config again (off the main thread); applies them now or at the next layout.
    private void applyChanges(boolean applyImmediately) {
        // LayoutApplyTask runs on AppContext.worker and receives applyImmediately unchanged.
        AppContext.worker.execute(new LayoutApplyTask(this, applyImmediately));
    }

    /**
     * Static entry point so other classes can reach the private applyChanges.
     */
    static void reapplyChanges(ExperimentRunner runner, boolean applyImmediately) {
        runner.applyChanges(applyImmediately);
    }

    // in developer mode, the dashboard gets a screenshot of the Activity with its views' tree
    void sendScreenshot(Activity activity) {
        if (capturer == null) {
            return;
        }
        try {
            // The tree is serialized when this is called; a JSON error is logged with the
            // Activity's class name and nothing is sent.
            capturer.screenshot(activity, viewTree.toJson().getJSONArray("windows"));
        } catch (JSONException e) {
            Logger.warn(TAG, activity.getClass().getName(), e);
        }
    }

    // the resumed Activity's tree is built, then the rules applied to it
    @Override
    public void run(Activity activity) {
        viewTree.attach(activity);
        // The same layoutObserver instance is removed by reference in onActivityPaused.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutObserver);
    }

    @Override
    public void onEvent(DialogEvent event) {
        activityRunner.runWhenResumed(new PopupActivityListener(this, event));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // An Activity that needs explicit enabling and lacks it is ignored: no hook install, no
        // resume tracking, no rule pass.
        if (explicitEnablingRequired && !AppEnvironment.isExplicitlyEnabled(activity)) {
            return;
        }
        if (!installStarted) {
            installStarted = true;
            final Application application = activity.getApplication();
            // The install runs on the worker with false as its last argument; the Application is
            // captured first so the lambda holds no Activity.
            AppContext.worker.execute(() -> HookInstaller.install(application, config, false));
        }
        // Order: mark the Activity resumed, queue run for the resumed Activity, then request an
        // immediate rule pass.
        activityRunner.resumeActivity(activity);
        activityRunner.runWhenResumed(this);
        applyChanges(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityRunner.pauseActivity(activity);
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutObserver);
    }

    /**
     * The remaining lifecycle callbacks do nothing; only resume and pause affect the runner.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
