package org.apache.http.entity;

import org.apache.http.HttpEntity;

/** Stand-in for the legacy Apache HTTP type that Volley's BaseHttpStack names; see org.apache.http.client.HttpClient. */
public class BasicHttpEntity implements HttpEntity {
}
