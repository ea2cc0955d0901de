/*
 * Holds a pack header's id, display name and position in the filter list.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.filter

class FilterPack(val id: Int, val packName: String, var position: Int)
