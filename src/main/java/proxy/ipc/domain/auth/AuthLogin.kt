/*
 * Sends the device country to the login endpoint. In map, it turns the returned data into a Result
 * while saving the values to the application and the MK store.
 */
package proxy.ipc.domain.auth

import com.google.gson.JsonObject
import com.valtavo.app.base.model.event.AppEvent
import com.valtavo.app.base.model.event.AppEventType
import com.valtavo.app.base.util.DeviceInfo
import com.valtavo.logic.core.application.LetsBaseApplication
import io.reactivex.rxjava3.core.Observable
import org.greenrobot.eventbus.EventBus
import proxy.ipc.domain.agent.APIAgentManager

/**
 * Logs the device in: the back end gives a user (gid, rid, token) and its country. They are
 * stored, Login_Success is set and ON_ACCOUNT_GID_RID_CHANGED is posted.
 */
class AuthLogin {

    /**
     * Carries nothing; the request body is built from the device's country.
     */
    class Request

    class Result(val gid: Long, val rid: Long, val token: String)

    fun run(request: Request): Observable<Result> {
        val body = JsonObject().apply { addProperty("country", DeviceInfo.getCountry()) }
        return APIAgentManager.getInstance().call("login", "POST", body).map { data ->
            val result = Result(data.get("gid").asLong, data.get("rid").asLong, data.get("token").asString)
            // The Result is built before anything is stored, so a missing gid, rid or token fails
            // the Observable with nothing saved.
            val app = LetsBaseApplication.INSTANCE
            app.setGid(result.gid)
            app.setRid(result.rid)
            LetsBaseApplication.MK.encode("user_token", result.token)
            // An empty or absent country leaves the stored one in place;
            // CountryManager.countryCode reads this key.
            data.get("country")?.asString?.takeIf { it.isNotEmpty() }?.let { LetsBaseApplication.MK.encode("user_country", it) }
            // The flag and the event come last, so listeners find the new ids and token already
            // stored.
            LetsBaseApplication.MK.encode("Login_Success", true)
            EventBus.getDefault().post(AppEvent(AppEventType.ON_ACCOUNT_GID_RID_CHANGED, ""))
            result
        }
    }
}
