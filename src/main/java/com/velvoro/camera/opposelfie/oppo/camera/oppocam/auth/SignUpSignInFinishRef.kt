/*
 * Keeps the SignUpSignInHandler passed at construction in a private property.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

class SignUpSignInFinishRef(private val handler : SignUpSignInHandler)
