package com.belrivia.espwifidabt;

import android.content.Intent;

import com.belrivia.capachomsafe.BabyMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Intent launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void freshInstallRoutesToSensorPickAndSavesPhoneId() {
        Intent next = launch();
        assertEquals(BabyMainActivity.class.getName(), next.getComponent().getClassName());
        String id = RuntimeEnvironment.getApplication().getSharedPreferences("capConfig", 0).getString("phoneIdCode", "");
        assertTrue(id, id.matches("[0-9A-F]{16}"));
    }

    @Test
    public void wifiModeWithoutSerialRoutesToNetManage() {
        ((CapacitorApp) RuntimeEnvironment.getApplication()).setWifiCommunication(true);
        assertEquals(NetManageActivity.class.getName(), launch().getComponent().getClassName());
    }
}
