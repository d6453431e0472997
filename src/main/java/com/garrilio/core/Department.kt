package com.garrilio.core

import com.google.gson.annotations.SerializedName

/**
 * Department object.
 *
 * @constructor
 *
 * @param name     name of department
 * @param id       id of department
 * @param language language of department name
 */
class Department(
    @field:SerializedName(value = "Name")
    var name: String,
    @field:SerializedName(value = "DepartmentID")
    var id: String,
    @field:SerializedName(value = "Language")
    var language: String = "")
