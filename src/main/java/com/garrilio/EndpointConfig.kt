/*
 * Holds an endpoint's environment and domain postfix: the environment setter adds a leading dash
 * to non-empty values, and a blank postfix falls back to "com".
 */
package com.garrilio

class EndpointConfig(env: String = "", domain: String = DefaultDomainPostfix){
    companion object {
        const val DefaultDomainPostfix: String = "com"
    }

    var environment: String = env
        set(value) {
            field = value.let { v -> if (v.isEmpty() || v.startsWith("-")) v else "-$v" }
        }

    var domainPostfix: String = DefaultDomainPostfix
        set(value) {
            field = value.takeIf { it.isNotBlank() } ?: DefaultDomainPostfix
        }

    init{
        domainPostfix = domain
    }
}
