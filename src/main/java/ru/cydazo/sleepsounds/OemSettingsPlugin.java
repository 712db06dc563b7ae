/*
 * Reports which phone firmware family the device runs and opens that family's own autostart or
 * background-work settings screen for this app. getFirmwareInfo and openAutostartSettings each
 * classify the firmware again through detectFirmware, which reads system properties through
 * sysProp and then the manufacturer and brand strings. getFirmwareInfo adds an AppOps-based
 * autostart state, but only for the "miui" and "hyperos" families. openAutostartSettings builds an
 * ordered list of candidate intents from oemIntents and passes each one to tryStart until one
 * launches. If none launches, it falls back to the standard app-details screen. The plugin keeps
 * no state between calls.
 */
package ru.cydazo.sleepsounds;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Capacitor-плагин для OEM-специфичных настроек автозапуска/фоновой работы.
 *
 * Определяет производителя и открывает соответствующий экран «Автозапуск/фоновая
 * работа/энергосбережение» для MIUI/HyperOS/EMUI/MagicOS/ColorOS/vivo/One UI/Transsion.
 *
 * Граница доверия:
 *  - getFirmwareInfo — детерминированное определение прошивки по build/системным
 *    свойствам. Используется только для выбора целевого экрана настроек из
 *    зашитого allowlist intent'ов.
 *  - openAutostartSettings — запускает ТОЛЬКО component/action из зашитого
 *    whitelist per-прошивка, с fallback на штатный экран Android
 *    (ACTION_APPLICATION_DETAILS_SETTINGS) — никогда на произвольный URL/action.
 */
@CapacitorPlugin(name = "OemSettings")
public class OemSettingsPlugin extends Plugin {

    /**
     * Resolves with manufacturer, brand, firmware and autostartState. For example, a device whose
     * props are unset but whose manufacturer is "Xiaomi" is classified as "miui", so AppOps is
     * queried; "stock" or "oneui" devices always get "unknown".
     */
    @PluginMethod
    public void getFirmwareInfo(PluginCall call) {
        String fw = detectFirmware();
        JSObject r = new JSObject();
        r.put("manufacturer", Build.MANUFACTURER);
        r.put("brand", Build.BRAND);
        r.put("firmware", fw);
        r.put("autostartState", isMiuiFamily(fw) ? miuiAutostartState() : "unknown");
        call.resolve(r);
    }

    /**
     * Resolves "opened" as "oem" when a candidate launched, "appDetails" when the fallback
     * launched, or "none" when the fallback threw.
     */
    @PluginMethod
    public void openAutostartSettings(PluginCall call) {
        String fw = detectFirmware();
        // Candidates are tried in list order and the first one that tryStart launches ends the
        // call, so list position sets priority.
        for (Intent intent : oemIntents(fw)) {
            if (tryStart(intent)) {
                JSObject r = new JSObject();
                r.put("opened", "oem");
                call.resolve(r);
                return;
            }
        }
        JSObject r = new JSObject();
        try {
            // The fallback targets this app's own details page through a "package" URI. NEW_TASK
            // lets startActivity work even when the context is not an Activity.
            Intent s = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
            s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(s);
            r.put("opened", "appDetails");
        } catch (Exception e) {
            // Any launch failure here, such as no matching settings activity, is still resolved
            // rather than rejected.
            r.put("opened", "none");
        }
        call.resolve(r);
    }

