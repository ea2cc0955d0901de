/*
 * Holds LogoEditListener, an interface that declares no methods.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit.logo;

public class LogoEditHolder {
    public interface LogoEditListener {
    }

}
