/*
 * Holds a user's id and contact details. If no id is passed, one is built from the synced clock.
 * Equality compares the id and all six optional fields, but hashing uses only the id. Equal
 * objects therefore always share a hash.
 */
package com.garrilio.async.core

import com.welrolix.sdkcore.utils.SystemUtil

class UserInfo(val userId: String = generateDefaultUserId()) {

    var firstName: String? = null
    var lastName: String? = null
    var countryAbbrev: String? = null
    var phoneNumber: String? = null
    var email: String? = null
    var profilePic: String? = null

    override fun toString(): String {
        return "UserInfo: [userId:$userId],[firstName:$firstName]"
    }

    override fun equals(other: Any?): Boolean {
        val user = other as? UserInfo
        return user != null && userId == user.userId
                && firstName == user.firstName
                && lastName == user.lastName
                && countryAbbrev == user.countryAbbrev
                && phoneNumber == user.phoneNumber
                && profilePic == user.profilePic
                && email == user.email
    }

    /**
     * userId is a val, so this hash stays stable while the mutable contact fields change.
     */
    override fun hashCode(): Int {
        return userId.hashCode()
    }

    companion object {
        fun generateDefaultUserId(): String {
            // Left-pads the millisecond count with zeros to 19 characters, so a 13-digit value
            // gets six leading zeros.
            return SystemUtil.syncedCurrentTimeMillis().toString().padStart(19, '0')
        }
    }
}
