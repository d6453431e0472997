package com.garrilio.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Form types that are provided to the visitor by the chat service.
 *
 */

@Retention(RetentionPolicy.SOURCE)

public @interface FormType{

    /**
     * Each value is spelled exactly like its constant name, and matching is case-sensitive.
     */
    String EmailForm = "EmailForm";

    String PostChatForm = "PostChatForm";

    String PreChatForm = "PreChatForm";

    String UnavailabilityForm = "UnavailabilityForm";
}
