/*
 * Who wrote a message or is typing; Chat maps unknown names to System.
 */
package com.garrilio.bold.boldchat.visitor.api

enum class PersonType {
    Visitor, Operator, System
}
