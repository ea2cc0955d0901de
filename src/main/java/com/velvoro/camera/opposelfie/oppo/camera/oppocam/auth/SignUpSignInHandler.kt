package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

/**
 * Carries the sign-up screen to the callbacks of the account sign-in.
 */
class SignUpSignInHandler(val activity: SignUpActivity)
