/*
 * Shows the list of spaces in the drawer, with the selected space's name and image in the header.
 * setSpaces loads the adapter with the spaces, the stored notification filter and the quiet-hours
 * state, then binds the header to the space whose key matches. A tapped row goes through
 * spaceClickListener to selectSpace, which also stores the key, reports the space to analytics and
 * makes the main activity close the drawer and reload topics. The lateinit views, adapter,
 * listener and glideRequests must be assigned before either entry point runs, because both read
 * them.
 */
package velvitor.android.main

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import app.api.AppRequestManager
import app.api.VelvitorApi
import app.chat.model.MySpace
import app.chat.model.Space
import app.db.CurrentSpace
import app.db.MyPlanDao
import app.main.AppUtils
import app.mention.NotificationSettings
import app.model.NotificationSettings as GlobalNotificationSettings
import app.space.list.SpaceListAdapter
import app.space.list.SpaceSelectionListener

import callback.ResultCallback

import main.actions.MainActivityListener

import org.json.JSONObject

import velvitor.android.R
import velvitor.android.VelvitorApp

internal class DrawerContentLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    lateinit var spacesAdapter: SpaceListAdapter
    lateinit var spaceList: RecyclerView
    private lateinit var emptyView: View

    lateinit var spaceImage: ImageView
    lateinit var spaceNameText: TextView
    lateinit var spaceLine: View
    lateinit var accountImage: ImageView
    lateinit var notificationStatusImage: ImageView

    /**
     * Becomes true on the first header bind, and the code here never sets it back to false.
     */
    var hasSelectedSpace: Boolean = false

    lateinit var listener: SpaceSelectionListener

    private lateinit var expandIcon: ImageView
    private lateinit var dropdownArrow: ImageView
    lateinit var glideRequests: AppRequestManager

    /**
     * Passed to the spaces adapter: a tapped space row becomes the selected space.
     */
    @JvmField val spaceClickListener = ResultCallback<Space> { selectSpace(it) }

    private val outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val inset = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            outline.setRoundRect(inset, inset, view.width - inset, view.height - inset, 0f)
        }
    }

    fun selectSpace(space: Space) {
        bindSelectedSpace(space)
        AppUtils.putString("current_space_key", space.key)

        VelvitorApp.instance.analytics.setCurrentSpace(MySpace().apply {
            key = space.key
            name = space.name
            planKey = space.planKey
            imageUrl = space.imageUrl
        })

        // The listener must also implement MainActivityListener, or this cast throws
        // ClassCastException.
        with((listener as MainActivityListener).activity) {
            val spaceKey = space.key
            val spaces = spacesAdapter.spaces
            closeDrawer()
            updateDrawerDot(spaceKey, spaces)
            mainMenu.setExpanded(false)
            setMainMenuVisible(true)

            // Spinner index 0 is for the "all" space and index 1 is for any single space.
            modeSpinner.setSelection(if (space.isAll.not()) 1 else 0)
            // The lists are cleared only when reloadTopics reports that a reload happened.
            if (reloadTopics(true, true)) {
                clearLists()
            }
            refreshSpaceHeader()
            // The suspension check is skipped when no plan is stored for this space. The role is
            // read from the space just stored as current.
            MyPlanDao.findPlan(spaceKey)?.let { plan ->
                checkSuspension(spaceKey, CurrentSpace.getCurrentSpace()?.myRole, plan)
            }
        }
    }

    /**
     * Shows the loaded spaces with their unread dots, filtered by the stored notification type
     * and quiet hours, and binds the current space to the header.
     */
    fun setSpaces(spaces: List<Space>, spaceKey: String?) {
        spacesAdapter.spaces = spaces
        // If no message type is stored for "MY_TOPICS", the filter falls back to "MY_TOPICS"
        // itself.
        spacesAdapter.filterMode = NotificationSettings.getNotificationMessageType(context, "MY_TOPICS") ?: "MY_TOPICS"
        // Left null when the preference is absent; a stored value that is not valid JSON makes
        // JSONObject throw.
        spacesAdapter.scheduleState = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("global_notification_settings", null)?.let { GlobalNotificationSettings(JSONObject(it)) }
        spacesAdapter.notifyDataSetChanged()
        // When spaceKey is null or matches no space, the header keeps its earlier binding.
        spaces.firstOrNull { it.key == spaceKey }?.let { bindSelectedSpace(it) }
    }

    /**
     * Header binding shared by both entry points; the image request completes asynchronously into
     * spaceImage.
     */
    internal fun bindSelectedSpace(space: Space) {
        spaceNameText.text = space.name
        glideRequests.loadDrawable(space.imageUrl)
                .listener(VelvitorApi.imageListener)
                .into(spaceImage)
        hasSelectedSpace = true
    }

    companion object {
        private val initialVisibility = View.VISIBLE
    }
}
