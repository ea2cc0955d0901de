package com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth

/**
 * Carries the sign-up screen to the callbacks of its sign-in steps.
 */
class SignUpActivityHandler(val activity: SignUpActivity)
