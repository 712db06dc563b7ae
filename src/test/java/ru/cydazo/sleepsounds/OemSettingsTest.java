/*
 * Drives the OemSettings plugin through the host's calls-file lines: a device line sets the
 * reported manufacturer and brand, install lines add exported activities, and each check compares
 * the printed started-activity lines and replies.
 */
package ru.cydazo.sleepsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import org.json.JSONObject;
import org.junit.Test;

public class OemSettingsTest extends WithHost {
    private static final String HUAWEI = "com.huawei.systemmanager";
    private static final String MIUI_SCREEN =
        "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity";
    /**
     * Sets the device, asks for firmware info and returns the firmware field of the last
     * getFirmwareInfo reply.
     */
    private String firmware(String manufacturer, String brand) throws Exception {
        return last(run("device " + manufacturer + " " + brand, "OemSettings.getFirmwareInfo {}"),
            "< OemSettings.getFirmwareInfo").getString("firmware");
    }

    @Test
    public void getFirmwareInfoReportsTheMakerAndItsFirmware() throws Exception {
        JSONObject info = last(run("device Xiaomi Redmi", "OemSettings.getFirmwareInfo {}"), "< OemSettings.getFirmwareInfo");
        assertEquals("Xiaomi", info.getString("manufacturer"));
        assertEquals("Redmi", info.getString("brand"));
        assertEquals("miui", info.getString("firmware"));
        assertTrue(info.getString("autostartState").matches("enabled|disabled|unknown"));
    }

    @Test
    public void openAutostartSettingsStartsTheMakersScreen() throws Exception {
        // Installing the MIUI autostart screen makes it openable, so its started line comes before
        // the reply reporting an OEM screen.
        assertEquals("started " + MIUI_SCREEN + "\n< OemSettings.openAutostartSettings {\"opened\":\"oem\"}\n",
            run("device Xiaomi Redmi", "install " + MIUI_SCREEN, "OemSettings.openAutostartSettings {}"));
    }

    @Test
    public void theFirmwareFollowsTheMakerBeforeTheBrand() throws Exception {
        // The maker decides: a HUAWEI maker with an HONOR brand gives emui, while a huawei brand
        // under another maker gives stock.
        assertEquals("miui", firmware("Xiaomi", "Xiaomi"));
        assertEquals("emui", firmware("HUAWEI", "HONOR"));
        assertEquals("magicos", firmware("HONOR", "HONOR"));
        assertEquals("stock", firmware("Acme", "huawei"));
        assertEquals("oneui", firmware("samsung", "samsung"));
        assertEquals("stock", firmware("Google", "google"));
    }

    @Test
    public void theFirstOpenableScreenWinsAndGuardedOnesAreSkipped() throws Exception {
        // Three candidate screens: one not exported, one exported behind a permission, and
        // ProtectActivity, installed as exported with no permission.
        run("device HUAWEI HUAWEI");
        ActivityInfo hidden = new ActivityInfo();
        hidden.packageName = HUAWEI;
        hidden.name = HUAWEI + ".startupmgr.ui.StartupNormalAppListActivity";
        ActivityInfo guarded = new ActivityInfo();
        guarded.packageName = HUAWEI;
        guarded.name = HUAWEI + ".appcontrol.activity.StartupAppControlActivity";
        guarded.exported = true;
        guarded.permission = "com.huawei.permission.MANAGE";
        run("install " + HUAWEI + "/.optimize.process.ProtectActivity");
        shadowOf(host.app().getPackageManager()).addOrUpdateActivity(hidden);
        shadowOf(host.app().getPackageManager()).addOrUpdateActivity(guarded);
        assertEquals("started " + HUAWEI + "/.optimize.process.ProtectActivity\n"
            + "< OemSettings.openAutostartSettings {\"opened\":\"oem\"}\n", run("OemSettings.openAutostartSettings {}"));
        // With its permission gone, the appcontrol screen is openable and is now the one started,
        // ahead of ProtectActivity.
        guarded.permission = null;
        shadowOf(host.app().getPackageManager()).addOrUpdateActivity(guarded);
        assertTrue(run("OemSettings.openAutostartSettings {}").startsWith("started " + HUAWEI + "/.appcontrol."));
    }

    @Test
    public void withNoMakersScreenItOpensTheAppDetails() throws Exception {
        // No maker screen is installed, so the fallback opens the details page for the app's own
        // package.
        assertEquals("started android.settings.APPLICATION_DETAILS_SETTINGS package:ru.cydazo.sleepsounds\n"
            + "< OemSettings.openAutostartSettings {\"opened\":\"appDetails\"}\n",
            run("device Xiaomi Redmi", "OemSettings.openAutostartSettings {}"));
    }
}
