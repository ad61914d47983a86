package com.ixrotix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The README's start: MainActivity made as Android makes it, under Robolectric, and the web page's
// part played by calling one bridge method. -Dcall names the method, -Djson is its JSON argument
// (for a method with other arguments, a JSON array of them). What comes back is printed, with the
// activity the call started, if any. Not part of the test run; run it as the README shows.
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    @Test public void run() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Android's part: the engine executable lies in nativeLibraryDir.
        a.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        Object bridge = shadowOf(a.web).getJavascriptInterface("IxroTix");
        String call = System.getProperty("call", "space"), json = System.getProperty("json", "");
        for (Method m : MainActivity.Bridge.class.getMethods()) {
            if (!m.getName().equals(call)) continue;
            Class<?>[] t = m.getParameterTypes();
            Object[] args = new Object[t.length];
            if (t.length == 1 && t[0] == String.class) args[0] = json;
            else if (t.length > 0) {
                JSONArray v = new JSONArray(json);
                for (int i = 0; i < t.length; i++)
                    args[i] = t[i] == int.class ? v.getInt(i) : t[i] == boolean.class ? v.getBoolean(i)
                            : t[i] == float.class ? (float) v.getDouble(i) : v.getString(i);
            }
            System.out.println(call + " -> " + m.invoke(bridge, args));
            Intent started = shadowOf(a).getNextStartedActivity();
            if (started != null) System.out.println("started " + started.getComponent().getClassName()
                    + " " + started.getExtras());
        }
        c.pause().stop().destroy();
    }
}