    /**
     * Определяет семейство прошивки: сначала по системным свойствам MIUI/HyperOS,
     * затем по производителю и бренду.
     */
    private String detectFirmware() {
        // System props are checked before brand strings, and the HyperOS prop is checked before
        // the MIUI one, so a device exposing both is classed "hyperos".
        if (!sysProp("ro.mi.os.version.name").isEmpty()) return "hyperos";
        if (!sysProp("ro.miui.ui.version.name").isEmpty()) return "miui";
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String br = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.ROOT);
        // Joining manufacturer and brand lets a match in either count. For example, "xiaomi" plus
        // "redmi" gives "xiaomi redmi", which maps to "miui". The first matching rule below wins.
        String id = m + " " + br;
        if (contains(id, "xiaomi", "redmi", "poco")) return "miui";
        if (contains(id, "tecno", "infinix", "itel", "transsion")) return "transsion";
        if (contains(id, "oppo", "realme", "oneplus")) return "coloros";
        // Only the manufacturer is tested here, so a device whose brand alone contains "huawei"
        // does not become "emui". "honor" is tested against both strings.
        if (contains(m, "huawei")) return "emui";
        if (contains(id, "honor")) return "magicos";
        if (contains(id, "samsung")) return "oneui";
        if (contains(id, "vivo", "iqoo")) return "vivo";
        // "stock" gives an empty candidate list, so openAutostartSettings goes straight to the
        // app-details fallback.
        return "stock";
    }

    private static boolean isMiuiFamily(String fw) {
        return "miui".equals(fw) || "hyperos".equals(fw);
    }

    /**
     * Plain case-sensitive substring test. The callers lowercase with Locale.ROOT first, so that
     * locale rules cannot change the letters.
     */
    private static boolean contains(String id, String... substrings) {
        for (String s : substrings) {
            if (id.contains(s)) return true;
        }
        return false;
    }

    /**
     * First calls the hidden SystemProperties.get through reflection with "" as the default; an
     * unset key therefore returns "" without starting a process. Only when reflection fails or
     * returns a non-String does it run getprop and read the first output line. Every failure
     * yields "", so callers test isEmpty.
     */
    private static String sysProp(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Object v = c.getMethod("get", String.class, String.class).invoke(null, key, "");
            if (v instanceof String) return ((String) v).trim();
        } catch (Throwable ignored) {
        }
        try {
            Process p = Runtime.getRuntime().exec(new String[] { "getprop", key });
            try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line = r.readLine();
                return line == null ? "" : line.trim();
            } finally {
                // destroy runs in finally, so the child process is ended even when reading fails.
                p.destroy();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    // Код операции автозапуска MIUI в AppOpsManager — не константа SDK, поэтому зашит здесь.
    @SuppressWarnings("OpaqueConstant")
    private static final int MIUI_OP_AUTO_START = 10008;

    /**
     * MIUI/HyperOS: состояние разрешения автозапуска по AppOps —
     * "enabled", "disabled" или "unknown", если проверить не удалось.
     */
    private String miuiAutostartState() {
        try {
            AppOpsManager ops = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            // A missing AppOps service is reported as "unknown" instead of being guessed.
            if (ops == null) return "unknown";
            // checkOpNoThrow(int, int, String) — скрытый API, поэтому через рефлексию.
            Object o = AppOpsManager.class
                .getMethod("checkOpNoThrow", int.class, int.class, String.class)
                .invoke(ops, MIUI_OP_AUTO_START, android.os.Process.myUid(), getContext().getPackageName());
            if (!(o instanceof Integer)) return "unknown";
            // Only MODE_ALLOWED counts as "enabled". Every other returned mode is "disabled",
            // while reflection failures and non-Integer results stay "unknown".
            return ((Integer) o).intValue() == AppOpsManager.MODE_ALLOWED ? "enabled" : "disabled";
        } catch (Throwable ignored) {
        }
        return "unknown";
    }

    /**
     * Список кандидатных OEM-экранов автозапуска для прошивки, в порядке попыток.
     * Если ни один не запустился — вызывающий уходит в fallback на
     * `ApplicationDetailsSettings`.
     */
    private List<Intent> oemIntents(String fw) {
        List<Intent> out = new ArrayList<>();
        // fw always comes from detectFirmware, so it is non-null. Any family without a case here
        // produces an empty list.
        switch (fw) {
            case "miui":
            case "hyperos":
                out.add(component("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                out.add(new Intent("miui.intent.action.OP_AUTO_START"));
                break;
            case "emui":
                out.add(component("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                out.add(component("com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
                out.add(component("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                // The package's launcher intent is added last and only if one exists. It opens the
                // app's main screen as a last resort after the specific activities.
                addLaunchIntent(out, "com.huawei.systemmanager");
                break;
            case "magicos":
                out.add(component("com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                out.add(component("com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity"));
                out.add(component("com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.optimize.process.ProtectActivity"));
                break;
            case "coloros":
                out.add(component("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                out.add(component("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"));
                out.add(component("com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"));
                break;
            case "vivo":
                out.add(component("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                out.add(component("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
                out.add(component("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.PurviewTabActivity"));
                break;
            case "oneui":
                out.add(component("com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"));
                out.add(component("com.samsung.android.sm",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"));
                break;
            case "transsion":   // Tecno / Infinix / itel (HiOS / PhoneMaster)
                out.add(component("com.transsion.phonemaster",
                    "com.cyin.himgr.autostart.AutoStartActivity"));
                // Запасной вариант: главный экран PhoneMaster.
                addLaunchIntent(out, "com.transsion.phonemaster");
                break;
            default:
                break;
        }
        return out;
    }

    /**
     * Builds an explicit intent with no action or category. tryStart uses this to decide whether
     * to retry the resolve without MATCH_DEFAULT_ONLY.
     */
    private static Intent component(String pkg, String cls) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(pkg, cls));
        return i;
    }

    private void addLaunchIntent(List<Intent> out, String pkg) {
        try {
            // Returns null when the package is absent or has no launcher entry. Exceptions are
            // swallowed, so the list is simply one shorter.
            Intent li = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
            if (li != null) out.add(li);
        } catch (Exception ignored) {
        }
    }

    /**
     * Запускает intent ТОЛЬКО если PackageManager разрешает его как
     * экспортируемую activity без требуемого permission.
     */
    private boolean tryStart(Intent intent) {
        try {
            PackageManager pm = getContext().getPackageManager();
            // Для явного component повторяем разрешение без MATCH_DEFAULT_ONLY.
            ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri == null || ri.activityInfo == null) {
                ri = intent.getComponent() != null ? pm.resolveActivity(intent, 0) : null;
            }
            if (ri == null || ri.activityInfo == null) return false;
            // Launching a non-exported or permission-guarded activity would throw at
            // startActivity. Returning false instead lets the caller move on to the next
            // candidate.
            if (!ri.activityInfo.exported || ri.activityInfo.permission != null) return false;
            // The flag is added to the caller's own Intent object, which the call modifies.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        } catch (Throwable ignored) {
            // Не удалось запустить — переходим к следующему кандидату.
        }
        return false;
    }
}
