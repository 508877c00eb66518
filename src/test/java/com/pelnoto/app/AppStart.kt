package com.pelnoto.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start where Robolectric is the Android host: opens the activity that the manifest
 * names for the launcher, as Android's launcher does, and prints what the screen shows.
 * Run by the README's start command: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    companion object {
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.packageName)
            val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
            intent.setClassName(info.packageName, info.name)
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup().get()
        }

        fun show(activity: Activity) {
            println("== ${activity.javaClass.simpleName}")
            show(activity.window.decorView)
        }

        private fun show(view: View) {
            if (!view.isShown) return
            if (view is ViewGroup) return (0 until view.childCount).forEach { show(view.getChildAt(it)) }
            val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
            val text = (view as? TextView)?.let { "\"${it.text}\"" + if (it.hint != null) " (${it.hint})" else "" }
            println("${view.javaClass.simpleName} $name ${text.orEmpty()}")
        }
    }

    @Test
    fun start() = show(launch())
}
