/*
 * Picks, from a list of billing products, the regular monthly Pro plan and, on request, a VIP
 * monthly plan to offer next to it. pickPlans drops unusable entries, keeps the most expensive
 * regular plan and the cheapest VIP plan, then accepts the VIP plan only if it is 18% to 22% below
 * the regular price. The result is a PlanPair, whose getPreferredPlan returns the VIP plan when
 * one was accepted and the monthly plan otherwise.
 */
package cyvovel.aiocam;

import java.util.List;

abstract class SubscriptionPicker {
    /**
     * An immutable product entry; priceMicros is the numeric price used for all comparisons, and
     * formattedPrice is display text.
     */
    static final class SkuProduct {
        private final String productId;
        private final long priceMicros;
        private final String formattedPrice;
        private final String offerToken;

        SkuProduct(String productId, long priceMicros, String formattedPrice, String offerToken) {
            this.productId = productId;
            this.priceMicros = priceMicros;
            this.formattedPrice = formattedPrice;
            this.offerToken = offerToken;
        }

        long getPriceMicros() {
            return priceMicros;
        }

        String getFormattedPrice() {
            return formattedPrice;
        }

        String getOfferToken() {
            return offerToken;
        }

        String getProductId() {
            return productId;
        }
    }

    /**
     * monthlyPlan is never null in pairs built by pickPlans, while vipPlan is null when VIP was
     * not requested.
     */
    static final class PlanPair {
        private final SkuProduct monthlyPlan;
        private final SkuProduct vipPlan;

        PlanPair(SkuProduct monthlyPlan, SkuProduct vipPlan) {
            this.monthlyPlan = monthlyPlan;
            this.vipPlan = vipPlan;
        }

        SkuProduct getVipPlan() {
            return vipPlan;
        }

        SkuProduct getPreferredPlan() {
            return vipPlan != null ? vipPlan : monthlyPlan;
        }

        SkuProduct getMonthlyPlan() {
            return monthlyPlan;
        }
    }

    /**
     * Returns null unless a valid "pro_subscription_month" product exists. When includeVip is
     * set, it also needs a VIP product priced 18–22% below it.
     */
    static PlanPair pickPlans(List products, boolean includeVip) {
        SkuProduct regularMonthlyPlan = null;
        SkuProduct vipPlan = null;
        // Each element is cast to SkuProduct, and null elements are skipped by the check below.
        for (Object productValue : products) {
            SkuProduct product = (SkuProduct) productValue;
            // Products with a non-positive price or a blank price or offer token are skipped. The
            // price filter also keeps isPriceDiscount from dividing by zero.
            if (product == null
                    || !ProSubscriptionStore.isProProduct(product.getProductId())
                    || product.getPriceMicros() <= 0
                    || product.getFormattedPrice().trim().isEmpty()
                    || product.getOfferToken().trim().isEmpty()) {
                continue;
            }
            // When the same id appears more than once, the cheapest VIP entry and the most
            // expensive regular entry are kept.
            if ("pro_subscription_month_vip".equals(product.getProductId())) {
                if (vipPlan == null || product.getPriceMicros() < vipPlan.getPriceMicros()) {
                    vipPlan = product;
                }
            } else if ("pro_subscription_month".equals(product.getProductId())) {
                if (regularMonthlyPlan == null
                        || product.getPriceMicros() > regularMonthlyPlan.getPriceMicros()) {
                    regularMonthlyPlan = product;
                }
            }
        }
        if (regularMonthlyPlan == null) {
            return null;
        }
        // Without VIP, any valid regular plan is enough.
        if (!includeVip) {
            return new PlanPair(regularMonthlyPlan, null);
        }
        // For example, a regular price of 10,000,000 and a VIP price of 8,000,000 is a 20%
        // discount and gives a pair, while 7,500,000 (25%) does not.
        if (vipPlan != null
                && vipPlan.getPriceMicros() < regularMonthlyPlan.getPriceMicros()
                && isPriceDiscount(regularMonthlyPlan, vipPlan)) {
            return new PlanPair(regularMonthlyPlan, vipPlan);
        }
        // When VIP is requested but no VIP plan qualifies, the whole result is null even though a
        // regular plan was found.
        return null;
    }

    // True when compared is between 18% and 22% cheaper than reference.
    private static boolean isPriceDiscount(SkuProduct reference, SkuProduct compared) {
        // The difference is multiplied by 100.0, so the arithmetic runs in double. For example,
        // (9,990,000 - 7,990,000) * 100 / 9,990,000 = about 20.02, which passes.
        double discount = (reference.getPriceMicros() - compared.getPriceMicros()) * 100d / reference.getPriceMicros();
        return discount >= 18.0
                && discount <= 22.0;
    }
}
