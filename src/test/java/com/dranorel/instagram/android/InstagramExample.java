/*
 * Builds a Retrofit Call from each of the library's adapters and prints its method, URL and form
 * fields, read through call.request(), which creates the OkHttp Request without executing it.
 * TokenAdapter.getCodeRequest is the one exception: it is printed directly with a GET prefix.
 */
package com.dranorel.instagram.android;

import com.dranorel.instagram.android.endpoints.adapter.CommentsAdapter;
import com.dranorel.instagram.android.endpoints.adapter.LikesAdapter;
import com.dranorel.instagram.android.endpoints.adapter.TagsAdapter;
import com.dranorel.instagram.android.endpoints.adapter.TokenAdapter;
import com.lorvetor.tappandroid.AppTest;
import okhttp3.FormBody;
import okhttp3.Request;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Call;

/**
 * Example, not a test (normal test runs skip it; scripts/instagram-example.sh runs it): the
 * requests the Instagram library's adapters build, printed without being sent, since Instagram's
 * servers can't be reached here. While a session is active, sending adds its access_token.
 */
@RunWith(RobolectricTestRunner.class)
public class InstagramExample extends AppTest {

    @Test
    public void adaptersBuildTheirRequests() {
        TokenAdapter token = new TokenAdapter();
        // The scope names are passed exactly as written here, in upper case.
        System.out.println("authorize page: GET "
                + token.getCodeRequest("my-client", "http://localhost/redirect", new String[] {"BASIC", "LIKES"}));
        show("TokenAdapter.getToken", token.getToken("my-client", "my-secret", "http://localhost/redirect", "the-code"));

        TagsAdapter tags = new TagsAdapter();
        show("TagsAdapter.getTagInfo", tags.getTagInfo("sunset"));
        show("TagsAdapter.getTaggedMediaList", tags.getTaggedMediaList("sunset"));
        show("TagsAdapter.getTagsByName", tags.getTagsByName("sun"));

        LikesAdapter likes = new LikesAdapter();
        show("LikesAdapter.getLikes", likes.getLikes("123_456"));
        show("LikesAdapter.postLike", likes.postLike("123_456"));
        show("LikesAdapter.removeLike", likes.removeLike("123_456"));

        CommentsAdapter comments = new CommentsAdapter();
        show("CommentsAdapter.getComments", comments.getComments("123_456"));
        show("CommentsAdapter.postComment", comments.postComment("123_456", "Nice light!"));
        show("CommentsAdapter.removeComment", comments.removeComment("123_456", "789"));
    }

    /**
     * Prints one request per call as "name: METHOD url"; for form-encoded bodies an indented
     * second line lists each field as name=value in the order the form holds them.
     */
    private static void show(String name, Call<?> call) {
        Request request = call.request();
        StringBuilder line = new StringBuilder(name + ": " + request.method() + " " + request.url());
        // instanceof is false for a null body, so body-less requests such as GETs skip the field
        // line; bodies of other types print no fields either.
        if (request.body() instanceof FormBody) {
            FormBody form = (FormBody) request.body();
            line.append("\n    fields:");
            for (int i = 0; i < form.size(); i++) {
                // FormBody.name and value give the decoded text, so a comment like "Nice light!"
                // prints with its space and punctuation rather than percent-encoded.
                line.append(' ').append(form.name(i)).append('=').append(form.value(i));
            }
        }
        System.out.println(line);
    }
}
