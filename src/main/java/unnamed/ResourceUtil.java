/*
 * Looks up string resources through the application captured when this class loads.
 */
package unnamed;

import com.tencent.common.app.BaseApplicationImpl;

public class ResourceUtil {

    public static BaseApplicationImpl application = BaseApplicationImpl.sApplication;

    /**
     * Returns an empty string and prints the stack trace on any failure.
     */
    public static String getString(int resId) {
        String string = "";
        try {
            string = application.getResources().getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }
}
