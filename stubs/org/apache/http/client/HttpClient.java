package org.apache.http.client;

/**
 * Stand-in for the Apache HTTP client of Android's optional legacy library, which Robolectric's
 * SDK 35 jar lacks. Volley names it and the other org.apache.http stand-ins only in code it never
 * runs on SDK 9 and later (HttpClientStack, BaseHttpStack.performRequest), but the JVM's verifier
 * loads them to check the types; so they have no members.
 */
public interface HttpClient {
}
