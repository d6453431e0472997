package com.welrolix.convesationui.structure.elements

/**
 * marker interface of elements that are sent by user to the chatbot
 *
 */
interface OutgoingElementModel : ElementModel
