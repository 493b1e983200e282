// Stand-in for the Kotlin extension of Firebase Crashlytics (`com.google.firebase.crashlytics.crashlytics`).
@file:JvmName("FirebaseCrashlyticsKt")

package com.google.firebase.crashlytics

import com.google.firebase.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
