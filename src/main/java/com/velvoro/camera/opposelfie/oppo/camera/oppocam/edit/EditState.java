/*
 * Empty class whose only member is an empty static nested Marker class.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.edit;

public class EditState {

    public static class Marker {

    }
}
