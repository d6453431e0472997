package com.welrolix.convesationui.structure

/**
 * Marks a part that hands out its own texts (chat handlers, element controllers).
 */
interface CustomStringProvider
