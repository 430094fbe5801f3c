/*
 * Builds the app's styled views and drawables from one palette of ARGB constants. Typefaces are
 * loaded once from the changa.ttf asset and cached as a regular, medium and extra triple that font
 * picks from by weight; text and button both use it. sunset and neon add glow shadows and call
 * glowRoom to pad the view so the glow isn't clipped, and dp converts every size from
 * density-independent pixels.
 */
package app.fendavel.tv

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Shared visual style: the Changa variable font from assets/changa.ttf at weights 400, 650 and 800,
 * a pink→orange sunset gradient for headlines, subtitles with a soft neon glow, and gradient pill buttons.
 */
object Look {
    const val BG = -0xF0F4E9                 // #0F0B17 deep night
    const val BG_GLOW = -0xC5EDCA            // #3A1236 warm-glow bottom (sunset)
    const val PINK = -0xA55B                 // #FF5AA5
    const val ORANGE = -0x65B6               // #FF9A4A
    const val NEON = -0xC10F28               // #3EF0D8
    const val TEXT = -0x0E1408               // #F1EBF8
    const val PANEL = -0xDFE7D5              // #20182B
    const val MUTED = -0x5E6C4B              // #A193B5
    const val WARN = -0x4CA4                 // #FFB35C amber

    /**
     * Filled by the first font call; every later call reuses these three instances whatever
     * context it is given.
     */
    private var fonts: Triple<Typeface, Typeface, Typeface>? = null
    /** Real Changa variable instances via fontVariationSettings (≥ O), best-effort fallback before. */
    fun font(c: Context, weight: Int): Typeface {
        val (reg, med, ext) = fonts ?: Triple(load(c, 400), load(c, 650), load(c, 800)).also { fonts = it }
        // Weights snap to the three loaded instances: 800 and above gives extra, 600 to 799 gives
        // medium (so 700 gets the 650 face), and anything lower gives regular.
        return when {
            weight >= 800 -> ext
            weight >= 600 -> med
            else -> reg
        }
    }

    private fun load(c: Context, weight: Int): Typeface = try {
        // From API 26 the variable font's wght axis is set directly; earlier versions load the
        // single default instance and fake heavier weights with synthetic bold, and a failed asset
        // load falls back to the platform default or default bold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Typeface.Builder(c.assets, "changa.ttf").setFontVariationSettings("'wght' $weight").build()
        else {
            val t = Typeface.createFromAsset(c.assets, "changa.ttf")
            if (weight >= 600) Typeface.create(t, Typeface.BOLD) else t
        }
    } catch (_: RuntimeException) {
        if (weight >= 600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /** Full-screen dark canvas with a subtle warm glow near the bottom (the "sunset air"). */
    fun background(): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(BG, BG, 0xFF1C1030.toInt(), BG_GLOW),
    )

    /**
     * Size is given in sp, so the text follows the user's font scale setting.
     */
    fun text(c: Context, s: CharSequence, sp: Float, weight: Int, color: Int): TextView =
        TextView(c).apply {
            text = s; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            typeface = font(c, weight); setTextColor(color)
            gravity = Gravity.CENTER
        }

    /** Paints a headline with the pink→orange sunset gradient and a pink glow. */
    fun sunset(t: TextView) {
        // Padding is added first so paddingLeft already includes the glow room; the gradient then
        // runs from paddingLeft to paddingLeft plus the measured text width, and max(1f, …) keeps
        // the two end points apart for empty text. Each call adds another 18dp.
        glowRoom(t)
        t.measure(0, 0)
        val w = max(1f, t.paint.measureText(t.text.toString()))
        t.paint.shader = LinearGradient(
            t.paddingLeft.toFloat(), 0f, t.paddingLeft + w, 0f, PINK, ORANGE, Shader.TileMode.CLAMP,
        )
        t.setShadowLayer(dp(t.context, 14f).toFloat(), 0f, 0f, 0x88FF5AA5.toInt())
    }

    /** Sets the text colour and a soft glow of the same hue. */
    fun neon(t: TextView, color: Int) {
        t.setTextColor(color)
        // The glow keeps the colour's RGB and swaps its alpha for 0xAA, so 0xFF3EF0D8 becomes
        // 0xAA3EF0D8.
        t.setShadowLayer(dp(t.context, 18f).toFloat(), 0f, 0f, (color and 0x00FFFFFF) or 0xAA000000.toInt())
        glowRoom(t)
    }

    /** A thin pink→orange rule that fades out at both ends. */
    fun line(c: Context): View = View(c).apply {
        // The outer stops are PINK and ORANGE with alpha cleared, so the rule fades to transparent
        // at both edges.
        background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(PINK and 0x00FFFFFF, PINK, ORANGE, ORANGE and 0x00FFFFFF),
        )
    }

