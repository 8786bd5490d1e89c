/*
 * Stand-in for the device's package manager as android.app.AppGlobals hands it out, for
 * Robolectric runs: a shadow whose IPackageManager answers isProtectedBroadcast from the
 * <protected-broadcast> entries of the platform's own AndroidManifest.xml, as the device's
 * package manager does from the system's manifests. Every other call goes to Robolectric's.
 */
package com.peldavik.aegis;

import android.app.ActivityThread;
import android.app.AppGlobals;
import android.content.pm.IPackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

@Implements(AppGlobals.class)
public class ShadowAppGlobals {
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static Set<String> protectedBroadcasts;

    @Implementation
    public static IPackageManager getPackageManager() {
        return (IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
                    // Only the framework manifest counts here; a device's package manager also
                    // takes protected broadcasts from other system packages.
                    if (method.getName().equals("isProtectedBroadcast")) {
                        return protectedBroadcasts().contains((String) args[0]);
                    }
                    // Exceptions from the delegated call arrive wrapped in
                    // UndeclaredThrowableException, unlike a direct call.
                    return method.invoke(ActivityThread.getPackageManager(), args);
                });
    }

    private static synchronized Set<String> protectedBroadcasts() throws Exception {
        if (protectedBroadcasts == null) {
            Set<String> actions = new HashSet<>();
            try (XmlResourceParser parser = Resources.getSystem().getAssets()
                    .openXmlResourceParser("AndroidManifest.xml")) {
                for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG && parser.getName().equals("protected-broadcast")) {
                        actions.add(parser.getAttributeValue(ANDROID_NAMESPACE, "name"));
                    }
                }
            }
            protectedBroadcasts = actions;
        }
        return protectedBroadcasts;
    }
}
