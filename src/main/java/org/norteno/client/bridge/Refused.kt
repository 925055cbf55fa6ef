package org.norteno.client.bridge

/** A refused channel call, carrying the reason as its message. */
class Refused(message: String) : Exception(message)
