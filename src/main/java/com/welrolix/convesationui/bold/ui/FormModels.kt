/*
 * String keys naming a general error and a required-field error.
 */
package com.welrolix.convesationui.bold.ui

const val GeneralFieldError = "generalError"
const val RequiredField = "requiredField"
