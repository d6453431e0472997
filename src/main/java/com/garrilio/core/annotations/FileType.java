package com.garrilio.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The type of files that can be updated to the chat controller.
 *
 */

@Retention(RetentionPolicy.SOURCE)

public @interface FileType{

    /**
     * Compile-time constants are inlined at use sites, and SOURCE retention keeps the annotation
     * out of class files.
     */
    String Archive = "ARCHIVE";

    String Default = "DEFAULT";

    String Excel = "EXCEL";

    String Picture = "PICTURE";

}
