package cyvovel.aiocam;

import java.util.List;

abstract class SubscriptionPicker {
    static final class SkuProduct {
        private final String productId;
        private final long priceMicros;
        private final String title;
        private final String priceText;

        SkuProduct(String productId, long priceMicros, String title, String priceText) {
            this.productId = productId;
            this.priceMicros = priceMicros;
            this.title = title;
            this.priceText = priceText;
        }

        long getPriceMicros() {
            return priceMicros;
        }

        String getTitle() {
            return title;
        }

        String getPriceText() {
            return priceText;
        }

        String getProductId() {
            return productId;
        }
    }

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
     * Returns null unless a valid "pro_subscription_month" product exists. When includeYearly is
     * set, it also needs a VIP product priced 18–22% below it.
     */
    static PlanPair pickPlans(List products, boolean includeYearly) {
        SkuProduct regularMonthlyPlan = null;
        SkuProduct yearlyPlan = null;
        for (Object productValue : products) {
            SkuProduct product = (SkuProduct) productValue;
            // Products with a non-positive price or a blank title or price text are skipped. The
            // price filter also keeps isPriceDiscount from dividing by zero.
            if (product == null
                    || !ProSubscriptionStore.isProProduct(product.getProductId())
                    || product.getPriceMicros() <= 0
                    || product.getTitle().trim().isEmpty()
                    || product.getPriceText().trim().isEmpty()) {
                continue;
            }
            if ("pro_subscription_month_vip".equals(product.getProductId())) {
                // For duplicates, the VIP product keeps the cheapest entry while the monthly
                // product keeps the most expensive.
                if (yearlyPlan == null || product.getPriceMicros() < yearlyPlan.getPriceMicros()) {
                    yearlyPlan = product;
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
        if (!includeYearly) {
            return new PlanPair(regularMonthlyPlan, null);
        }
        if (yearlyPlan != null
                && yearlyPlan.getPriceMicros() < regularMonthlyPlan.getPriceMicros()
                && isPriceDiscount(regularMonthlyPlan, yearlyPlan)) {
            return new PlanPair(regularMonthlyPlan, yearlyPlan);
        }
        return null;
    }

    // True when compared is between 18% and 22% cheaper than reference.
    private static boolean isPriceDiscount(SkuProduct reference, SkuProduct compared) {
        double discount = (reference.getPriceMicros() - compared.getPriceMicros()) * 100d / reference.getPriceMicros();
        return discount >= 18.0
                && discount <= 22.0;
    }
}
