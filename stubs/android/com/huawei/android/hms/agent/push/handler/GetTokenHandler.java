// Stand-in for Huawei's HMS agent handler (see HMSAgent).
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rst);
}
