/*
 * Looks up service base URIs for an account, optionally for one service, and gives them to the
 * callback as a map from service name to base URI. execute picks the URL by whether a service ID
 * is set, sends a GET request through HttpHandler.send, and the listener parses the JSON reply. A
 * reply with a "baseURIs" array is read as a list of entries, and any other object is read as a
 * single entry. An empty list, an empty body, malformed JSON and transport errors all end in
 * onError.
 */
package app.request2;

import java.util.HashMap;
import java.util.List;

import app.content.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

import http.HttpRequest;
import http.GetRequest;

import app.http2.HttpHandler;
import app.tracing.TraceType;

import core.Callback2;
import core.Command;

public class CsdsDomainsRequest implements Command
{
    private Callback2<HashMap<String, String>, Exception> callback;
    /**
     * serviceId is "" when the four-argument constructor is used, and that selects the
     * account-wide URL in execute.
     */
    private String accountId, serviceId, domain;
    private List<String> headers;

    public CsdsDomainsRequest(String csdsDomain, String accountId, List<String> headers, Callback2<HashMap<String, String>, Exception> callback) {
        this(csdsDomain, accountId, "", headers, callback);

    }

    public CsdsDomainsRequest(String csdsDomain, String accountId, String serviceId, List<String> headers, Callback2<HashMap<String, String>, Exception> callback) {
        this.callback = callback;
        this.accountId = accountId;
        this.headers = headers;
        this.domain = csdsDomain;
        this.serviceId = serviceId;

    }

    /**
     * Reads "service" and "baseURI" from each element, and optString turns a missing key into an
     * empty string. If a service name repeats, the later URI replaces the earlier one in the map.
     */
    private HashMap<String, String> parseServices(JSONArray array) {
        final HashMap<String, String> services = new HashMap<>(array.length());
        for (int i=0; i < array.length(); i++) {
            JSONObject service = array.optJSONObject(i);
            String serviceName = service.optString("service");
            String tempBaseURI = service.optString("baseURI");
            Logger.INSTANCE.debug("CSDSRequest", "serviceName: " + serviceName + " : "+tempBaseURI);
            services.put(serviceName, tempBaseURI);
        }
        return services;
    }

    @Override
    public void execute() {
        String url;
        // With no serviceId the path ends in /service/baseURI.json; with serviceId "abc" it
        // becomes /service/abc/baseURI.json.
        if (StringUtils.isEmpty(serviceId)) {
            url = String.format("https://%1$s/csdr/account/%2$s/service/baseURI.json?version=1.0", domain, accountId);
        }
        else {
            url = String.format("https://%1$s/csdr/account/%2$s/service/%3$s/baseURI.json?version=1.0", domain, accountId,serviceId);
        }
        HttpRequest request = new GetRequest(url, TraceType.CSDS_DOMAINS_REQ);
        request.setTimeout(30000);
        request.setTags(headers);

        request.setListener(new Callback2<String, Exception>() {

            @Override
            public void onError(Exception error) {
                Logger.INSTANCE.warnError("CSDSRequest", "CSDS failed! url = "+url+". error: ", error);
                callback.onError(error);
            }

            @Override
            public void onSuccess(String response) {
                if ( !StringUtils.isEmpty(response)) {
                    try {
                        JSONObject serverResponseObject = new JSONObject(response);
                        JSONArray baseUriArray;
                        if(serverResponseObject.has("baseURIs")) {
                            baseUriArray = serverResponseObject.optJSONArray("baseURIs");
                        }
                        else
                        {
                           // A reply without "baseURIs" is wrapped as a one-element array, so a
                           // single-service reply goes through the same parsing loop.
                           baseUriArray = new JSONArray().put(serverResponseObject);
                        }

                        // Zero entries are reported as a failure, so the callback never gets an
                        // empty map.
                        if (baseUriArray.length() == 0) {
                            callback.onError(new Exception("CSDS response: Brand not found. url = " + url));
                        } else {
                            final HashMap<String, String> services = parseServices(baseUriArray);
                            callback.onSuccess(services);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON goes to onError with the parse exception itself as the
                        // error.
                        callback.onError(e);
                    }
                }
                else {
                    callback.onError(new Exception("CSDS response: csdsString is empty"));
                }
            }
        });
        HttpHandler.send(request);
    }
}
