package com.welrolix.nanoengine

/**
 * Describes what a feedback configuration text is used for; read by logFeedbackConfigurations.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FeedbackUse(val description: String)
