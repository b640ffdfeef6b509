// Stand-in for Twitter Kit's TwitterApiClient (com.twitter.sdk.android.core), which no registry
// serves: getService builds the retrofit2 service as the real client does, but its HTTP client
// never goes out: an interceptor answers the calls the app makes (friendships/lookup,
// friendships/create, followers/list, friends/list) for the session's user from TwitterStandIn's
// state. Callbacks run on the main looper.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {

    /** One pool of daemon threads for every client's calls, so none keeps the process alive. */
    private static final Dispatcher DISPATCHER = new Dispatcher(Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "twitter-stand-in");
        thread.setDaemon(true);
        return thread;
    }));

    private final TwitterSession session;
    private final Retrofit retrofit;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        OkHttpClient client = new OkHttpClient.Builder()
                .dispatcher(DISPATCHER)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) {
                        return answer(chain.request());
                    }
                })
                .build();
        this.retrofit = new Retrofit.Builder()
                .baseUrl("https://api.twitter.com/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
    }

    protected <T> T getService(Class<T> cls) {
        return retrofit.create(cls);
    }

    private Response answer(Request request) {
        if (!TwitterStandIn.isAuthorized(session)) {
            return respond(request, 401, error(89, "Invalid or expired token."));
        }
        HttpUrl url = request.url();
        long me = session.getUserId();
        // Reads user_id only from the query string, so a call that sends it in a form body, or not
        // at all, gets 400 with code 44 before the path is even checked.
        String userId = url.queryParameter("user_id");
        long other;
        try {
            // One id only: a comma-separated list such as "12,34", which friendships/lookup
            // accepts on Twitter, fails parsing here with 400.
            other = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return respond(request, 400, error(44, "user_id parameter is invalid."));
        }
        String path = url.encodedPath();
        if (path.equals("/1.1/friendships/lookup.json") && request.method().equals("GET")) {
            JsonArray lookups = new JsonArray();
            if (TwitterStandIn.screenName(other) != null) {
                JsonObject lookup = user(other);
                JsonArray connections = new JsonArray();
                if (TwitterStandIn.isFollowing(me, other)) {
                    connections.add("following");
                }
                if (TwitterStandIn.isFollowing(other, me)) {
                    connections.add("followed_by");
                }
                if (connections.size() == 0) {
                    connections.add("none");
                }
                lookup.add("connections", connections);
                lookups.add(lookup);
            }
            return respond(request, 200, lookups.toString());
        }
        if (path.equals("/1.1/friendships/create.json") && request.method().equals("POST")) {
            if (TwitterStandIn.screenName(other) == null) {
                return respond(request, 404, error(108, "Cannot find specified user."));
            }
            TwitterStandIn.follow(me, other);
            return respond(request, 200, user(other).toString());
        }
        boolean followers = path.equals("/1.1/followers/list.json");
        if ((followers || path.equals("/1.1/friends/list.json")) && request.method().equals("GET")) {
            if (TwitterStandIn.screenName(other) == null) {
                return respond(request, 404, error(34, "Sorry, that page does not exist."));
            }
            // Every match comes in one page with all cursors 0; count and cursor are ignored,
            // whereas Twitter pages these lists, 20 users by default.
            List<Long> ids = TwitterStandIn.related(other, followers);
            JsonArray users = new JsonArray();
            for (Long id : ids) {
                users.add(user(id));
            }
            JsonObject page = new JsonObject();
            page.add("users", users);
            page.addProperty("next_cursor", 0);
            page.addProperty("next_cursor_str", "0");
            page.addProperty("previous_cursor", 0);
            page.addProperty("previous_cursor_str", "0");
            return respond(request, 200, page.toString());
        }
        return respond(request, 404, error(34, "Sorry, that page does not exist."));
    }

    private static JsonObject user(long id) {
        // Only id, id_str and screen_name are set, so Gson leaves the app's other user fields null
        // or zero.
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("id_str", Long.toString(id));
        user.addProperty("screen_name", TwitterStandIn.screenName(id));
        return user;
    }

    private static String error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return body.toString();
    }

    private static Response respond(Request request, int code, String json) {
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message(code == 200 ? "OK" : "Error")
                .body(ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
    }
}