    /**
     * A pill button in the app's visual language: a pink→orange sunset capsule when focused or pressed,
     * a dark panel with a faint pink edge at rest.
     * Weight 650; scales up gently on focus for a TV-style response.
     */
    fun button(c: Context, label: CharSequence): Button {
        val btn = Button(c).apply {
            text = label; isAllCaps = false
            typeface = font(c, 650)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            // A state list takes the first entry whose states all match; the empty set matches
            // everything and must stay last, which gives white text only while focused.
            setTextColor(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                intArrayOf(Color.WHITE, TEXT),
            ))
            val hPad = dp(c, 32f)
            setPadding(hPad, 0, hPad, 0)
            minHeight = dp(c, 60f); minimumHeight = dp(c, 60f)
            // Clearing the state list animator drops any default press animation, so only the
            // focus scale below changes the button's size.
            stateListAnimator = null
            val gradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(PINK, ORANGE)).apply {
                // A 500dp radius exceeds half of any button height up to 1000dp, so the capsule
                // ends are fully round.
                cornerRadius = dp(c, 500f).toFloat()
            }
            val idle = GradientDrawable().apply {
                setColor(PANEL); cornerRadius = dp(c, 500f).toFloat()
                setStroke(dp(c, 2f), 0x66FF5AA5)
            }
            // Focused and pressed share the gradient; as with the text colours, the empty
            // catch-all entry must stay last or it would hide them.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), gradient)
                addState(intArrayOf(android.R.attr.state_pressed), gradient)
                addState(intArrayOf(), idle)
            }
            includeFontPadding = false
        }
        // Scales to 1.06 on gaining focus and back to 1 on losing it over 120ms; setting another
        // focus listener on this button later would replace this effect.
        btn.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).setDuration(120).start()
        }
        return btn
    }

    /** Translucent rounded panel card. */
    fun card(c: Context): Drawable = GradientDrawable().apply {
        // The 0xCC alpha makes the fill partly transparent, so whatever lies behind the card shows
        // through it.
        setColor(0xCC17111F.toInt()); cornerRadius = dp(c, 18f).toFloat(); setStroke(dp(c, 1f), 0xFF2F2440.toInt())
    }

    /** A small status dot (filled circle). */
    fun dot(c: Context, color: Int): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(color); setSize(dp(c, 12f), dp(c, 12f))
    }

    /**
     * Rounds to whole pixels: at density 2.0, 18f gives 36, and at 1.5, 14f gives 21.
     */
    fun dp(c: Context, v: Float) = (v * c.resources.displayMetrics.density).roundToInt()

    /** Pad the view by 18dp on every side so its glow isn't clipped. */
    private fun glowRoom(t: TextView) {
        val p = dp(t.context, 18f)
        // Padding is added to the current values rather than replacing them, so earlier padding is
        // kept and repeated calls accumulate.
        t.setPadding(t.paddingLeft + p, t.paddingTop + p, t.paddingRight + p, t.paddingBottom + p)
    }
}
