/*
 * Opens the guide from the home screen and checks its text: it begins with the first section's
 * heading and holds the changelog's heading, then a blank line, then Changes.text's first version
 * line followed by a bullet.
 */
package app.fendavel.tv

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GuideTest {

    @Test
    fun guideButtonShowsTheSectionsAndTheChangelog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The guide button is kept in the field named for the language picker it replaced.
        ReflectionHelpers.getField<TextView>(activity, "language").performClick()
        ShadowLooper.idleMainLooper()

        val text = shown<TextView>(ShadowDialog.getLatestDialog().window!!.decorView) { it.text.startsWith("■") }.text.toString()
        assertTrue(text.startsWith("■ این برنامه چه می‌کند؟"))
        // The version in the heading and in the first changelog line are both 1.0.11, the only
        // entry Changes lists.
        assertTrue(text.contains("■ تغییرات نسخه‌ها (نسخهٔ شما: 1.0.11)\n\nنسخهٔ 1.0.11\n• "))
    }
}
