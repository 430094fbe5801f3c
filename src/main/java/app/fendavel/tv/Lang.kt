/*
 * Holds the fixed list of UI language choices and the context wrapper applied at attach time.
 * chosenName maps the tag stored by Prefs back to its autonym through ALL. wrap sets the process
 * default locale and returns a configuration context whose locale and layout direction are both
 * Farsi.
 */
package app.fendavel.tv

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * UI language choices and the locale wrapper for the app's contexts.
 */
object Lang {

    /** A selectable UI language: its BCP-47 [tag] and its own name (autonym). */
    data class Choice(val tag: String, val name: String)

    /**
     * chosenName matches tags by exact string equality, so a stored "zh-Hans-CN" finds its entry
     * but "zh" or a differently cased tag does not; the list keeps the order written here.
     */
    val ALL = listOf(
        Choice("en", "English"),
        Choice("ar", "العربية"),
        Choice("hi", "हिन्दी"),
        Choice("bn", "বাংলা"),
        Choice("ur", "اردو"),
        Choice("id", "Bahasa Indonesia"),
        Choice("tr", "Türkçe"),
        Choice("vi", "Tiếng Việt"),
        Choice("fa", "فارسی"),
        Choice("th", "ไทย"),
        Choice("ta", "தமிழ்"),
        Choice("te", "తెలుగు"),
        Choice("mr", "मराठी"),
        Choice("uk", "Українська"),
        Choice("nl", "Nederlands"),
        Choice("fil", "Filipino"),
        Choice("ms", "Bahasa Melayu"),
        Choice("sw", "Kiswahili"),
        Choice("ro", "Română"),
        Choice("el", "Ελληνικά"),
        Choice("cs", "Čeština"),
        Choice("fr", "Français"),
        Choice("it", "Italiano"),
        Choice("de", "Deutsch"),
        Choice("ru", "Русский"),
        Choice("ja", "日本語"),
        Choice("pl", "Polski"),
        Choice("ko", "한국어"),
        Choice("zh-Hans-CN", "简体中文"),
        Choice("zh-Hant-TW", "繁體中文"),
        Choice("es-MX", "Español (México)"),
        Choice("es-ES", "Español (España)"),
        Choice("pt-BR", "Português (Brasil)"),
    )

    /**
     * Wrap a base (attach) context so the UI renders in Farsi: sets the default locale and the
     * configuration's locale and layout direction to "fa".
     */
    fun wrap(base: Context): Context {
        val fa = Locale.forLanguageTag("fa")
        /**
         * Locale.setDefault changes the default for the whole process, not just the returned
         * context, so formatting done elsewhere also uses Farsi.
         */
        Locale.setDefault(fa)
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(fa)
        cfg.setLayoutDirection(fa) // Farsi is RTL
        /**
         * createConfigurationContext returns a new context and leaves base unchanged, so only the
         * returned value carries the Farsi configuration.
         */
        return base.createConfigurationContext(cfg)
    }

    /** The autonym for the chosen tag, or null when none is chosen or the tag isn't listed. */
    fun chosenName(c: Context): String? {
        // No stored language is an empty tag, which no entry has, so it gives null, as does a
        // stored tag that isn't in ALL.
        val tag = Prefs(c).language
        return ALL.firstOrNull { it.tag == tag }?.name
    }
}
