// The Android host of the start command and of the tests that call an https address through
// data.HttpRequester: Robolectric, with org.apache.http taken from the app's own Apache
// HttpClient (httpclient 4.5, as the build packages it) and not from android-all. android-all
// carries a remnant of Android's old HttpClient whose org.apache.http.conn.ssl.SSLSocketFactory
// does not fit httpclient 4.5, so under the plain runner every https request fails with an
// IncompatibleClassChangeError.
package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
