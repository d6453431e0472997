/*
 * Role name constants and a chatter contract whose role carries the runtime-retained ChatRole
 * marker.
 */
package com.garrilio.core

const val UserRole = "user"
const val AgentRole = "agent"
const val SystemRole = "system"

@Retention(AnnotationRetention.RUNTIME)
annotation class ChatRole

interface Chatter {
        val name:String
        val avatar:String
        @ChatRole
        val role:String
    }
