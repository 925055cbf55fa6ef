/*
 * Bundles a Photo with an edited flag, a dir and a name.
 */
package org.norteno.client.photos

data class Pending(val photo: Photo, val edited: Boolean, val dir: String, val name: String)
