package ai.talriren.antiscam

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app in its host here, Robolectric, and prints the text that its screen shows. Not a test. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        fun show(v: View) {
            if (v is TextView) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
        show(Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView)
    }
}
