/*
 * Stand-in for the device's sign-in to its maker's cloud, a sign-in service that is not
 * rebuilt here. The device is never signed in: Verified stays false unless a test sets it.
 */
package com.peldavik.cloud.misc;

public class CloudUtils {

    /** Whether the device is signed in to the cloud. */
    public static boolean Verified = false;
}
