/*
 * Runs each request form of MobaFrameworkLib against the test server's echo, which answers with
 * what it received: method, query, body, content type and headers. The synchronous forms return
 * the answer bytes and fill an FWHttpResponse when one is given. The Callback forms instead hand
 * the response, the data and the finish or failure to an IFWHttpRequestListener. The tests also
 * cover URL encoding, the multipart layout, access headers that go only to framework sites, and
 * how a 404 is reported.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.evrevan.framework.net.FWHttpConnection;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;

import org.json.JSONObject;
import org.junit.Test;

public class RequestsTest extends ServerTestBase {
    /**
     * Builds a fresh mutable map on each call, because the multipart test adds its own entry to
     * it.
     */
    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", "value");
        return params;
    }

    /** What the server's echo says it received. */
    private static JSONObject echo(byte[] answer) {
        // Parses the answer as MobaFrameworkData and fails the test unless isEnable is set.
        MobaFrameworkData data = new MobaFrameworkData(answer);
        assertTrue(data.isEnable);
        return data.returnDataJson;
    }

    /** Records what a streaming request hands its listener. */
    static class Listener implements IFWHttpRequestListener {
        /**
         * calls records the order of response, finish and failure; data collects the body chunks
         * as they arrive.
         */
        final List<String> calls = new ArrayList<String>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        public void onReceiveResponce(FWHttpResponse res) { calls.add("response " + res.code); }
        public void onRecieveData(byte[] bytes) { data.write(bytes, 0, bytes.length); }
        public void onFinishLoading() { calls.add("finish"); }
        public void onFailed(FWHttpResponse res) { calls.add("failed " + res.code); }
    }

    @Test
    public void getByModuleAndPageSendsTheParametersInTheQueryWithAccessHeaders() throws Exception {
        FWHttpResponse res = new FWHttpResponse();
        JSONObject got = echo(lib.requestGet("game", "top", params(), res));

        assertEquals(200, res.code);
        assertEquals("GET", got.getString("method"));
        // Module "game" and page "top" become f=game_top at the front of the query, and each
        // parameter follows with a trailing "&".
        assertEquals("f=game_top&name=value&", got.getString("query"));
        assertEquals("1", got.getJSONObject("headers").getString("x-evrevan"));
        // The request leaves the base host set to the server's base host.
        assertEquals(server.baseHost(), lib.getBaseHostPath());
    }

    @Test
    public void postSendsAFormBody() throws Exception {
        JSONObject got = echo(lib.requestPost("game", "save", params(), null));

        assertEquals("POST", got.getString("method"));
        assertEquals("application/x-www-form-urlencoded", got.getString("content_type"));
        // The body uses the same name=value& form as the GET query, trailing "&" included.
        assertEquals("name=value&", got.getString("body"));
    }

    @Test
    public void valuesAreSentUrlEncoded() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", "a b&c=d+\u00e9");
        String body = echo(lib.requestPost("game", "save", params, null)).getString("body");

        assertTrue(body.startsWith("name=") && body.endsWith("&"));
        // The part between "name=" and the final "&" must decode back to the original value, so
        // the space, &, =, + and é are all encoded, with é as UTF-8.
        assertEquals("a b&c=d+\u00e9", URLDecoder.decode(body.substring(5, body.length() - 1), "UTF-8"));
    }

    @Test
    public void multiPostSendsOnePartPerParameter() throws Exception {
        Map<String, Object> params = params();
        // A byte[] value becomes a part with Content-Length and no Content-Type, while a text
        // value gets a text/plain part.
        params.put("file", new byte[] { 'a', 'b' });
        JSONObject got = echo(lib.requestMultiPost("game", "upload", params, null));

        assertTrue(got.getString("content_type").startsWith("multipart/form-data; boundary="));
        String body = got.getString("body");
        assertTrue(body.contains("Content-Disposition: form-data; name=\"name\"\r\nContent-Type: text/plain\r\n\r\nvalue\r\n"));
        assertTrue(body.contains("Content-Disposition: form-data; name=\"file\"\r\nContent-Length: 2\r\n\r\nab\r\n"));
        // The body ends with the closing delimiter, which is FWHttpConnection.BOUNDARY followed by
        // "--".
        assertTrue(body.endsWith("\r\n--" + FWHttpConnection.BOUNDARY + "--\r\n"));
    }

    @Test
    public void accessHeadersGoOnlyToFrameworkSites() throws Exception {
        lib.setupBaseHostPath();
        String other = server.baseHost().replace("127.0.0.1", "localhost") + "/?f=game_top";

        assertFalse(echo(lib.requestGet(other, params(), null)).getJSONObject("headers").has("x-evrevan"));

        lib.addFrameworkSite(other);
        // Once the URL is added, it gets the access headers, here on a POST.
        assertTrue(echo(lib.requestPost(other, params(), null)).getJSONObject("headers").has("x-evrevan"));
    }

    @Test
    public void callbackFormsStreamTheAnswerToTheListener() throws Exception {
        Listener get = new Listener();
        lib.requestGetCallback("game", "top", params(), null, get);
        Listener post = new Listener();
        // A full URL carrying f=game_save takes the place of a module and page pair.
        lib.requestPostCallback(lib.getBaseHostPath() + "/?f=game_save", params(), null, post);
        Listener multi = new Listener();
        lib.requestMultiPostCallback("game", "upload", params(), null, multi);

        // A successful request gives one response call and then finish; the data arrives in
        // between and goes to data, not to calls.
        assertEquals("[response 200, finish]", get.calls.toString());
        assertEquals("GET", echo(get.data.toByteArray()).getString("method"));
        assertEquals("name=value&", echo(post.data.toByteArray()).getString("body"));
        assertTrue(echo(multi.data.toByteArray()).getString("content_type").startsWith("multipart/form-data"));
    }

    @Test
    public void anErrorStatusReachesTheResponseAndTheListener() throws Exception {
        // Replacing /login with /missing gives a path the server answers with 404.
        String missing = server.loginHost().replace("/login", "/missing");
        FWHttpResponse res = new FWHttpResponse();
        // The synchronous form returns null for an error status but still fills in res.code.
        assertNull(lib.requestGet(missing, params(), res));
        assertEquals(404, res.code);

        Listener listener = new Listener();
        lib.requestPostCallback(missing, params(), null, listener);
        // The listener gets the response and then failed, both carrying 404, and no finish.
        assertEquals("[response 404, failed 404]", listener.calls.toString());
    }
}
