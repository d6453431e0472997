/*
 * Exposes a feedback configuration, which may be null.
 */
package com.welrolix.nanoengine.model.configuration

interface FeedbackConfigurationProvider {
    val feedbackConfig: FeedbackFtr?
}
