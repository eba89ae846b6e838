package com.valtavo.app.base.model.event

/**
 * Posted when the last started activity stops and the app goes to the background.
 */
class AppBackgroundEvent
