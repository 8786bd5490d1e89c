/*
 * Walks through the Warden and Pacifier caches and the protected-action check under Robolectric,
 * printing what each returns. Records are written through one cache instance and read back through
 * a new one, so the printed lines come from the stored records rather than from the writing
 * instance.
 */
package com.peldavik.aegis;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example: run it with `mvn -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        WardenInfo.WardenInfoCache warden = new WardenInfo.WardenInfoCache();
        warden.addPackageInfo(0, "org.example.mail", 10001);
        warden.addPackageInfo(0, "org.example.maps", 10002);
        warden.updateModeFromUid(0, "org.example.maps", 10002, WardenUtils.MODE_ALLOWED);
        for (Map.Entry<String, WardenInfo.PackageInfo> entry
                : new WardenInfo.WardenInfoCache().getWardenInfo(0).entrySet()) {
            // Each package here has one uid, so the first entry of the uid array is its only one.
            WardenInfo.UidInfo uid = entry.getValue().getUidsInfo().valueAt(0);
            System.out.println("Warden: " + entry.getKey() + " uid " + uid.getUid() + " mode " + uid.getMode());
        }

        PacifierInfo.PacifierInfoCache pacifier = new PacifierInfo.PacifierInfoCache();
        pacifier.addActionInfo(0, "org.example.mail", 10001, "org.example.action.SYNC");
        pacifier.addActionInfo(0, "org.example.mail", 10001, "org.example.action.NOTIFY");
        PacifierInfo.UidInfo uid = new PacifierInfo.PacifierInfoCache().getPacifierInfo(0)
                .get("org.example.mail").getUidsInfo().get(10001);
        for (PacifierInfo.Action action : uid.getActions().values()) {
            System.out.println("Pacifier: org.example.mail uid " + uid.getUid() + " action " + action.getName()
                    + " mode " + action.getMode());
        }

        // BOOT_COMPLETED is a platform protected broadcast, which ProtectedActionUtilsTest expects
        // to count as protected whatever receiver class is passed; the second action is
        // app-defined.
        for (String action : new String[] {"android.intent.action.BOOT_COMPLETED", "org.example.action.SYNC"}) {
            System.out.println("Protected: " + action + " "
                    + ProtectedActionUtils.isProtectedAction(action, "org.example.mail.Receiver"));
        }
    }
}
