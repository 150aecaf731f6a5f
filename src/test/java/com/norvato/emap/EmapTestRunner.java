package com.norvato.emap;

import com.galvonex.custservice.AppRunner;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The app's host (AppRunner), with commons-math's Vector3D and Rotation taken from the class path (the stand-ins in
 * stubs/, built into target/classes) instead of the commons-math 2.2 copies inside android-all, which the sandbox
 * finds first.
 */
public class EmapTestRunner extends AppRunner {
    public EmapTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("org.apache.commons.math.geometry.Vector3D")
                .doNotAcquireClass("org.apache.commons.math.geometry.Rotation").build();
    }
}
