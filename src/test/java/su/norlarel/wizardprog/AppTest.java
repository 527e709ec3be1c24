/*
 * Every test class that extends AppTest runs under Runner. Runner's Lifecycle brackets each test
 * with AppHost calls: processStarted after Robolectric's own before-test step, and newProcess
 * after its after-test step.
 */
package su.norlarel.wizardprog;

import java.lang.reflect.Method;

import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * Base of the app's tests. Each test ends as its process would: after the Application has
 * terminated, the app's singletons are dropped, so the next test's Application starts clean, and
 * the classes that keep its logger take the new one (Robolectric keeps class state from test to
 * test).
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            // This is installed each time JUnit builds a runner for a test class, so an exception
            // left uncaught on any thread reaches AppHost.RUNTIME.
            Thread.setDefaultUncaughtExceptionHandler(AppHost.RUNTIME);
        }

        @Override
        protected Class<? extends TestLifecycle> getTestLifecycleClass() {
            // Robolectric creates this lifecycle class for every test, and returning it here is
            // what wires in the AppHost calls.
            return Lifecycle.class;
        }
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            AppHost.processStarted();
        }

        @Override
        public void afterTest(Method method) {
            super.afterTest(method);
            AppHost.newProcess();
        }
    }
}
