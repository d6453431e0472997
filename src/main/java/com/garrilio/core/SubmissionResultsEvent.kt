/*
 * Names the submission kinds for SubmissionResultsEvent, which sends form submission data as a
 * "data" event. Form type names map to these submission type strings.
 */
package com.garrilio.core

import com.welrolix.sdkcore.utils.Event

class SubmissionResultsEvent(val submissionType:String, submissionData:Any?) : Event("data",submissionData) {

    object SubmissionType {
        const val PostChatFormSubmission = "postchatSubmission"
        const val UnavailabilityFormSubmission = "unavailabilitySubmission"

        /**
         * Any form type it does not recognize maps to an empty string.
         */
        fun fromFormType(formType:String):String{
            return when(formType){
                "PostChatForm" ->  PostChatFormSubmission
                "UnavailabilityForm" -> UnavailabilityFormSubmission
                else -> ""
            }
        }
    }
}
