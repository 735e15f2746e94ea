/*
 * Client for the strangerChat v1 service, which has the single endpoint sendMsg. The call wraps a
 * CallServiceIncomingMsg in a POST request, runs the client's initializer on it and returns it
 * unsent for the caller to execute. The reply type is Void, so only the request's success or
 * failure matters.
 */
package com.daltalor.strangerchat.backend.strangerChat;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for strangerChat (v1).
 */
public class StrangerChat extends AbstractGoogleJsonClient {

  /**
   * A request's URL joins root, service path and method path, ending in "strangerChat/v1/sendMsg".
   */
  public static final String DEFAULT_ROOT_URL = "https://api.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "strangerChat/v1/";

  StrangerChat(Builder builder) {
    super(builder);
  }

  /** POST strangerChat/v1/sendMsg */
  public SendMsg sendMsg(com.daltalor.strangerchat.backend.strangerChat.model.CallServiceIncomingMsg content) throws IOException {
    SendMsg result = new SendMsg(content);
    // Applies the builder's request initializer, if any, before the caller executes the request.
    initialize(result);
    return result;
  }

  public class SendMsg extends AbstractGoogleJsonClientRequest<Void> {
    protected SendMsg(com.daltalor.strangerchat.backend.strangerChat.model.CallServiceIncomingMsg content) {
      // Void.class tells the library not to parse a reply body.
      super(StrangerChat.this, "POST", "sendMsg", content, Void.class);
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // The last argument, false, turns off the legacy data wrapper for JSON bodies.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public StrangerChat build() {
      return new StrangerChat(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // super returns this builder, so the cast holds and setter chains keep the Builder type.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer initializer) {
      return (Builder) super.setGoogleClientRequestInitializer(initializer);
    }
  }
}
