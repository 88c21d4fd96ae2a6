/*
 * Stand-in routes every screen leans on (part of the app.example stand-in, see StandIn): /api/me,
 * which names the member the session cookie signs in ({"user": null} when signed out), and the
 * helpers other areas use to open and close a session the way the real server's Set-Cookie does;
 * and the site's artwork: any .webp/.jpg/.png path outside /api/ that no route claims gets a
 * placeholder picture (a gradient coloured from the path), since the real art is not here.
 */
package vip.wuven.standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public final class CoreRoutes {
  /** Member record fields that never leave the stand-in. */
  private static final String[] PRIVATE = {"password", "devices", "sessions"};

  /** Placeholder pictures already drawn, by path. */
  private static final Map<String, byte[]> ART = new HashMap<>();

  private CoreRoutes() {}

  /** A placeholder picture for an artwork path, or null when path is not one. */
  static Reply artwork(String path) throws java.io.IOException {
    if (path.startsWith("/api/") || !path.matches("/[A-Za-z0-9/_.-]+\\.(?:webp|jpe?g|png)")) {
      return null;
    }
    byte[] png = ART.get(path);
    if (png == null) {
      System.setProperty("java.awt.headless", "true");
      int hash = path.hashCode();
      float hue = (hash & 0xff) / 255f;
      BufferedImage image = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
      Graphics2D paint = image.createGraphics();
      paint.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      paint.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, .45f, .42f), 640, 400,
          Color.getHSBColor((hue + .12f) % 1, .55f, .16f)));
      paint.fillRect(0, 0, 640, 400);
      paint.setColor(Color.getHSBColor((hue + .5f) % 1, .25f, .85f));
      paint.fillOval(380 + (hash >>> 8 & 63), 60 + (hash >>> 14 & 63), 150, 150);
      paint.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      png = out.toByteArray();
      ART.put(path, png);
    }
    return Reply.bytes(png, "image/png");
  }

  public static void register(Routes routes) {
    routes.get("/api/me", req -> State.obj("user",
        req.member == null ? JSONObject.NULL : publicMember(req, req.member)));
  }

  /** The member as the app sees it: the record without its private fields, texts localized. */
  public static JSONObject publicMember(Req req, JSONObject member) {
    JSONObject out = req.localObject(member);
    for (String name : PRIVATE) out.remove(name);
    return out;
  }

  /**
   * Signs userId in: opens a session and sets the member cookie (and a device cookie when the
   * app has none) on reply, as NativeSession accepts them.
   */
  public static Reply signIn(Req req, String userId, Reply reply) {
    String token = req.state.signIn(userId);
    reply.cookie(State.MEMBER_COOKIE, token, 30L * 24 * 60 * 60);
    if (!req.cookies.containsKey(State.DEVICE_COOKIE)) {
      reply.cookie(State.DEVICE_COOKIE, State.hex(32), 400L * 24 * 60 * 60);
    }
    return reply;
  }

  /** Closes the request's session and clears the member cookie on reply. */
  public static Reply signOut(Req req, Reply reply) {
    req.state.signOut(req.token);
    return reply.cookie(State.MEMBER_COOKIE, "", 0);
  }
}
