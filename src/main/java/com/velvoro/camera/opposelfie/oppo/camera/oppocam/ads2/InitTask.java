/*
 * An empty marker type that AdManager.init posts on the EventBus.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.ads2;

public class InitTask {
}
