/*
 * Checks that the Warden and Pacifier caches store their per-user records so that a new cache
 * instance reads them back, and that their package records survive a Parcel round trip. Each test
 * empties the data directory first and writes through one cache. It then compares sorted text
 * renderings of what a fresh cache returns for user 0, so the expectations do not depend on map
 * iteration order.
 */
package com.peldavik.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.os.Parcel;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Runs before every test so that records stored by an earlier test cannot show up in a fresh
     * cache's reads and change the expected strings.
     */
    @Before
    public void clearDataDirectory() {
        delete(Environment.getDataDirectory());
    }

    /**
     * Deletes depth-first, removing a child's contents before the child itself, since File.delete
     * cannot remove a non-empty directory. The directory passed in is kept. listFiles gives null
     * for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
                child.delete();
            }
        }
    }

    /** The Warden records as "package[uid=mode,...]" entries, sorted. */
    private static String describeWarden(Map<String, WardenInfo.PackageInfo> packages) {
        // The TreeMap orders packages by name. Uids come out in the SparseArray's ascending key
        // order, each followed by a comma, so two uids give "[10001=1,10002=0,]".
        Map<String, String> sorted = new TreeMap<>();
        for (WardenInfo.PackageInfo info : packages.values()) {
            StringBuilder uids = new StringBuilder();
            for (int i = 0; i < info.getUidsInfo().size(); i++) {
                WardenInfo.UidInfo uid = info.getUidsInfo().valueAt(i);
                uids.append(uid.getUid()).append('=').append(uid.getMode()).append(',');
            }
            sorted.put(info.getPackageName(), "[" + uids + "]");
        }
        return sorted.toString();
    }

    /** The Pacifier records as "package[uid=mode{action=mode,...},...]" entries, sorted. */
    private static String describePacifier(Map<String, PacifierInfo.PackageInfo> packages) {
        Map<String, String> sorted = new TreeMap<>();
        for (PacifierInfo.PackageInfo info : packages.values()) {
            StringBuilder uids = new StringBuilder();
            for (int i = 0; i < info.getUidsInfo().size(); i++) {
                PacifierInfo.UidInfo uid = info.getUidsInfo().valueAt(i);
                Map<String, Integer> actions = new TreeMap<>();
                for (PacifierInfo.Action action : uid.getActions().values()) {
                    actions.put(action.getName(), action.getMode());
                }
                // An action map renders through TreeMap.toString, so one uid with two actions
                // reads "10001=1{org.example.PING=0, org.example.PONG=0},".
                uids.append(uid.getUid()).append('=').append(uid.getMode()).append(actions).append(',');
            }
            sorted.put(info.getPackageName(), "[" + uids + "]");
        }
        return sorted.toString();
    }

    @Test
    public void wardenRecordsAreReadBackByAFreshCache() {
        WardenInfo.WardenInfoCache cache = new WardenInfo.WardenInfoCache();
        cache.addPackageInfo(0, "org.example.a", 10001);
        cache.addPackageInfo(0, "org.example.a", 10002);
        cache.addPackageInfo(0, "org.example.b", 10003);
        cache.addPackageInfo(0, "org.example.b", 10004);
        cache.updateModeFromUid(0, "org.example.a", 10002, WardenUtils.MODE_ALLOWED);
        cache.removePackageInfoFromUid(0, "org.example.b", 10004);

        // Newly added uids read back as 1 and the uid moved to MODE_ALLOWED reads back as 0.
        // Removing 10004 leaves package b in place with its remaining uid 10003.
        assertEquals("{org.example.a=[10001=1,10002=0,], org.example.b=[10003=1,]}",
                describeWarden(new WardenInfo.WardenInfoCache().getWardenInfo(0)));
    }

    @Test
    public void pacifierRecordsAreReadBackByAFreshCache() {
        PacifierInfo.PacifierInfoCache cache = new PacifierInfo.PacifierInfoCache();
        cache.addActionInfo(0, "org.example.a", 10001, "org.example.PING");
        cache.addActionInfo(0, "org.example.a", 10001, "org.example.PONG");
        cache.addActionInfo(0, "org.example.b", 10002, "org.example.PING");
        cache.updateModeFromUid(0, "org.example.a", 10001, PacifierUtils.MODE_ERRORED);
        cache.removePackageInfoFromUid(0, "org.example.b", 10002);

        // Setting MODE_ERRORED changes only the uid's own mode, which shows as 1, while both
        // actions keep 0. Package b's only uid was removed, and b no longer appears at all.
        assertEquals("{org.example.a=[10001=1{org.example.PING=0, org.example.PONG=0},]}",
                describePacifier(new PacifierInfo.PacifierInfoCache().getPacifierInfo(0)));
    }

    @Test
    public void aFreshCacheKeepsWhatIsStoredWhenItWritesFirst() {
        // Each write comes from its own new cache, so the second write must merge into what is
        // stored rather than replace it; both packages must be present afterwards.
        new WardenInfo.WardenInfoCache().addPackageInfo(0, "org.example.a", 10001);
        new WardenInfo.WardenInfoCache().addPackageInfo(0, "org.example.b", 10002);
        new PacifierInfo.PacifierInfoCache().addActionInfo(0, "org.example.a", 10001, "org.example.PING");
        new PacifierInfo.PacifierInfoCache().addActionInfo(0, "org.example.b", 10002, "org.example.PING");

        assertEquals("{org.example.a=[10001=1,], org.example.b=[10002=1,]}",
                describeWarden(new WardenInfo.WardenInfoCache().getWardenInfo(0)));
        // A newly added Pacifier uid and its action both read back as 0, while a newly added
        // Warden uid reads back as 1.
        assertEquals("{org.example.a=[10001=0{org.example.PING=0},], org.example.b=[10002=0{org.example.PING=0},]}",
                describePacifier(new PacifierInfo.PacifierInfoCache().getPacifierInfo(0)));
    }

    @Test
    public void removingWhatIsNotRecordedChangesNothing() {
        // With nothing stored, the getters return null rather than an empty map.
        assertNull(new WardenInfo.WardenInfoCache().getWardenInfo(0));
        assertNull(new PacifierInfo.PacifierInfoCache().getPacifierInfo(0));

        WardenInfo.WardenInfoCache warden = new WardenInfo.WardenInfoCache();
        // Removals for an unrecorded package, for user 1, and before anything is stored must
        // neither throw nor disturb the one record added in between.
        warden.removePackageInfoFromUid(0, "org.example.a", 10001);
        warden.addPackageInfo(0, "org.example.a", 10001);
        warden.removePackageInfoFromUid(0, "org.example.b", 10001);
        warden.removePackageInfoFromUid(1, "org.example.a", 10001);
        PacifierInfo.PacifierInfoCache pacifier = new PacifierInfo.PacifierInfoCache();
        pacifier.removePackageInfoFromUid(0, "org.example.a", 10001);
        pacifier.addActionInfo(0, "org.example.a", 10001, "org.example.PING");
        pacifier.removePackageInfoFromUid(0, "org.example.b", 10001);
        pacifier.removePackageInfoFromUid(1, "org.example.a", 10001);

        assertEquals("{org.example.a=[10001=1,]}",
                describeWarden(new WardenInfo.WardenInfoCache().getWardenInfo(0)));
        assertEquals("{org.example.a=[10001=0{org.example.PING=0},]}",
                describePacifier(new PacifierInfo.PacifierInfoCache().getPacifierInfo(0)));
    }

    @Test
    public void recordsPassThroughAParcel() {
        SparseArray<WardenInfo.UidInfo> wardenUids = new SparseArray<>();
        wardenUids.put(10001, new WardenInfo.UidInfo(10001, WardenUtils.MODE_ALLOWED));
        wardenUids.put(10002, new WardenInfo.UidInfo(10002, WardenUtils.MODE_ERRORED));
        WardenInfo.PackageInfo warden = new WardenInfo.PackageInfo("org.example.a", wardenUids);

        Map<String, PacifierInfo.Action> actions = new HashMap<>();
        actions.put("org.example.PING", new PacifierInfo.Action("org.example.PING", PacifierUtils.MODE_ALLOWED));
        actions.put("org.example.PONG", new PacifierInfo.Action("org.example.PONG", PacifierUtils.MODE_ERRORED));
        SparseArray<PacifierInfo.UidInfo> pacifierUids = new SparseArray<>();
        pacifierUids.put(10003, new PacifierInfo.UidInfo(10003, PacifierUtils.MODE_ERRORED, actions));
        PacifierInfo.PackageInfo pacifier = new PacifierInfo.PackageInfo("org.example.b", pacifierUids);

        Parcel parcel = Parcel.obtain();
        warden.writeToParcel(parcel, 0);
        pacifier.writeToParcel(parcel, 0);
        // Both records share one parcel, so the position is rewound to the start after writing,
        // and the records must be read in the order they were written.
        parcel.setDataPosition(0);
        WardenInfo.PackageInfo wardenRead = WardenInfo.PackageInfo.CREATOR.createFromParcel(parcel);
        PacifierInfo.PackageInfo pacifierRead = PacifierInfo.PackageInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The map key is unused, since the describe methods take names from getPackageName.
        assertEquals(describeWarden(Map.of("", warden)), describeWarden(Map.of("", wardenRead)));
        assertEquals(describePacifier(Map.of("", pacifier)), describePacifier(Map.of("", pacifierRead)));
    }
}
