/*
 * String constants naming event types; Event subclasses such as ErrorEvent, MessageEvent,
 * OperatorEvent and StateEvent pass one of them to Event as their type.
 */
package com.garrilio.core

internal const val Action = "actionRequest"
internal const val Chat = "chat"
internal const val Data = "data"
internal const val Empty = "empty"
internal const val Error = "error"
internal const val Message = "message"
internal const val Notification = "notification"
internal const val Operator = "operator"
internal const val State = "state"
internal const val StatementStatus = "statement_status"
internal const val Upload = "upload"
internal const val UserAction = "user_action"
