// Stand-in for JPush, which no registry here serves: it keeps the notification builders it is given
// and receives no pushes.
package cn.jpush.android.api;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public final class JPushInterface {
    static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<>();

    /**
     * Starts nothing here, unlike JPush, whose init starts its push service.
     */
    public static void init(Context context) {
    }

    public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
        builders.put(id, builder);
    }
}
