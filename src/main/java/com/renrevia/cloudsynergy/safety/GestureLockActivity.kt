/*
 * A full-screen gesture lock. When the library is empty, the first gesture drawn becomes the
 * stored lock and turns the user's gesture flag on. After that, a gesture must match the stored
 * one to close the screen, and Back only sends the app to the background.
 */
package com.renrevia.cloudsynergy.safety

import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GestureLibrary
import android.gesture.GestureOverlayView
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.userInfo
import kotlinx.android.synthetic.main.activity_gesture_lock.gestures
import java.io.File

//手势锁：没有手势时画的手势即成为密码，否则画对才能解锁
class GestureLockActivity : AppCompatActivity(), GestureOverlayView.OnGesturePerformedListener {
    private lateinit var library: GestureLibrary

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gesture_lock)
        // There is one gesture file per database, and so one per user, kept in the app's files
        // directory.
        library = GestureLibraries.fromFile(File(filesDir, "gesture_" + dataBase.databaseName))
        library.load()
        gestures.addOnGesturePerformedListener(this)
    }

    override fun onGesturePerformed(overlay: GestureOverlayView, gesture: Gesture) {
        if (library.gestureEntries.isEmpty()) {
            library.addGesture("lock", gesture)
            library.save()
            // Writes 0, the value that marks the gesture lock as on, to both the database and
            // userInfo so the two agree.
            dataBase.setData("update user_info set gesture=0 where user_id=?", userInfo["user_id"])
            userInfo["gesture"] = 0
            finish()
        } else if (library.recognize(gesture).any { it.score > 5.0 }) {
            finish()
        } else {
            Toast.makeText(this, "手势密码错误", Toast.LENGTH_SHORT).show()
        }
    }

    //返回键不能绕过手势锁，只把应用退到后台
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
