package com.garrilio.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *  Various status codes that can occur during execution of a chat function.
 *
 */

@Retention(RetentionPolicy.SOURCE)

public @interface ErrorCodes{
    int INPUT_OUTPUT_ERROR = -100;
    int UNKNOWN_EXCEPTION = -101;
    int JSON_PARSE_ERROR = -102;
    int TIMEOUT_ERROR = -103;
    int MESSAGE_ERROR = -104;
    int TEMPORARY_DISCONNECTION_ERROR = -105;
    int FORM_SUBMISSION_ERROR = -106;
    /**
     * These two reuse HTTP status values; the codes above are negative so they never collide with
     * them.
     */
    int PERMISSION_ERROR = 404;
    int SERVICE_UNAVAILABLE_ERROR = 503;

}
