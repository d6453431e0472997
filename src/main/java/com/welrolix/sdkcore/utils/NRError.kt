/*
 * Models an SDK error as four mutable fields (code, reason, description and data payload) and
 * defines string constants for the codes and reasons. The factories, the secondary constructors
 * and the data() setter all fill the same four fields. The predicate methods read those fields
 * back to classify an error, and they check several fields because one constant can appear as a
 * code, a reason or a description. Instances are also filled from JSON, where the "error" key maps
 * to description.
 */
package com.welrolix.sdkcore.utils

import androidx.annotation.StringDef
import com.google.gson.annotations.SerializedName
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Every parameter has a default, so JvmOverloads gives Java callers overloads down to a
 * no-argument one. Reason falls back to Unknown here, whereas the secondary constructors pass
 * null.
 */
open class NRError @JvmOverloads constructor(var errorCode: String = GeneralError,
              var reason: String? = Unknown,
              @SerializedName("error") var description: String? = null,
              var data: Any? = null) {

    /**
     * Source-only marker that limits a string to the listed code constants for lint checks; it has
     * no effect at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(
            GeneralError,
            ServerError,
            ClientError,
            TimeOutError,
            FormLoadError,
            FormSubmissionError,
            StatementError,
            EmptyError,
            ArticleError,
            MissingRequestParamsError,
            ConfigurationsError,
            UploadError,
            ConversationCreationError,
            LanguageChangeError,
            IllegalStateError,
            FeedbackError,
            AccessControlError,
            OutOfMemoryError,
            ExceptionError,
            NotEnabled,
            NotAvailable,
            Canceled,
            SizeExceedsLimitError,
            ConnectionException,
            NotFoundError,
            ForbiddenError,
            TrackingError,
            LiveStatementError,
            Unknown,
            EmptyResponse,
            ConversationNotFound,
            MalformedAccessKey)
    annotation class ErrorCode

    /**
     * Same kind of marker for the reason subset; every value listed here is also listed under
     * ErrorCode, so the two sets overlap.
     */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(
            NotEnabled,
            Canceled,
            EmptyResponse,
            ConversationNotFound,
            SizeExceedsLimitError,
            NotAvailable,
            ConnectionException)
    annotation class ErrorReason

    companion object {
        @JvmStatic
        fun emptyError(): NRError{
            // Reason stays Unknown and description stays null, so only the code identifies this
            // error.
            return NRError(EmptyError)
        }

        @JvmStatic
        fun isConversationErrorCode(code: String?): Boolean{
            // Null never matches, and either conversation constant does, so a code, reason or
            // description string can all be passed in.
            return code != null && (ConversationCreationError.equals(code)  || ConversationNotFound.equals(code))
        }

        const val ExceptionError = "exception_error"
        const val GeneralError = "general_error"
        const val Unknown = "Unknown"

        const val ServerError = "server_error"
        const val ClientError = "client_error"
        const val TimeOutError = "timeout_error"
        const val FormLoadError = "form_load_error"
        const val FormSubmissionError = "form_submission_error"
        const val StatementError = "statement_error"
        const val EmptyError = "empty_response_error"
        const val ArticleError = "article_error"
        const val MissingRequestParamsError = "missing_params_error"
        const val ConfigurationsError = "configuration_error"
        const val UploadError = "upload_error"
        const val ConversationCreationError = "conversation_creation_error"

        const val LanguageChangeError = "language_change_error"
        const val IllegalStateError = "illegal_state_error"
        const val FeedbackError = "feedback_error"
        const val AccessControlError = "access_control_error"
        const val NotFoundError = "not_found_error"
        const val TrackingError = "tracking_error"
        const val ForbiddenError = "forbidden_error"
        const val OutOfMemoryError = "OutOfMemoryError"
        const val LiveStatementError = "live_statement_error"

        // Reason
        const val NotEnabled = "ServiceUnavailable"
        /**
         * This constant serves both as an error code and as a reason, which is why the connection
         * predicates test it in either field.
         */
        const val ConnectionException = "Connection_exception"
        /**
         * The value is the HTTP status text, so a 413 response with an empty body passed through
         * getError gets reason "413", equal to this constant.
         */
        const val SizeExceedsLimitError = "413"
        const val NotAvailable = "connection_not_available_error"
        const val Canceled = "Canceled"
        const val EmptyResponse = "Empty response"
        const val ConversationNotFound = "Conversation_not_found"

        const val MalformedAccessKey = "malformed_access_key_error"
    }

    /**
     * Sets reason to null rather than Unknown.
     */
    constructor(errorCode: String, description: String?, data: Any? = null)
            : this(errorCode, null, description, data)

    /**
     * Copies code, reason and description from another error but uses the given data instead of
     * its payload.
     */
    constructor(error: NRError, data: Any?)
            : this(error.errorCode, error.reason, error.description, data)

    /**
     * Delegates to the constructor above, so reason is null and description is the exception
     * message, which may itself be null.
     */
    constructor(exception: Exception) : this(ExceptionError, exception.message)

    /**
     * Mutates this same instance and returns it for chaining; calling it with no argument clears
     * data.
     */
    fun data(data: Any? = null): NRError {
        this.data = data
        return this
    }

    fun isConversationError(): Boolean{
        // The conversation marker may sit in any field; for example, reason
        // "Conversation_not_found" with code general_error returns true.
        return isConversationErrorCode(errorCode) ||  isConversationErrorCode(description) || isConversationErrorCode(reason)
    }

    fun isServerConnectionNotAvailable(): Boolean {
        // Accepts two layouts. One is code ConnectionException with reason NotAvailable, as
        // toNRError builds for an IOException. The other is the same pair shifted one field along,
        // into reason and description.
        return (errorCode == ConnectionException && reason == NotAvailable) ||
                (reason == ConnectionException && description == NotAvailable)
    }

    fun isConnectionError(): Boolean {
        // True when ConnectionException or TimeOutError is the code or the reason. This covers
        // toNRError's timeout error (code ConnectionException, reason TimeOutError) and getError's
        // 504 error (code TimeOutError).
        return (errorCode == ConnectionException || reason == ConnectionException) ||
                (errorCode == TimeOutError || reason == TimeOutError )
    }
    override fun toString(): String {
        // Leaves out data.
        return "errorCode: [${errorCode}], reason: [${reason}], description: [${description}]"
    }
}
