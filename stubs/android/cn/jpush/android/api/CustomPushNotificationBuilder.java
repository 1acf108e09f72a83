// Stand-in for JPush's custom-layout notification builder (see JPushInterface).
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder extends BasicPushNotificationBuilder {
    public int layoutIconDrawable;

    /**
     * Ignores the layout and view ids, which JPush uses to build its notification.
     */
    public CustomPushNotificationBuilder(Context context, int layout, int icon, int title, int text) {
        super(context);
    }
}
