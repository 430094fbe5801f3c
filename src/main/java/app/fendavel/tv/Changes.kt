/*
 * The changelog that Guide shows under its heading: a version line, then its "• " lines, newest
 * first.
 */
package app.fendavel.tv

/** Persian changelog, newest version first. */
object Changes {

    private val versions = listOf(
        "1.0.11" to listOf(
            "وصل شدن به کامپیوتر با کد ۶ رقمی که روی همین صفحه است.",
            "نمایش صفحهٔ کامپیوتر روی تصویر ورودی HDMI.",
            "«بازی داخل برنامه»: ورودی HDMI را در خود برنامه نشان می‌دهد، بی هیچ اجازه‌ای.",
            "برنامه خودش نسخهٔ تازه را پیدا، دریافت و نصب می‌کند.",
        ),
    )

    fun text(): String = versions.joinToString("\n\n") { (version, lines) ->
        "نسخهٔ $version\n" + lines.joinToString("\n") { "• $it" }
    }
}
