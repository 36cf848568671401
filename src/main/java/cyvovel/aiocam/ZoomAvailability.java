/*
 * Turns the hardware and subscription flags into one status. Missing hardware is checked first, so
 * it wins when both flags are false.
 */
package cyvovel.aiocam;

abstract class ZoomAvailability {
	enum ZoomAvailabilityStatus {
		HARDWARE_UNAVAILABLE,
		SUBSCRIPTION_REQUIRED,
		AVAILABLE
	}

	static ZoomAvailabilityStatus availabilityFor(boolean hardwareAvailable, boolean zoomSubscriptionEnabled) {
		if (!hardwareAvailable) {
			return ZoomAvailabilityStatus.HARDWARE_UNAVAILABLE;
		}
		if (!zoomSubscriptionEnabled) {
			return ZoomAvailabilityStatus.SUBSCRIPTION_REQUIRED;
		}
		return ZoomAvailabilityStatus.AVAILABLE;
	}
}
