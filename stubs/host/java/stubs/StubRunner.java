package stubs;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Stand-in for the device around the app: Robolectric's runner, which before each test (and so
 * before the app's Application starts) prepares this machine through {@link Host#prepare()}
 * inside the sandbox, and once the Application exists starts the manifest's content providers
 * ({@link Host#startProviders()}) and puts the device online ({@link Host#online()}). The
 * replacement servers (package stubs.server) stay outside the sandbox: one copy per process,
 * shared by the app and the tests.
 */
public class StubRunner extends RobolectricTestRunner {

    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.server")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(Host.class).getMethod("prepare").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        sandbox.bootstrappedClass(Host.class).getMethod("startProviders").invoke(null);
        sandbox.bootstrappedClass(Host.class).getMethod("online").invoke(null);
    }
}
