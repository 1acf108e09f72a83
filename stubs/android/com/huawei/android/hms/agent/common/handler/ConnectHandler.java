// Stand-in for Huawei's HMS agent handler (see HMSAgent).
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
