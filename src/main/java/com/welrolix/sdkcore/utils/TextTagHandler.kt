package com.welrolix.sdkcore.utils

/**
 * Intent action name that senders and receivers must share exactly.
 */
const val ImageLoadedAction = "welrolix.action.ImageLoaded"
