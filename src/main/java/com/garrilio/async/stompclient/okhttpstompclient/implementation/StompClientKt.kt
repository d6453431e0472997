/*
 * Defines the prefix that StompClient.transmitFrame puts before the disconnection reasons it
 * reports.
 */
package com.garrilio.async.stompclient.okhttpstompclient.implementation

const val SOCKET_ERROR_PREFIX = "error:"
