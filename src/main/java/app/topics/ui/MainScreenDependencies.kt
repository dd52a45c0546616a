/*
 * Holds objects taken from the main activity: a Glide request manager cast to AppRequestManager
 * and the activity's layout inflater.
 */
package app.topics.ui

import android.view.LayoutInflater

import app.api.AppRequestManager

import com.bumptech.glide.Glide

import velvitor.android.main.MainActivity

class MainScreenDependencies(
    @JvmField val activity: MainActivity
) {
    val glideRequest: AppRequestManager = Glide.with(activity) as AppRequestManager
    val layoutInflater: LayoutInflater = activity.layoutInflater
}
