/*
 * Wraps an Apache XML-RPC client that is bound to one server URL. call passes a method name and
 * its positional parameters straight to execute and returns the server's raw reply. Converting
 * that reply and filling a Result is left to callers.
 */
package app.core.api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;

/** The forum server's XML-RPC endpoint. */
public class ForumApi {

    /** The outcome of a forum call: the data on success, else the server's message. */
    public static class Result<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public final XmlRpcClient client = new XmlRpcClient();

    /**
     * A badly formed url throws MalformedURLException here, before any client is configured.
     */
    public ForumApi(String url) throws MalformedURLException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        // Both timeouts are in milliseconds: ten seconds to connect and twenty to wait for a
        // reply.
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(20000);
        client.setConfig(config);
    }

    public Object call(String method, Object... params) throws XmlRpcException {
        return client.execute(method, params);
    }
}
