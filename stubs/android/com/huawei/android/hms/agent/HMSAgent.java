// Stand-in for Huawei's HMS push agent, which no registry here serves: no HMS service is on this
// device, so connecting and asking for a token report failure to the handlers.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {
    public static final int NO_HMS = -1005;

    public static boolean init(Application app) {
        return false;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        handler.onConnect(NO_HMS);
    }

    public static final class Push {
        public static void getToken(GetTokenHandler handler) {
            handler.onResult(NO_HMS);
        }
    }
}
