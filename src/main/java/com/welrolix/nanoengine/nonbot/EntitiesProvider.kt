/*
 * Declares a provider that returns entities from string lists asynchronously and also answers
 * personal-info requests through a callback.
 */
package com.welrolix.nanoengine.nonbot

import com.welrolix.nanoengine.Entity
import com.welrolix.nanoengine.PersonalInfoRequest
import com.welrolix.sdkcore.utils.AsyncDataProvider

interface EntitiesProvider : AsyncDataProvider<ArrayList<String>, ArrayList<Entity>> {

    fun provide(params: PersonalInfoRequest, responseData: PersonalInfoRequest.Callback)
}
