/*
 * Builds a Robolectric Activity, grants what the manifest requests and creates the module class
 * named in module.json by reflection. It then invokes the chosen jsmethod_ and runs main-looper
 * work for one simulated second.
 */
package com.dorrobex.wechatcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host: does the engine's part for one JavaScript call, module.METHOD(PARAMS, callback),
 * on an Activity under Robolectric, and prints each callback's ret and err. Runs only when named:
 * mvn -q test -Dtest=ModuleHost -Dsurefire.failIfNoSpecifiedTests=false -Dmethod=record -Dparams='{}'
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {

    @Test
    public void call() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The user accepts every permission that the manifest asks for.
        String[] permissions = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(permissions);

        // A relative path, read from the working directory of the test run. Its class entry must
        // name a class with a public constructor that takes a UZWebView.
        JSONObject registration = new JSONObject(new String(Files.readAllBytes(Paths.get("module.json")), StandardCharsets.UTF_8));
        Object module = Class.forName(registration.getString("class")).getConstructor(UZWebView.class)
                .newInstance(new UZWebView(activity));
        // Every callback prints, so one call may print several lines.
        UZModuleContext context = new UZModuleContext(new JSONObject(System.getProperty("params", "{}")),
                new UZModuleContext.Callback() {
                    @Override
                    public void onResult(JSONObject ret, JSONObject err, boolean delete) {
                        System.out.println("ret=" + ret + " err=" + err);
                    }
                });
        // The defaults give jsmethod_record with {}, and -Dmethod=getCacheSize would call
        // jsmethod_getCacheSize.
        module.getClass().getMethod("jsmethod_" + System.getProperty("method", "record"), UZModuleContext.class)
                .invoke(module, context);
        // Runs only the main-looper tasks due within that second, so callbacks posted later, or
        // from threads still running, never print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
