/*
 * Client for the chat v1 endpoints on the Google API client library. match, cancel and report each
 * wrap their request model in a POST request, run the client's initializer on it and return it for
 * the caller to execute. Only match parses a reply, into a MatchResponse. Cancel and Report
 * declare Void and ignore the reply body.
 */
package com.server.chat.api;

import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import com.server.chat.api.model.CancelRequest;
import com.server.chat.api.model.MatchRequest;
import com.server.chat.api.model.MatchResponse;
import com.server.chat.api.model.ReportRequest;

import java.io.IOException;

/**
 * Service definition for chat (v1): the older random chat.
 */
public class ChatApi extends AbstractGoogleJsonClient {

  /**
   * A request's URL joins root, service path and method path; for example, match ends in
   * "chat/v1/match".
   */
  public static final String DEFAULT_ROOT_URL = "https://api.example/_ah/api/";
  public static final String DEFAULT_SERVICE_PATH = "chat/v1/";

  ChatApi(Builder builder) {
    super(builder);
  }

  /** POST chat/v1/match */
  public Match match(MatchRequest content) throws IOException {
    Match result = new Match(content);
    // initialize applies any GoogleClientRequestInitializer set on the builder; the request is
    // sent only when execute is called.
    initialize(result);
    return result;
  }

  public class Match extends AbstractGoogleJsonClientRequest<MatchResponse> {
    protected Match(MatchRequest content) {
      // The reply JSON is parsed into a MatchResponse.
      super(ChatApi.this, "POST", "match", content, MatchResponse.class);
    }
  }

  /** POST chat/v1/cancel */
  public Cancel cancel(CancelRequest content) throws IOException {
    Cancel result = new Cancel(content);
    initialize(result);
    return result;
  }

  public class Cancel extends AbstractGoogleJsonClientRequest<Void> {
    protected Cancel(CancelRequest content) {
      // Void.class means the reply body is not parsed, so success is judged only by the request
      // not throwing.
      super(ChatApi.this, "POST", "cancel", content, Void.class);
    }
  }

  /** POST chat/v1/report */
  public Report report(ReportRequest content) throws IOException {
    Report result = new Report(content);
    initialize(result);
    return result;
  }

  public class Report extends AbstractGoogleJsonClientRequest<Void> {
    protected Report(ReportRequest content) {
      super(ChatApi.this, "POST", "report", content, Void.class);
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
      // The final false disables the legacy data wrapper, so bodies are bare JSON objects.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, initializer, false);
    }

    @Override
    public ChatApi build() {
      return new ChatApi(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // Each override narrows the return type. super returns this same builder, so the cast holds
      // and chained calls stay on Builder.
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
