// Stand-in for JPush's notification builder with action buttons (see JPushInterface).
package cn.jpush.android.api;

import android.content.Context;

public class MultiActionsNotificationBuilder extends BasicPushNotificationBuilder {
    public MultiActionsNotificationBuilder(Context context) {
        super(context);
    }

    /**
     * Adds no button here, unlike JPush.
     */
    public void addJPushAction(int icon, String text, String extra) {
    }
}
