/*
 * Declares a paired subscribe and unsubscribe contract that takes no arguments and returns
 * nothing.
 */
package co.vellezo.offerwall.ui.base

interface Subscribable {
    public fun subscribe()
    public fun unsubscribe()
}
