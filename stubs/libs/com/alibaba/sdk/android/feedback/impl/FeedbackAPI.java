// Stand-in for Alibaba's feedback SDK (com.alibaba.sdk.android.feedback, not on Maven Central): FeedbackAPI records that its feedback page was asked for.
package com.alibaba.sdk.android.feedback.impl;

public class FeedbackAPI {

    private static volatile int openCount;

    public static void openFeedbackActivity() {
        openCount++;
    }

    /** How often the app asked to open the feedback page. */
    public static int getOpenCount() {
        return openCount;
    }
}
