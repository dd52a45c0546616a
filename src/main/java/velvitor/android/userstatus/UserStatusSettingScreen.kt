/*
 * Opens the screen for setting the user's status: it builds the view, ties a presenter to it, and
 * fills it from the stored current status. The presenter has its view before the screen shows. It
 * gets the view's events only between onStart and onStop, while it is registered as the listener.
 */
package velvitor.android.userstatus

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import model.UserStatus
import app.userstatus.ClearTime
import app.userstatus.UserStatusPresenter
import app.userstatus.UserStatusSettingView

class UserStatusSettingScreen : AppCompatActivity() {

    private lateinit var viewMvx: UserStatusSettingView
    private lateinit var controller: UserStatusPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layoutInflater = LayoutInflater.from(this)
        viewMvx = UserStatusSettingView(layoutInflater)

        // This local shadows the field; it is copied into the field so that onStart can register
        // the same presenter.
        val controller = UserStatusPresenter(this)
        controller.view = viewMvx
        this.controller = controller

        setContentView(viewMvx.rootView)

        // A stored status without clearAt becomes ClearTime.Never, and any other value becomes
        // Custom; with no stored status, setStatus gets null.
        val status = controller.userStatusStore.current()?.let { s ->
            val clearTime = when (s.clearAt) {
                null -> ClearTime.Never
                else -> ClearTime.Custom(s.clearAt)
            }
            UserStatus(s.emoji, s.message, clearTime, s.notificationDisabled)
        }
        viewMvx.setStatus(status)
    }

    override fun onStart() {
        super.onStart()
        viewMvx.registerListener(controller)
    }

    override fun onStop() {
        super.onStop()
        viewMvx.unregisterListener()
    }
}
