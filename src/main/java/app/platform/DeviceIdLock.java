package app.platform;

/**
 * The lock that {@code ReaderUtils.getDeviceId} synchronises on, so that concurrent first calls
 * agree on one device id.
 */
public final class DeviceIdLock {
    private DeviceIdLock() {
    }
}
