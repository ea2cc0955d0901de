/*
 * Keeps the SignUpExtraCallback passed at construction in a private property.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

class SignUpExtraCallbackRef(private val callback : SignUpExtraCallback)
