/*
 * Maps the app's current locale to a language code from 0 to 9, a region code from 0 to 4, a
 * mainland flag and a short tag. Each value is computed once through lazy on first access and then
 * cached, so a locale change after that first read is not picked up. On API 24 and above, locale
 * reads use the first entry of the configuration's locale list and otherwise the older single
 * locale.
 */
package com.misavan.own.box

import android.os.Build
import com.misavan.own.app.App
import java.util.Locale

object LocaleUtil {
    private val chineseLazy = lazy { isChineseCode() }
    private val regionCodeLazy = lazy { readRegionCode() }
    private val traditionalLazy = lazy { isTraditionalCode() }
    private val macauLazy = lazy { isMacauCode() }
    private val mainlandLazy = lazy { isMainlandCode() }
    private val languageCodeLazy = lazy { readLanguageCode() }
        /*
    English = 2,
    Chinese = 0,
    Traditional_Chinese = 1,
    Portuguese = 7,
    Turkish = 5,
    Spanish = 6,
    Russian = 3,
    Vietnamese = 8,
    German = 4,
    Indonesian = 9
    */
        private fun readLanguageCode(): Int {
            var language = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                App.now().resources.configuration.locales[0].language
            } else {
                App.now().resources.configuration.locale.language
            }
            when {
                // Chinese with region HK, MO or TW (region codes 1 to 3) gives traditional 1; any
                // other zh, including CN or an empty country, falls to the next case and gives 0.
                language == Locale("zh").language && readRegionCode() in 1..3 -> return 1
                language == Locale("zh").language -> return 0
                // Locale lowercases its language argument, so the upper and lower case spellings
                // here produce the same string.
                language == Locale("zh-rTW").language || language == Locale("zh-rHK").language || language == Locale("zh-rMO").language || language == Locale(
                    "TW"
                ).language || language == Locale("tw").language || language == Locale("HK").language || language == Locale(
                    "hk"
                ).language || language == Locale("MO").language || language == Locale(
                    "mo"
                ).language -> return 1
                // English and every unmatched language both give 2.
                language == Locale("en").language -> return 2
                language == Locale("ru").language -> return 3
                language == Locale("de").language -> return 4
                language == Locale("tr").language -> return 5
                language == Locale("es").language -> return 6
                language == Locale("pt").language -> return 7
                language == Locale("vi").language -> return 8
                language == Locale("in").language -> return 9
                else -> return 2
            }
        }

        private fun readRegionCode(): Int {
            var country = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                App.now().resources.configuration.locales[0].country
            } else {
                App.now().resources.configuration.locale.country
            }
            // Matches each case spelling of the country; ZH counts as mainland like CN, and an
            // empty or unknown country gives 4.
            return when (country) {
                "CN", "Cn", "cN", "cn", "ZH", "Zh", "zH", "zh" -> 0
                "HK", "Hk", "hK", "hk" -> 1
                "MO", "Mo", "mO", "mo" -> 2
                "TW", "Tw", "tW", "tw" -> 3
                else -> 4
            }
        }


        @JvmStatic
        fun isChineseLocale(): Boolean {
            return chineseLazy.value
        }

        private fun isChineseCode(): Boolean {
            // True for both simplified (0) and traditional (1) codes.
            return (getLanguageCode() == 0 || getLanguageCode() == 1)
        }

        @JvmStatic
        fun getRegionCode(): Int {
            // Cached separately from readLanguageCode, which reads the region again itself.
            return regionCodeLazy.value
        }

        private fun isTraditionalCode(): Boolean {
            return getLanguageCode() == 1
        }
        private fun isMacauCode(): Boolean {
            return getLanguageCode() == 2
        }

        @JvmStatic
        fun isMainlandChina(): Boolean {
            return mainlandLazy.value
        }

        /**
         * Reads the country itself rather than using the region code, but accepts the same
         * spellings as region 0.
         */
        private fun isMainlandCode(): Boolean {
            return when (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                App.now().resources.configuration.locales[0].country
            } else {
                App.now().resources.configuration.locale.country
            }) {
                "CN","Cn","cN","cn","ZH","Zh","zH","zh" -> true
                else -> false
            }
        }

        fun getLanguageCode(): Int {
            return languageCodeLazy.value
        }
        @JvmStatic
        fun getLanguageTag(): String {
            // Both Chinese codes map to the same tag, and 2 or any unknown code maps to en.
            return when (getLanguageCode()) {
                0 -> "ch"
                1 -> "ch"
                3 -> "ru"
                4 -> "de"
                5 -> "tr"
                6 -> "es"
                7 -> "pt"
                8 -> "vi"
                9 -> "in"
                else -> "en"
            }
        }
    /**
     * True for Russian 3, Indonesian 9, Spanish 6 and Portuguese 7.
     */
    @JvmStatic
        fun isSpecialLanguage() = getLanguageCode() == 3 || getLanguageCode() == 9 || getLanguageCode() == 6 || getLanguageCode() == 7
}
