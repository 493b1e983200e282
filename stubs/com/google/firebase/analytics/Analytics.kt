// Stand-in for the Kotlin extension of Firebase Analytics (`com.google.firebase.analytics.analytics`).
// It answers the instance the app created with FirebaseAnalytics.getInstance(context).
package com.google.firebase.analytics

import com.google.firebase.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.defaultInstance()
