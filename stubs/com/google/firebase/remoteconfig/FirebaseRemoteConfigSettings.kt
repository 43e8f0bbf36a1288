// Stand-in for Firebase Remote Config's settings. FirebaseRemoteConfig here fetches on every call,
// as the minimum fetch interval of 0 that the app sets asks, so no setting is kept.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        /**
         * This stub ignores the interval, unlike Firebase, which stores it to throttle fetches.
         */
        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder = this

        fun build() = FirebaseRemoteConfigSettings()
    }
}
