/*
 * The app.example stand-in's route table (see StandIn). Each area's XxxRoutes.register(routes)
 * adds its routes here with get/post/put/patch/delete/any(pattern, handler). A pattern is a path
 * whose {name} segments match one segment (read with req.param("name")) and whose last segment
 * may be {name*} for the rest of the path. The first route that matches path and method wins.
 */
package vip.wuven.standin;

import java.util.ArrayList;
import java.util.List;

public final class Routes {
  /** What a route does with a request: returns a JSONObject (200), a Reply, or null (204). */
  @FunctionalInterface
  public interface Handler {
    Object answer(Req req) throws Exception;
  }

  private static final class Route {
    final String method;
    final String[] parts;
    final Handler handler;

    Route(String method, String pattern, Handler handler) {
      this.method = method;
      this.parts = pattern.split("/", -1);
      this.handler = handler;
    }

    boolean matches(String path, Req req) {
      String[] segments = path.split("/", -1);
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i];
        if (part.startsWith("{") && part.endsWith("*}")) {
          if (i >= segments.length) return false;
          if (req != null) {
            req.params.put(part.substring(1, part.length() - 2),
                String.join("/", java.util.Arrays.copyOfRange(segments, i, segments.length)));
          }
          return true;
        }
        if (i >= segments.length) return false;
        if (part.startsWith("{") && part.endsWith("}")) {
          if (segments[i].isEmpty()) return false;
          if (req != null) req.params.put(part.substring(1, part.length() - 1), segments[i]);
        } else if (!part.equals(segments[i])) {
          return false;
        }
      }
      return parts.length == segments.length;
    }
  }

  /** Routes in registration order. */
  private final List<Route> routes = new ArrayList<>();

  public Routes get(String pattern, Handler handler) { return add("GET", pattern, handler); }

  public Routes post(String pattern, Handler handler) { return add("POST", pattern, handler); }

  public Routes put(String pattern, Handler handler) { return add("PUT", pattern, handler); }

  public Routes patch(String pattern, Handler handler) { return add("PATCH", pattern, handler); }

  public Routes delete(String pattern, Handler handler) { return add("DELETE", pattern, handler); }

  /** Any method; the handler reads req.method. */
  public Routes any(String pattern, Handler handler) { return add("*", pattern, handler); }

  private Routes add(String method, String pattern, Handler handler) {
    routes.add(new Route(method, pattern, handler));
    return this;
  }

  /**
   * The handler for this request (path parameters filled in), or null: then status405 tells
   * whether the path exists under another method.
   */
  Handler find(Req req) {
    for (Route route : routes) {
      if ((route.method.equals("*") || route.method.equals(req.method))
          && route.matches(req.path, null)) {
        req.params.clear();
        route.matches(req.path, req);
        return route.handler;
      }
    }
    return null;
  }

  boolean pathKnown(String path) {
    for (Route route : routes) {
      if (route.matches(path, null)) return true;
    }
    return false;
  }
}
