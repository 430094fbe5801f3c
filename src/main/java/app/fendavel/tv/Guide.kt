/*
 * Builds the plain-text help page for the TV screen from a fixed list of titled sections, then
 * appends a changelog. text is the only entry point. It turns each section into a "■"-headed block
 * of lines, adds a changelog heading that shows the caller's version when one is given, and ends
 * with whatever Changes.text() returns. Nothing is stored between calls, so the result depends
 * only on version and Changes.
 */
package app.fendavel.tv

/**
 * Persian setup guide shown on the TV, followed by the changelog.
 */
object Guide {

    /**
     * Ordered pairs of section title and its lines, shown in list order. A line whose first
     * character is a Persian digit from ۱ to ۹ is displayed as written. Every other line gets a
     * bullet.
     */
    private val parts = listOf(
        "این برنامه چه می‌کند؟" to listOf(
            "زیرنویس فارسی GTA VI را روی تصویر بازی در همین تلویزیون نشان می‌دهد، همان جایی که زیرنویس انگلیسی بازی است.",
            "ترجمه را برنامهٔ گیمفا روی گوشی یا تبلت (یا کامپیوتر) می‌سازد و برای تلویزیون می‌فرستد. تلویزیون فقط نشان می‌دهد.",
            "PS5 باید مستقیم به یکی از ورودی‌های HDMI همین تلویزیون وصل باشد.",
        ),
        "وصل کردن (یک بار)" to listOf(
            "تلویزیون و گوشی هر دو به یک مودم وصل باشند.",
            "در گوشی: «زیرنویس» › «نمایش روی» › «اتصال یک تلویزیون». این تلویزیون را انتخاب کنید و کد ۶ رقمی همین صفحه را بزنید.",
            "کد را در خود تلویزیون نمی‌زنید؛ جای کد در برنامهٔ گوشی (یا گیمفا ویندوز، «نمایش روی» › «تلویزیون») است.",
            "وقتی وصل شد، این صفحه «متصل به …» و نام گوشی را نشان می‌دهد.",
            "اگر تلویزیون برای نمایش روی بازی اجازه خواست: ساده‌ترین راه «بازی داخل برنامه» است (هیچ تنظیمی نمی‌خواهد). یا «اجازه دادن» را بزنید.",
            "اگر تلویزیون صفحهٔ این اجازه را نداشت، «اجازه دادن» قدم‌به‌قدم می‌گوید چه کنید: یک بار «USB debugging» را در «Developer options» روشن کنید، دوباره «اجازه دادن» را بزنید و روی پیام «Allow USB debugging?» «OK» را بزنید. بعدش می‌توانید آن را خاموش کنید.",
        ),
        "بازی با زیرنویس فارسی" to listOf(
            "۱) در گوشی «شروع ترجمه» را بزنید (PS5 روشن، بازی باز، زیرنویس و Speaker Names بازی روشن).",
            "۲) با کنترل تلویزیون دکمهٔ ورودی (Input) را بزنید و ورودی HDMI که PS5 به آن وصل است را انتخاب کنید (مثلاً «PlayStation 5 – HDMI 3»). لازم نیست این برنامه را ببندید؛ پشت صحنه می‌ماند.",
            "۳) وقتی شخصیت‌ها حرف می‌زنند، زیرنویس فارسی روی تصویر بازی می‌آید.",
            "اندازهٔ تصویر تلویزیون (Picture › Screen یا Wide mode) را روی Auto یا Just scan بگذارید تا زیرنویس سر جایش بیاید.",
        ),
        "اگر کار نکرد" to listOf(
            "گوشی خطا داد (مثلاً «خطا در اتصال به PS5»): مشکل بین گوشی و PS5 است، نه تلویزیون. در گوشی زیر پیام خطا «راهنمای رفع خطا» را بزنید.",
            "گوشی وصل است ولی زیرنویس روی تلویزیون نمی‌آید: در این صفحه ببینید «متصل به …» نوشته شده باشد؛ اگر نه، دوباره از گوشی وصل کنید.",
            "اگر باز درست نشد: در گوشی «منو» › «درباره» › «پیام به پشتیبانی» بنویسید چه شد.",
        ),
        "به‌روزرسانی" to listOf(
            "برنامه هر ۱۲ ساعت نسخهٔ تازه را بررسی می‌کند و خودش خبر می‌دهد.",
        ),
    )

    /** `version` is shown in the changelog header when it is not empty. */
    fun text(version: String): String {
        // A blank line separates the sections. For example, "۲) ..." stays unchanged, while a line
        // starting with a letter becomes "• " followed by that line.
        val body = parts.joinToString("\n\n") { (head, lines) ->
            "■ $head\n" + lines.joinToString("\n") { line ->
                // Numbered steps keep their own prefix; the rest get a bullet.
                if (line.first() in "۱۲۳۴۵۶۷۸۹") line else "• $line"
            }
        }
        // An empty version gives the bare heading. A value such as 2.0 gives the same heading with
        // the version appended in parentheses.
        val header = if (version.isEmpty()) "■ تغییرات نسخه‌ها"
                     else "■ تغییرات نسخه‌ها (نسخهٔ شما: $version)"
        // Two blank lines, instead of the one used between guide sections, set the changelog apart
        // from the guide.
        return body + "\n\n\n" + header + "\n\n" + Changes.text()
    }
}
