package com.galvonex.custservice;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric as the app's host, with the part of a process start that it leaves out by default: Android creates
 * the manifest's content providers (Firebase's init, the lifecycle and WorkManager initializers, ...), highest
 * initOrder first, before the Application's onCreate; Robolectric does the same once asked. Each test is a new
 * process, so the library state that Robolectric's sandbox keeps from test to test, and a new process starts
 * without, is dropped first. The start and the app's tests run with it.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ClassLoader process = sandbox.getRobolectricClassLoader();
        // FileProvider's roots name an earlier test's folders; WorkManager and androidx.startup hold its context.
        ReflectionHelpers.<Map<?, ?>>getStaticField(process.loadClass("androidx.core.content.FileProvider"), "sCache").clear();
        Class<?> workManager = process.loadClass("androidx.work.impl.WorkManagerImpl");
        ReflectionHelpers.setStaticField(workManager, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(workManager, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(process.loadClass("androidx.startup.AppInitializer"), "sInstance", null);
        // Dexter refuses a permission request while an earlier test's one is still open.
        ReflectionHelpers.setStaticField(process.loadClass("com.karumi.dexter.Dexter"), "instance", null);
        // The process lifecycle counts an earlier test's activities; its dispatcher is bound to an earlier Application.
        Object owner = ReflectionHelpers.getStaticField(process.loadClass("androidx.lifecycle.ProcessLifecycleOwner"), "sInstance");
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        ReflectionHelpers.setField(owner, "mRegistry", ReflectionHelpers.callConstructor(process.loadClass(
                "androidx.lifecycle.LifecycleRegistry"), ClassParameter.from(process.loadClass("androidx.lifecycle.LifecycleOwner"), owner)));
        ReflectionHelpers.<AtomicBoolean>getStaticField(process.loadClass("androidx.lifecycle.LifecycleDispatcher"), "sInitialized").set(false);
        ReflectionHelpers.callInstanceMethod(((AndroidSandbox) sandbox).getTestEnvironment(), "setInstallContentProviders",
                ClassParameter.from(boolean.class, true));
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
