package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

/**
 * Carries the extra sign-up screen to the callbacks of its account requests.
 */
class SignUpExtraAuthHandler(val activity: SignUpExtraActivity)
