/*
 * Tests the update check that the settings button of ShowInfoActivity starts, using a local
 * MakerServerStandIn that serves a version file and an apk from a temporary folder. Each test
 * writes the version file and opens the activity through openSettings. Results are observed
 * through the VersionEntry log tag, the shown dialogs and the activities started. tearDown closes
 * the activity, stops the server and deletes the fixed download file, then tries to delete its two
 * parent folders.
 */
package com.wh.version;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.data.DeviceManager;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.R;
import com.belrivia.stubs.MakerServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belrivia.service.WifiServiceTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionEntryTest {

    // VersionEntry 固定的下载位置
    private static final File APK = new File("/mnt/sdcard/yar/yar_t8.apk");

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private File mUpdateDir;
    private MakerServerStandIn mServer;
    private ActivityController<ShowInfoActivity> mActivity;

    @Before
    public void setUp() throws Exception {
        mUpdateDir = mTmp.newFolder("update");
        // Port 0 lets the server pick any free port, which getBaseUrl then reports.
        mServer = new MakerServerStandIn(0, mTmp.newFolder("upload"), mUpdateDir);
        mServer.start();
        // SERVER_BASE is static, so the app's requests go to this server, and the value stays set
        // after the test.
        CapacitorApp.SERVER_BASE = mServer.getBaseUrl();
        DeviceManager.getInstance().setsw_wake_up(0); // 别的测试留下的线程不弹报警框
        // 与本应用同包名但未签名的 apk
        Files.copy(new File("target/espwifidabt.ap_").toPath(), new File(mUpdateDir, "yar.apk").toPath());
    }

    @After
    public void tearDown() {
        if (mActivity != null) {
            // Walks the activity back through its lifecycle after setup(); this is skipped when a
            // test failed before building it.
            mActivity.pause().stop().destroy();
        }
        mServer.stop();
        // File.delete removes a folder only when it is empty, so the parent folders stay if
        // anything else is inside them.
        APK.delete();
        APK.getParentFile().delete();
        APK.getParentFile().getParentFile().delete();
    }

    @Test
    public void sameVersionOpensNoDialog() throws Exception {
        openSettings("1");
        // The check completes asynchronously, so the test waits for this VersionEntry log line
        // before asserting that no update dialog was shown.
        waitFor(() -> ShadowLog.getLogsForTag("VersionEntry").stream().anyMatch(l -> l.msg.equals("This is jump !")));
        assertNull(updateDialog());
    }

    @Test
    public void newerVersionOpensTheDialogAndAnApkOfOtherSignatureIsDeleted() throws Exception {
        openSettings("2");
        waitFor(() -> updateDialog() != null);
        Dialog dialog = updateDialog();
        // Version name, size and body are joined with spaces; the body "Fixes#Faster" from the
        // version file is expected to show as "Fixes\nFaster\n".
        assertEquals("1.1 3.2M Fixes\nFaster\n", text(dialog, R.id.wel_new_verson) + " "
                + text(dialog, R.id.wel_app_size) + " " + text(dialog, R.id.wel_body));

        // 签名不符的 apk 删掉、不安装；第二次点击：失败后再次下载
        for (int i = 0; i < 2; i++) {
            // Each round clicks OK, expects a progress dialog to appear and close, and checks that
            // the apk is gone and that nothing was opened with ACTION_VIEW.
            dialog.findViewById(R.id.wel_dialog_btn_ok).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // A dialog other than the update dialog must be showing, the one shown while
            // downloading.
            assertTrue(progress != dialog && progress.isShowing());
            waitFor(() -> !progress.isShowing());
            assertFalse(APK.exists());
            Intent started;
            // Drains every activity started so far; none may carry ACTION_VIEW.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                assertNotEquals(Intent.ACTION_VIEW, started.getAction());
            }
        }
    }

    // 打开设置页，它检查新版本
    private void openSettings(String versionCode) throws Exception {
        String versionFile = versionCode + "@1.1@3.2M@" + mServer.getBaseUrl() + "/UpdateServer/files/yar.apk@Fixes#Faster";
        // The activity is built only after the file is written, so the check it starts reads this
        // version.
        Files.write(new File(mUpdateDir, "Yar_T8_Version.txt").toPath(), versionFile.getBytes("UTF-8"));
        mActivity = Robolectric.buildActivity(ShowInfoActivity.class).setup();
        mActivity.get().findViewById(R.id.show_info_rel_setting).performClick();
    }

    private static Dialog updateDialog() {
        // The update dialog is the first shown dialog containing the wel_new_verson view, or null
        // when none has been shown yet.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.wel_new_verson) != null).findFirst().orElse(null);
    }

    private static String text(Dialog dialog, int id) {
        // Expects the view to exist in the dialog and to be a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

}
