/*
 * Form whose fields come from the given JSON's Fields array, with no tracking prefix.
 */
package com.garrilio.bold.boldchat.visitor.api

import com.garrilio.bold.boldchat.visitor.api.json.JSONObject

class UnavailableForm(json: JSONObject) : Form(json)
