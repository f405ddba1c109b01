/*
 * Checks that, under Robolectric, the crash reporter's user id equals the TV UID that ConstantUtil
 * derives from the running application.
 */
package com.raltelio.xuanwu.android.tvapp;

import static org.junit.Assert.assertEquals;

import com.raltelio.xuanwu.android.tvapp.util.ConstantUtil;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XuanWuApplicationTest {

    @Test
    public void crashReportingStartsTaggedWithTheTvUid() {
        // The test makes no setup call, so the id must already be set once Robolectric has created
        // the application.
        assertEquals(ConstantUtil.getTV_UID(RuntimeEnvironment.getApplication()), CrashReport.getUserId());
    }
}
