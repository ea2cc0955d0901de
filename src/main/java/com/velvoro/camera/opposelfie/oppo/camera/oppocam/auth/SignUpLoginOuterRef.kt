/*
 * Keeps the SignUpActivityHandler passed at construction in a private property.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

class SignUpLoginOuterRef(private val handler: SignUpActivityHandler)
