/*
 * Builds an ordered list of owned product ids from a fixed set of known ids; any other owned ids
 * are ignored.
 */
package cyvovel.aiocam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

abstract class ProductFilter {
    private static void addIfOwned(List<String> validProductIds, Set<String> ownedProductIds,
                                   String productId) {
        if (ownedProductIds.contains(productId)) validProductIds.add(productId);
    }

    static List<String> filterOwnedSkus(Set<String> ownedProductIds) {
        final List<String> validProductIds = new ArrayList<>();

        // Only one monthly tier is kept: the vip month wins, so owning both yields just
        // pro_subscription_month_vip.
        if (ownedProductIds.contains("pro_subscription_month_vip")) {
            validProductIds.add("pro_subscription_month_vip");
        } else if (ownedProductIds.contains("pro_subscription_month")) {
            validProductIds.add("pro_subscription_month");
        }

        // The output order follows these calls, not the set's iteration order; for example, owning
        // no_advertisement and vip_package gives [vip_package, no_advertisement].
        addIfOwned(validProductIds, ownedProductIds, "vip_package");
        addIfOwned(validProductIds, ownedProductIds, "record_video_4k");
        addIfOwned(validProductIds, ownedProductIds, "recording_time_1_hour");
        addIfOwned(validProductIds, ownedProductIds, "icon_disguise_fake_pin");
        addIfOwned(validProductIds, ownedProductIds, "no_advertisement");

        return validProductIds;
    }
}
