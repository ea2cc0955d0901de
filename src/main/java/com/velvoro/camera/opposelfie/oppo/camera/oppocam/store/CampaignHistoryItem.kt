package com.velvoro.camera.opposelfie.oppo.camera.oppocam.store

/**
 * One reward campaign in the history: its title, the date it paid out (already formatted) and the
 * reward it gave.
 */
class CampaignHistoryItem(val title: String, val date: String, val reward: String)
