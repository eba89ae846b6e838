/*
 * Holds one user record as mutable properties, each null or zero until assigned.
 */
package app.model

/**
 * A row of the legacy lets_user_info table.
 */
class UserProfile {
    var gearId: String? = null
    var regId: String? = null
    var name: String? = null
    var date: Long = 0L
    var level: Long = 0L
    var alert: Int = 0
    var code: String? = null
}
