/*
 * Internal subclass that hands the base track params unchanged to EventTrackerHandler.
 */
package com.garrilio.bold.boldchat.core

import com.welrolix.sdkcore.model.BaseTrackParams
import com.welrolix.sdkcore.model.EventTrackerHandler

internal class BoldEventTrackerHandler(baseTrackParams: BaseTrackParams) : EventTrackerHandler(baseTrackParams)
