package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.event;

/**
 * Posted on the EventBus when the strength of the current filter effect changes in the photo
 * editor.
 */
public class FilterChangedEvent {
}
