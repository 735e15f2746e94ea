package content;

import http.Request;

import stream.Response;

import task.Executor;

/**
 * Body of an HTTP request.
 *
 * @param <T> type of the body
 */
public interface HttpContent<T> {

  /**
   * Returns the content type.
   */
  String getContentType();

  /**
   * Returns the content length.
   */
  int length();

  /**
   * Writes the content for the given request.
   */
  void write(Request request, Response response, Executor executor);
}
