/*
 * Builds the HTTP request objects that live-chat file uploads and the async chat config fetch use.
 * Every URL is built by address, so setting hostOverride sends all of these requests to one base.
 * The upload-URL request and the validation request share the same files path from
 * getUploadUriPath. createUploadRequest posts raw bytes as a multipart file to whatever URL the
 * caller supplies.
 */
package com.garrilio.bold

import com.garrilio.EndpointConfig
import com.garrilio.bold.boldchat.visitor.api.internal.RequestUtil
import com.welrolix.sdkcore.utils.asByteArray
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.MultipartRequest

object ApiFactory {

    /**
     * Points the fixed live-chat host names (visitor api, uploads, async config) at one address, e.g. a local
     * server "http://127.0.0.1:8080"; null keeps the real https hosts.
     */
    @JvmStatic
    var hostOverride: String? = null

    internal fun address(host: String, path: String): String = (hostOverride ?: "https://$host") + path

    @Synchronized
    fun createUploadUrlRequest(params: Map<String, String?>): HttpRequest {
        // A missing accountId or serverSet becomes an empty string, so an absent serverSet yields
        // the host "upload.boldchat.com".
        val accountId = params["accountId"] ?: ""
        val serverSet = params["serverSet"] ?: ""

        return HttpRequest(null, getUploadUriPath(accountId, serverSet)).apply {
            // The visitorId parameter is sent under the key personId, and absent keys go into the
            // map as null values.
            body = mapOf("chatId" to params["chatId"],
                "clientId" to params["clientId"],
                "personId" to params["visitorId"],
                "personType" to "VISITOR",
                "fileName" to params["fileName"],
                "fileSize" to params["fileSize"],
                "fileType" to params["fileType"]).asByteArray()

            method = "POST"
            headers = mutableMapOf("Accept" to "application/json",
                "Content-type" to "application/json")
        }
    }

    /**
     * The account id fills two segments of the path.
     */
    @Synchronized
    private fun getUploadUriPath(accountId: String, serverSet: String = ""): String =
        address("upload${serverSet}.boldchat.com", "/aid/${accountId}/account-id/${accountId}/v1/files")


    @Synchronized
    fun createValidateUploadRequest(accountId: String,
                                    token: String, serverSet: String = ""): HttpRequest =
        HttpRequest(url = "${getUploadUriPath(accountId, serverSet)}/${token}").apply {
            method = "PUT"
        }

    @Synchronized
    fun createUploadRequest(uploadUrl: String,
                            name: String, content: ByteArray): MultipartRequest =
        MultipartRequest(url = uploadUrl).apply {
            method = "POST"
            body = content
            fileParam = name
        }

    fun createGetAsyncConfigRequest(accountId: Long,
                                    apiKey: String,
                                    endpointConfig: EndpointConfig,
                                    languageCode: String? = null,
                                    getBrandings: Boolean = true): HttpRequest = (address("api${endpointConfig.environment}.boldchat.${endpointConfig.domainPostfix}",
            "/aid/$accountId/rest/json/v1/getAsyncChatConfig?") +
            "IncludeBrandingValues=$getBrandings&IncludeLayeredBrandingValues=$getBrandings").let {
                // Language is added only when a code is given.
                if (languageCode != null) "$it&Language=$languageCode" else it
            }.let {
                HttpRequest(url = it).apply {
                    method = "GET"
                    headers = mutableMapOf("Accept" to "application/json",
                        "Content-type" to "application/json",
                        "Authorization" to RequestUtil.getAuthorizationHeader(apiKey)) }
            }
}
