/*
 * The kinds of AppEvent; the order of the constants fixes their ordinal values.
 */
package com.valtavo.app.base.model.event

enum class AppEventType {
    ON_APP_INIT_SUCCESS,
    ON_ACCOUNT_GID_RID_CHANGED,
    ON_APP_USER_COUNTRY_CHANGED,
    ON_ACCOUNT_CHANGED,
    ON_API_MONITOR_INFO_RESULT_NULL,
}
