/*
 * Holds the visitor data key strings as compile-time constants in a source-retained annotation
 * type that is marked deprecated in favour of SessionInfoKeys; each value is inlined where it is
 * used, so changing one means recompiling its callers.
 */
package com.garrilio.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.ReplaceWith;

/**
 * Various visitor key data types.
 *
 */

@kotlin.Deprecated(message = "Was replace with SessionInfoKeys",
            replaceWith = @ReplaceWith(expression = "SessionInfoKeys", imports = {"com.welrolix.nanoengine.model.conversation"}))

@Retention(RetentionPolicy.SOURCE)

public @interface VisitorDataKeys{

    String Comments = "comments";

    String Department = "department";

    String Email = "email";

    // Multi-word keys use snake_case values that differ from their constant names.
    String FirstName = "first_name";

    String Information = "information";

    String InitialQuestion = "initial_question";

    String Knowledge = "knowledge";

    String Language = "language";

    String LastName = "last_name";

    String Name = "name";

    String Overall = "overall";

    String Phone = "phone";

    String Professionalism = "professionalism";

    String Reference = "reference";

    String Responsiveness = "responsiveness";

    // The last two keys break the snake_case pattern and keep camelCase values.
    String countryAbbrev = "countryAbbrev";

    String profilePic = "profilePic";
}
