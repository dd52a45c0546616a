@file:JvmName("MessagingKt")

package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

/** Stand-in for firebase-messaging-ktx's accessor. */
val Firebase.messaging: FirebaseMessaging
    get() = FirebaseMessaging.getInstance()
