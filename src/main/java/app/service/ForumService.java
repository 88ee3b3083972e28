package app.service;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.XmlRpcException;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import app.core.api.ForumApi;
import app.core.data.model.ForumSessionState;
import app.core.model.forum.ForumStatistics;

/** The forum client: one session state per forum module, and the calls the screens make. */
public class ForumService {

    public final ApplicationContext appContext;
    public final Map<Long, ForumSessionState> sessionStates = new HashMap<>();

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The module's state, made on first use with the forum URL from the module's JsonData. */
    public synchronized ForumSessionState getSessionState(long moduleId) {
        ForumSessionState state = sessionStates.get(moduleId);
        if (state == null) {
            state = new ForumSessionState();
            state.moduleId = moduleId;
            state.url = JsonParser.parseString(appContext.metadata.getModule(moduleId).JsonData)
                    .getAsJsonObject().get("Url").getAsString();
            sessionStates.put(moduleId, state);
        }
        return state;
    }

    public Object call(ForumSessionState state, String method, Object... params) throws XmlRpcException, MalformedURLException {
        return new ForumApi(state.url).call(method, params);
    }

    /** Opens a guest session on the server; the calls after it run in that session. */
    public void createSession(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumSessionState state = getSessionState(moduleId);
        state.session = (String) call(state, "new_session");
    }

    public ForumApi.Result<ForumStatistics> getStatistics(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumSessionState state = getSessionState(moduleId);
        Map<?, ?> reply = (Map<?, ?>) call(state, "get_board_stat", state.session);
        ForumApi.Result<ForumStatistics> result = result(reply);
        if (result.success) {
            result.data = new ForumStatistics();
            result.data.totalThreads = (Integer) reply.get("total_threads");
            result.data.totalPosts = (Integer) reply.get("total_posts");
            result.data.totalMembers = (Integer) reply.get("total_members");
            result.data.activeMembers = (Integer) reply.get("active_members");
            result.data.totalOnline = (Integer) reply.get("total_online");
            result.data.guestOnline = (Integer) reply.get("guest_online");
        }
        return result;
    }

    /** A reply struct fails when its "result" is false; "result_text" then says why. */
    public static <T> ForumApi.Result<T> result(Map<?, ?> reply) {
        ForumApi.Result<T> result = new ForumApi.Result<>();
        result.success = !Boolean.FALSE.equals(reply.get("result"));
        result.message = (String) reply.get("result_text");
        return result;
    }
}
