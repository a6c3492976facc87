/*
 * Runs the controllers supplied by DmjUtilApi in an in-memory Jersey application, together with a
 * host login filter and three small resources. The host filter sets the credential and customer
 * from request headers. A request with no credential gets the unauthenticated error. A resource
 * that implements IdAuthorizer decides whether the request is allowed, and the properties its
 * authorizer returns are set on the request for the resource to read. JSONObject, JsonType and
 * plain return values are written out as JSON.
 */
package com.me.dmj.core.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.dmj.core.IdAuthorizer;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtilApi;
import com.me.dmj.test.DmjStart;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.bind.annotation.XmlElement;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DmjJerseyControllersTest {

    /**
     * Built once in start and then used by every request the helper sends.
     */
    private static ApplicationHandler app;

    /** The host's part: its login sets the request's credential (and customer) and clears it after. */
    @Priority(500)
    public static class HostLogin implements ContainerRequestFilter, ContainerResponseFilter {
        @Override
        public void filter(ContainerRequestContext req) {
            String user = req.getHeaderString("user");
            // A missing user header sets a null credential, so the request counts as
            // unauthenticated.
            AuthUtil.setUserCredential(user == null ? null : new Credential(Long.valueOf(user), 9L));
            CustomerInfoThreadLocal.setCustomerId(req.getHeaderString("customer"));
        }

        @Override
        public void filter(ContainerRequestContext req, ContainerResponseContext res) {
            // Cleared after the response, so a credential or customer set for one request does not
            // remain for a later request on the same thread.
            AuthUtil.setUserCredential(null);
            CustomerInfoThreadLocal.setCustomerId(null);
        }
    }

    /** Keeps IdAuthorizer's default for the path parameters, which refuses. */
    @Path("ids/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public static class Refusing implements IdAuthorizer {
        /**
         * Overriding only this list form does not stop the refusal: the request for ids/3 still
         * ends in 401 unauthorized.
         */
        @Override
        public void authorize(String customer, Long user, String path, List<Object> ids) {
        }

        @GET
        public String get(@Context ContainerRequest req) {
            // Turns the authorizer's 'seen' property into text; a missing property would read as
            // "null".
            return req.getProperty("seen") + "";
        }
    }

    @Path("ok/{id}")
    public static class Accepting extends Refusing {
        @Override
        public HashMap<String, Object> authorize(String customer, Long user, String path,
                MultivaluedMap<String, String> params) {
            HashMap<String, Object> props = new HashMap<>();
            props.put("seen", customer + " " + user + " " + path + " " + params.getFirst("id"));
            return props;
        }
    }

    /** Jersey's own fallback mapper would honour the JAXB name; the provided ObjectMapper does not. */
    public static class Plain {
        @XmlElement(name = "m")
        public int n = 1;
    }

    @Path("out")
    @Produces(MediaType.APPLICATION_JSON)
    public static class Out {
        @GET @Path("obj")
        public JSONObject obj() {
            return new JSONObject().put("a", 1);
        }

        @GET @Path("type")
        public JsonType type() {
            // The JsonType supplies its JSONObject, which is written as {"b":2}.
            return () -> new JSONObject().put("b", 2);
        }

        @GET @Path("plain")
        public Plain plain() {
            return new Plain();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
        app = new ApplicationHandler(new ResourceConfig(new DmjUtilApi().getDmjJerseyControllers())
                .register(HostLogin.class).register(Refusing.class).register(Accepting.class).register(Out.class));
    }

    private static String get(String path, String user, int status) throws Exception {
        // The base and request URIs are built directly, so each path is relative to the root, with
        // no servlet or context path.
        ContainerRequest req = new ContainerRequest(URI.create("http://localhost/"),
                URI.create("http://localhost/" + path), "GET", null, new MapPropertiesDelegate(), null);
        if (user != null) {
            // Both headers are always set together, so every authenticated request here is for
            // customer 77.
            req.header("user", user).header("customer", "77");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // get waits for the response; the body has been written into out by then.
        ContainerResponse res = app.apply(req, out).get();
        assertEquals(status, res.getStatus());
        return out.toString("UTF-8");
    }

    @Test
    public void filtersAuthenticateAuthorizeAndWriteJson() throws Exception {
        DmjCoreErr err = DmjCoreErr.getInstance();
        // similar compares JSON content regardless of key order. Without a user header the error
        // body is returned in place of the resource's output.
        assertTrue(err.unauthenticated.toJSONObject().similar(new JSONObject(get("out/obj", null, 401))));
        assertTrue(err.unauthorized.toJSONObject().similar(new JSONObject(get("ids/3", "5", 401))));
        assertEquals("77 5 ok/3 3", get("ok/3", "5", 200));
        assertEquals("{\"a\":1}", get("out/obj", "5", 200));
        assertEquals("{\"b\":2}", get("out/type", "5", 200));
        assertEquals("{\"n\":1}", get("out/plain", "5", 200));
    }
}
