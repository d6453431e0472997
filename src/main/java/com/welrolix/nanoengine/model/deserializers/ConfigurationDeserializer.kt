/*
 * Builds an NRConfiguration from one configuration JSON object. If a "controlGroup" key is
 * present, it throws before any parsing. Otherwise, a Gson with ConversationSettingsDeserializer
 * registered parses the same top-level object into NRConfiguration, FeedbackConfiguration and
 * CustomTextsConfig. Single keys are then read by hand and set on the result. getDictionary merges
 * the "feedback" and "thumbs" string maps from languageDictionary, which may be an object or a
 * string embedding JSON.
 */
package com.welrolix.nanoengine.model.deserializers

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.welrolix.nanoengine.CustomTextsConfig
import com.welrolix.nanoengine.FeedbackConfiguration
import com.welrolix.nanoengine.NRConfiguration
import com.welrolix.nanoengine.model.FaqDataResponse
import com.welrolix.nanoengine.model.configuration.ConversationSettings
import java.lang.reflect.Type
import java.security.AccessControlException

class ConfigurationDeserializer : JsonDeserializer<NRConfiguration> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): NRConfiguration {
        // The key's presence alone triggers this, whatever its value.
        if (json?.asJsonObject?.has("controlGroup") == true) {
            throw AccessControlException("This client is on 'ControlGroup'. Configurations are not available.")
        }
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(ConversationSettings::class.java, ConversationSettingsDeserializer())
            .create()
        val config = gson.fromJson(json, NRConfiguration::class.java)
        // Parsed from the whole top-level object, not from a nested section.
        config.feedbackConfiguration = gson.fromJson(json, FeedbackConfiguration::class.java)
        val dictionary = getDictionary(json?.asJsonObject?.get("languageDictionary"), gson)
        // Set after parsing, so it replaces any dictionary Gson filled in.
        config.feedbackConfiguration.dictionary = dictionary

        config.conversationSettings.customTextsConfig = gson.fromJson(json, CustomTextsConfig::class.java)
        json?.asJsonObject?.get("voiceEnabled")?.let {
            // Only applied when the key is present; otherwise the speech setting stays as parsed.
            config.conversationSettings.speechEnable(it.asBoolean)
        }

        json?.asJsonObject?.get("faqData")?.let { faqData ->
            if(faqData.isJsonArray)
                // Only an array is used, and that same array object is stored as both faqData and
                // faqGroups.
                config.faqData = gson.fromJson(faqData, Array<FaqDataResponse>::class.java).also { config.faqGroups = it }
        }

        // "-1" and an absent key both give null, while "42" stays "42".
        config.welcomeArticleId =
            json?.asJsonObject?.get("onloadQuestionId")?.asString?.takeIf { it != "-1" }
        // Defaults to false when the key is absent.
        config.setAutocompleteEnabled(json?.asJsonObject?.get("autocompleteEnabled")?.asBoolean ?: false)

        return config
    }

    private fun getDictionary(dictionaryJson: JsonElement?, gson: Gson): MutableMap<String, String> {

        val dictionary = mutableMapOf<String, String>()
        if (dictionaryJson == null) return dictionary

        dictionaryJson.takeIf { it.isJsonObject }?.asJsonObject?.run {
            try {
                // A missing "feedback" key makes fromJson return null, which becomes an empty map.
                dictionary.putAll(gson.fromJson<MutableMap<String, String>>(get("feedback"), object : TypeToken<MutableMap<String, String>>() {}.type) ?: mutableMapOf())
                // getAsJsonObject() on this object returns itself, so this reads "thumbs" from the
                // same level; its entries go in second, so they win on duplicate keys.
                dictionary.putAll(gson.fromJson<MutableMap<String, String>>(getAsJsonObject()?.get("thumbs"), object : TypeToken<MutableMap<String, String>>() {}.type) ?: mutableMapOf())

            } catch (ex: JsonSyntaxException) {
                Log.e("ConfigDeserializer", "failed to parse languageDictionary")
            }
        } ?: run {
            // The dictionary may arrive as a string holding a "...={...}" JSON part
            try {
                // This branch runs only when the dictionary is not a JSON object.
                dictionaryJson.asString?.let { dic ->
                    var jsonIndex = dic.indexOf("={")
                    if (jsonIndex > -1) {
                        // The start moves onto the "{", and the last character is dropped:
                        // "{d={\"feedback\":{}}}" has "={" at 2, so the parsed part is
                        // {"feedback":{}}.
                        jsonIndex++
                        val jsonString = dic.substring(jsonIndex, dic.length - 1)
                        val parseString = JsonParser.parseString(jsonString)
                        parseString?.asJsonObject?.get("feedback")?.let {
                            dictionary.putAll(gson.fromJson(it, object : TypeToken<MutableMap<String, String>>() {}.type))
                        }
                        parseString?.asJsonObject?.get("thumbs")?.let {
                            dictionary.putAll(gson.fromJson(it, object : TypeToken<MutableMap<String, String>>() {}.type))
                        }
                    }
                }
            } catch (ex: JsonSyntaxException) {
                Log.e("ConfigDeserializer", "failed to parse languageDictionary")
            }
        }
        return dictionary
    }
}
