/*
 * Holds the SignUpActivity passed at construction in its activity property.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

class SignUpActivityRef(val activity: SignUpActivity)
