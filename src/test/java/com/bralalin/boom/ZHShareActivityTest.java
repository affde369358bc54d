/*
 * Tests the Chinese share screen using ShareActivityTest's static helpers. setUp runs reset on a
 * new upload folder and then switches the locale to China; tearDown stops the server that reset
 * started. One test checks that WeChat, QQ, Qzone and the "more" button all send the joined clip
 * with the shareCommonCn caption.
 */
package com.bralalin.boom;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

import static com.bralalin.boom.ShareActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Chinese sharing. */
@RunWith(RobolectricTestRunner.class)
public class ZHShareActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // reset runs first, then the locale is changed, so the screen opens under the Chinese
        // locale.
        reset(folder.newFolder());
        Host.useLocale(Locale.CHINA);
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    @Test
    public void weChatQqQzoneAndMoreSendTheClipWithTheChineseCaption() throws Exception {
        ZHShareActivity screen = open(ZHShareActivity.class).get();
        // Every target on this screen uses the same shareCommonCn caption.
        String caption = caption("shareCommonCn");
        tap(screen.findViewById(R.id.shareWeixin_btn));
        assertEquals("未安装微信", Host.toastText());
        // WeChat is not installed, but the caption is still copied to the clipboard.
        assertEquals(caption, clipboard());

        // Only QQ is installed, and both QQ and Qzone send through its package.
        install("com.tencent.mobileqq");
        for (int button : new int[]{R.id.shareQQ_btn, R.id.shareQzone_btn, R.id.shareMore_btn}) {
            tap(screen.findViewById(button));
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // The "more" button sends with no package set, so the system picks the app.
            assertEquals(button == R.id.shareMore_btn ? null : "com.tencent.mobileqq", sent.getPackage());
            assertEquals("video/*", sent.getType());
            assertEquals(Uri.fromFile(new File(MyApplication.TMP_DIR, "TimeTravel.mp4")), sent.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(caption, sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
