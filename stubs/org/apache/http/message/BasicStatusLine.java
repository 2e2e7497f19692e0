package org.apache.http.message;

import org.apache.http.StatusLine;

/** Stand-in for the legacy Apache HTTP type that Volley's BaseHttpStack names; see org.apache.http.client.HttpClient. */
public class BasicStatusLine implements StatusLine {
}
