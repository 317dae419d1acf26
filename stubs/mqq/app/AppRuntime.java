// Stand-in for the host framework's process runtime base: one runtime per process, reachable
// through getInstance(), bound to the process's Application.
package mqq.app;

import android.os.Bundle;

import com.tencent.common.app.BaseApplicationImpl;

public class AppRuntime {
    private static AppRuntime instance;
    private final BaseApplicationImpl application;

    public AppRuntime(BaseApplicationImpl application, String processName) {
        this.application = application;
        instance = this;
    }

    public static AppRuntime getInstance() {
        return instance;
    }

    public BaseApplicationImpl getApplication() {
        return application;
    }

    /** The logged-in account lives in the main process, out of reach here: unknown (null). */
    public String getAccount() {
        return null;
    }

    /** This process has no sub-runtimes. */
    public AppRuntime getAppRuntime(String name) {
        return null;
    }

    // Lifecycle hooks the host calls; the base does nothing.
    protected void onCreate(Bundle bundle) {
    }

    protected void onDestroy() {
    }

    protected void onRunningBackground() {
    }

    protected void onRunningForeground() {
    }
}
