// Stand-in for the Crashlytics NDK kit, which no registry serves: a kit that reports nothing.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
