package org.apache.http;

/** Stand-in for the legacy Apache HTTP type that Volley's BaseHttpStack names; see org.apache.http.client.HttpClient. */
public interface StatusLine {
}
