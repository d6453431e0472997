package com.garrilio.bold.boldchat.core

/**
 * A structure for keeping configuration maps.
 * Contains session setting and optionally branding strings.
 * @param brandings represents branding strings record by branding keys.
 * @property settings represents [Settings] values record by setting keys.
 */
class Configuration(var brandings: Map<String, String>?, var settings: Map<String, String?>?)
