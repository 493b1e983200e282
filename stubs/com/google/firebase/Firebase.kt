// Stand-in for Firebase's `com.google.firebase.Firebase` entry object (firebase-common), the receiver of the
// Kotlin extensions `Firebase.analytics` / `Firebase.crashlytics`. The real SDK is not used here.
package com.google.firebase

object Firebase
