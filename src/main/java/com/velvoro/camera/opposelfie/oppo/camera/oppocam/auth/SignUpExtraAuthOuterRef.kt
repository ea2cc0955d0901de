/*
 * Keeps the SignUpExtraAuthHandler passed at construction in a private property.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

class SignUpExtraAuthOuterRef(private val handler : SignUpExtraAuthHandler)
