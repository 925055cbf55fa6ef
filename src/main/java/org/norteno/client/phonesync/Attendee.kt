/*
 * Holds one attendee's email with an optional name, compared by value.
 */
package org.norteno.client.phonesync

data class Attendee(val email: String, val name: String?)
