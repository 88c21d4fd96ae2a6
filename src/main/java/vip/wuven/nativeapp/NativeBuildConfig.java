/*
 * Holds fixed release settings: a digital-purchase switch and the app's user-agent string.
 */
package vip.wuven.nativeapp;

/** Native application release configuration. */
final class NativeBuildConfig {
    static final boolean ALLOW_DIGITAL_PURCHASES = true;

    static final String USER_AGENT = "WuvenAndroid/1.2.0";

    private NativeBuildConfig() {
    }
}
