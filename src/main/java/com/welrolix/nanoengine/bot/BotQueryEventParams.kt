/*
 * Parameters for the "MESSAGE - Bot Query" event, whose name matches a key in botEvents; every
 * value is an optional string.
 */
package com.welrolix.nanoengine.bot

internal class BotQueryEventParams : BotEventParams("MESSAGE - Bot Query") {

    var answerReadUp: String? by paramsDelegate

    var firstMessage: String? by paramsDelegate

    var answerCount: String? by paramsDelegate

    var questionLength: String? by paramsDelegate

    var answerLength: String? by paramsDelegate

    var answerType: String? by paramsDelegate
}
