/*
 * Groups tracking string constants under two runtime-retained annotation classes. One holds event
 * key names, and the other holds query parameter values for form actions, query sources and
 * channels. The constants live in the annotations' companion objects, so callers reference them as
 * qualified names, and the outer class only serves as a namespace.
 */
package com.welrolix.sdkcore.model

class TrackParamsConstants {

    /**
     * RUNTIME retention keeps the annotation visible to reflection while the app runs.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class TrackKeys {
        companion object {

            const val FIRST_QUERY_BOLD: String = "KEY - First Message to Agent Sent"
            const val FIRST_QUERY_BOT: String = "KEY - First Query to Bot Sent"
            const val BOT_QUERY: String = "MESSAGE - Bot Query"
            const val PRECHAT_PRESENTED: String = "LIVECHAT - Pre-Chat Presented"
            const val PRECHAT_SUBMITTED: String = "LIVECHAT - Pre-Chat Submitted"
            const val IN_QUEUE: String = "LIVECHAT - In Queue"
            const val POSTCHAT_SUBMITTED: String = "LIVECHAT - Post-Chat Submitted"
            const val POSTCHAT_PRESENTED: String = "LIVECHAT - Post-Chat Presented"
            const val AGENT_ACCEPTED: String = "LIVECHAT - Agent Accepted"
            const val CHANNELED = "KEY - Channeled"
            const val UNAVAILABLE: String = "LIVECHAT - Unavailable"
        }
    }

    @Retention(AnnotationRetention.RUNTIME)
    annotation class TrackQueryParameters  {
        companion object {

            const val FormPresentedAction: String = "Presented"
            const val FormSubmittedAction: String = "Submitted"

            const val TrackTicketChannel: String = "Ticket"
            const val TrackFaq: String = "faq"
            const val TrackQuickOption: String = "quickOption"
            const val TrackTypedMessage: String = "typed message"
            const val TrackPhoneChannel: String = "Phone"
            const val TrackLiveChannel: String = "LiveAgent"
        }
    }

}
