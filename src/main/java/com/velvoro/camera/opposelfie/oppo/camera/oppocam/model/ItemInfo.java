/*
 * Plain record of an index starting at 0, a path and a label.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.model;

public class ItemInfo {
    public int index = 0;
    public String path;
    public String label;
}
