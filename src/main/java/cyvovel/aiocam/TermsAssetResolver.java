/*
 * Maps a locale to the asset path of a bundled terms-of-service text file. Chinese splits into
 * traditional and simplified files by country or script. Ten other languages have their own files,
 * and English, a null locale or any unlisted language all get the English file.
 */
package cyvovel.aiocam;

import java.util.Locale;

abstract class TermsAssetResolver {
    static String termsAssetPath(Locale locale) {
        // A null locale takes the English path, and locale is dereferenced below only in the
        // Chinese branch, which a null locale never reaches.
        String language = locale == null ? "en" : locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            String script = locale.getScript();
            // Traditional is chosen by region TW, HK or MO, or by an explicit Hant script; for
            // example, zh-Hant-CN yields the traditional file and zh-CN the simplified one.
            boolean traditionalChinese = "TW".equalsIgnoreCase(country)
                    || "HK".equalsIgnoreCase(country)
                    || "MO".equalsIgnoreCase(country)
                    || "Hant".equalsIgnoreCase(script);
            return traditionalChinese
                    ? "legal/ninjacam_terms_of_service_zh_tw.txt"
                    : "legal/ninjacam_terms_of_service_zh.txt";
        }
        // Locale.getLanguage returns lowercase codes, so these lowercase cases match without case
        // folding.
        switch (language) {
            case "de":
                return "legal/ninjacam_terms_of_service_de.txt";
            case "es":
                return "legal/ninjacam_terms_of_service_es.txt";
            case "fr":
                return "legal/ninjacam_terms_of_service_fr.txt";
            case "hi":
                return "legal/ninjacam_terms_of_service_hi.txt";
            case "ja":
                return "legal/ninjacam_terms_of_service_ja.txt";
            case "ko":
                return "legal/ninjacam_terms_of_service_ko.txt";
            case "pt":
                return "legal/ninjacam_terms_of_service_pt.txt";
            case "ru":
                return "legal/ninjacam_terms_of_service_ru.txt";
            case "th":
                return "legal/ninjacam_terms_of_service_th.txt";
            case "vi":
                return "legal/ninjacam_terms_of_service_vi.txt";
            case "en":
            default:
                return "legal/ninjacam_terms_of_service_en.txt";
        }
    }
}
