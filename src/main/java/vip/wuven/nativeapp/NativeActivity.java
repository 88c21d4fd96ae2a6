/*
 * The one activity every screen is built on; MainActivity extends it. onCreate builds the shell in
 * code: a backdrop (the room picture under NativeBackdrop's shade), a padded shell frame holding
 * the content area, a decoration layer, the pet layer and the header and dock of
 * NativePlatformChrome, and on top of everything the overlay host that the drawer, the search and
 * the films attach to. It then shows tab 0, the home screen. The five dock tabs are home, explore,
 * experts, activities and me; each is a ScrollView built on first use and kept while it stays
 * current. Detail pages stack above the tab in the same content frame: only the top page is in
 * the window, so a page covered by another leaves it and is attached again (its attach listeners
 * run) when back() pops the one above. Screens talk to
 * the API through one NativeApi that onDestroy closes, and build views through the helpers here
 * (dp, t, label, column, panel, card, action, glass …) so they share the theme. Outside hand-offs
 * (notification links, the Google return link, launcher shortcuts, pickers, permission answers
 * and the back key) all come in here and are routed to the screen classes.
 */
package vip.wuven.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

import vip.wuven.android.NativeDeviceBridge;
import vip.wuven.android.Widgets;

public class NativeActivity extends Activity {
  /**
   * The shell's own preferences file. NativeReminders, WidgetLook and NativeCallAlerts read its
   * "language" entry as the fallback below the appearance store's, so the name stays fixed.
   */
  private static final String STORE = "vip.wuven.nativeapp.NativeActivity";
  private static final String LANGUAGE = "language";
  /** The extra that notifications (Push, NativeReminders, NativeCallAlerts) carry their link in. */
  private static final String LINK = "vip.wuven.android.url";
  /** Request codes of this class; NativeAirwallexCheckout keeps 8735 and NativeDevices 412/413. */
  private static final int PICK_MEDIA = 8731;
  private static final int CREATE_DOCUMENT = 8732;
  private static final int TOOLKIT_DOCUMENT = 8733;
  private static final int MICROPHONE = 8734;
  /** Extra dp below the dock's own height, so the last row of a page clears the floating dock. */
  private static final int DOCK_ROOM = NativePlatformChrome.DOCK_HEIGHT + 28;
  /**
   * The activity that onFcmTokenChanged reaches; weak so a finished activity is not kept alive.
   */
  private static WeakReference<NativeActivity> live = new WeakReference<>(null);

  /** The card checkout, shared by booking, Inside Me and Maya; fed by onActivityResult. */
  final NativeAirwallexCheckout airwallexCheckout = new NativeAirwallexCheckout(this);
  /**
   * Set when the drawer's introduction card is dismissed; NativePlatformDrawer falls back to it
   * until the stored flag exists.
   */
  boolean drawerIntroDismissed;

  private NativeApi api;
  /** Theme and season the current shell was built with; rebuild replaces both. */
  private NativeTheme theme;
  private NativeChristmas.Season season;
  /** "zh-CN", "zh-TW" or "en", fixed for the life of the current shell. */
  private String language;
  private NativePresentation presentation;
  private NativeLibrary library;
  private NativeMember member;
  private NativeHome home;
  private NativeCallCenter calls;
  private NativeDevices devices;
  /** Reused while drawnFor(this) holds, so the chat keeps its thread between openings. */
  private NativeCompanion companion;
  private NativeVoiceRecorder recorder;

  private FrameLayout root;
  private FrameLayout backdrop;
  private NativeBackdrop.Photo scenery;
  /** Theme, scene and room flag of the picture last asked for, so equal requests are skipped. */
  private String sceneShown;
  private FrameLayout shell;
  private FrameLayout content;
  private FrameLayout decor;
  private FrameLayout petLayer;
  private FrameLayout overlays;
  private NativePlatformChrome chrome;
  private NativePlatformDrawer drawer;
  private NativePlatformPet pet;
  /** Tab pages by dock index, built on first use; null once invalidated. */
  private final ScrollView[] tabs = new ScrollView[5];
  /** Detail pages above the current tab, oldest first. */
  private final List<Page> pages = new ArrayList<>();
  private int tab = -1;
  /** The overlay that registered itself through overlayShown, and how to close it. */
  private View overlay;
  private Runnable overlayClose;
  /** True while the home catalog shows a category other than the overview. */
  private boolean homeAway;
  /** Set when the season changed under a detail page; the shell is rebuilt on return to a tab. */
  private boolean shellStale;
  private int unread;
  private String presentationSeen = "";
  private boolean presentationFailed;
  /** Callbacks parked for pickers and the microphone prompt, each until its answer arrives. */
  private Consumer<Uri> mediaChosen;
  private Consumer<Uri> documentCreated;
  private Consumer<Uri> toolkitChosen;
  private Consumer<Boolean> microphoneAnswer;
  /** The first-use tour's start, posted when the window gets focus. */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable tourStart = () -> {
    if (hasWindowFocus() && homeFree() && !NativeGuideTour.seen(this)) {
      NativeGuideTour.start(this);
    }
  };

  /** One detail page: its title, backdrop scene, highlighted dock tab and views. */
  private static final class Page {
    final String title;
    final String scene;
    final int tab;
    final View view;
    final NativeWebScreen web;

    Page(String title, String scene, int tab, View view, NativeWebScreen web) {
      this.title = title;
      this.scene = scene;
      this.tab = tab;
      this.view = view;
      this.web = web;
    }
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    live = new WeakReference<>(this);
    api = new NativeApi(this);
    language = storedLanguage();
    presentation = new NativePresentation(this);
    library = new NativeLibrary(this);
    member = new NativeMember(this, library);
    home = new NativeHome(this, library);
    calls = new NativeCallCenter(this);
    devices = new NativeDevices(this);
    presentation.listen(this::presentationRead);
    build();
    select(0);
    presentation.refresh(false);
    NativeChristmas.refresh(this, false);
    NativeWelcome.start(this);
    // A recreated activity already handled its launch intent.
    if (saved == null) handle(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handle(intent);
  }

  @Override protected void onResume() {
    super.onResume();
    live = new WeakReference<>(this);
    calls.start();
    for (Page page : pages) if (page.web != null) page.web.resume();
    presentation.refresh(false);
    chrome.refreshBadges(false);
    NativeChristmas.refresh(this, false);
    devices.refresh(false);
    refreshUnread();
  }

  @Override protected void onPause() {
    calls.stop();
    for (Page page : pages) if (page.web != null) page.web.pause();
    if (recorder != null && recorder.isRecording()) recorder.cancel();
    super.onPause();
  }

  @Override protected void onDestroy() {
    for (Page page : new ArrayList<>(pages)) if (page.web != null) page.web.close();
    pages.clear();
    if (companion != null) companion.close();
    if (recorder != null) recorder.cancel();
    api.close();
    if (live.get() == this) live = new WeakReference<>(null);
    super.onDestroy();
  }

  /**
   * The window gets focus back whenever nothing stands in front of it: the cue for the one-time
   * guide tour, which starts for a user who has not seen it once home is free. It waits longer
   * than NativeWelcome's steps, so the welcome and consent sheets come first.
   */
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // The 1.5 s count from the last time the window got focus: a pending start is dropped.
    main.removeCallbacks(tourStart);
    if (focused && !NativeGuideTour.seen(this)) main.postDelayed(tourStart, 1500);
  }

  @SuppressWarnings("deprecation")
  @Override public void onBackPressed() {
    back();
  }

  /** Google's return link first, then a notification's link, then a view link (shortcuts). */
  private void handle(Intent intent) {
    if (intent == null || member.onGoogleReturn(intent)) return;
    String link = intent.getStringExtra(LINK);
    Uri target = link != null ? Uri.parse(link)
        : Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
    // Links from outside are followed only to the platform itself or the app's own schemes.
    if (target != null && trusted(target)) openLink(target);
  }

  private static boolean trusted(Uri uri) {
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if ("wuven".equals(scheme) || "wuven-app".equals(scheme)) return true;
    try {
      NativeApi.sameOrigin(uri.toString());
      return true;
    } catch (IllegalArgumentException untrusted) {
      return false;
    }
  }

  // ── shell ───────────────────────────────────────────────────────────────────────────────

  /** Builds every shell view for the current theme, season and language. */
  @SuppressWarnings("deprecation")
  private void build() {
    theme = NativeTheme.current(this);
    season = NativeChristmas.season(this);
    NativeToolStudio.paint(theme);
    NativeLibraryArt.paint(theme);
    NativeMemberSurface.paint(theme);
    getWindow().setBackgroundDrawable(new ColorDrawable(theme.background));
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);

    root = new FrameLayout(this);
    backdrop = new FrameLayout(this);
    backdrop.setBackgroundColor(theme.background);
    backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    scenery = new NativeBackdrop.Photo(this);
    backdrop.addView(scenery, match());
    View shade = new View(this);
    shade.setBackground(NativeBackdrop.shade(theme, NativeChristmas.dressed(this)));
    backdrop.addView(shade, match());
    root.addView(backdrop, match());
    sceneShown = null;

    // The shell takes the system bar insets as padding; the backdrop above stays full-bleed.
    shell = new FrameLayout(this);
    shell.setClipChildren(false);
    shell.setClipToPadding(false);
    root.addView(shell, match());
    content = new FrameLayout(this);
    shell.addView(content, match());
    decor = new FrameLayout(this);
    decor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    if (season.snow && !theme.light) decor.addView(new NativeChristmas.Snow(this), match());
    shell.addView(decor, match());
    petLayer = new FrameLayout(this);
    petLayer.setClipChildren(false);
    petLayer.setPadding(0, dp(NativePlatformChrome.HEADER_HEIGHT), 0,
        dp(NativePlatformChrome.DOCK_HEIGHT + 10));
    shell.addView(petLayer, match());
    chrome = new NativePlatformChrome(this, shell, tabNames(), backdrop, content, decor);
    chrome.showExplore(presentation.toolsEnabled());
    overlays = new FrameLayout(this);
    root.addView(overlays, match());
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT < 30) {
        // Before API 30 the system window insets already include the keyboard.
        shell.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        chrome.keyboard(insets.getSystemWindowInsetBottom() > insets.getStableInsetBottom());
        return insets;
      }
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout());
      Insets ime = insets.getInsets(WindowInsets.Type.ime());
      shell.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
      chrome.keyboard(insets.isVisible(WindowInsets.Type.ime()));
      return insets;
    });
    setContentView(root);
    if (Build.VERSION.SDK_INT >= 30) {
      // Edge to edge: the shell pads itself from the insets above. Light themes get dark bar icons.
      getWindow().setDecorFitsSystemWindows(false);
      WindowInsetsController bars = getWindow().getInsetsController();
      int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
      if (bars != null) bars.setSystemBarsAppearance(theme.light ? light : 0, light);
    }

    drawer = null;
    overlay = null;
    overlayClose = null;
    pages.clear();
    for (int index = 0; index < tabs.length; index++) tabs[index] = null;
    tab = -1;
    presentationSeen = presentation.signature();
    presentationFailed = presentation.failed();
    shellStale = false;
    placePet();
  }

  /**
   * Builds the shell again for a changed theme, season or language, keeping the tab; open
   * detail pages and overlays are dropped.
   */
  private void rebuild() {
    int keep = Math.max(0, tab);
    for (Page page : new ArrayList<>(pages)) if (page.web != null) page.web.close();
    if (companion != null && !companion.drawnFor(this)) companion.close();
    build();
    select(keep);
    chrome.unread(unread);
    chrome.refreshBadges(true);
  }

  private String[] tabNames() {
    return new String[]{
        t("首页", "首頁", "Home"),
        t("探索", "探索", "Explore"),
        t("达人", "達人", "Experts"),
        t("活动", "活動", "Activities"),
        t("我的", "我的", "Me")};
  }

  /** The room each tab sits in: the hall for home and activities. */
  private static String tabScene(int index) {
    switch (index) {
      case 1: return "library";
      case 2: return "tearoom";
      case 4: return "study";
      default: return "hall";
    }
  }

  private void placePet() {
    if (pet != null && pet.getParent() instanceof ViewGroup) {
      // The pet takes its speech bubble, a sibling in the layer, away as it leaves the window;
      // the siblings go first so the layer's children don't shift while the pet is removed.
      ViewGroup layer = (ViewGroup) pet.getParent();
      for (int i = layer.getChildCount() - 1; i >= 0; i--) {
        if (layer.getChildAt(i) != pet) layer.removeViewAt(i);
      }
      layer.removeView(pet);
    }
    pet = null;
    if (NativeTheme.petHidden(this)) return;
    pet = new NativePlatformPet(this);
    petLayer.addView(pet, pet.placement());
  }

  /**
   * The room picture: the Christmas room while it is on, otherwise the xiaodaren room named by
   * the scene (the hall by default) or the theme's own scene; the light theme has none.
   */
  private void showScene(String scene) {
    String key = theme.name + "/" + scene + "/" + season.room;
    if (scenery == null || key.equals(sceneShown)) return;
    sceneShown = key;
    String source = theme.light ? null : theme.xiaodaren()
        ? "asset:room-" + (scene == null || scene.isEmpty() ? "hall" : scene) + ".webp"
        : theme.scene;
    Runnable regular = () -> {
      if (source == null) {
        scenery.setImageDrawable(null);
        return;
      }
      // A room without its own picture falls back to the hall.
      api.image(scenery, source, 1600, chrome::invalidateBackdrop,
          source.startsWith("asset:room-") && !source.equals("asset:room-hall.webp")
              ? () -> api.image(scenery, "asset:room-hall.webp", 1600, chrome::invalidateBackdrop)
              : null);
    };
    if (season.room) NativeChristmas.showRoom(this, scenery, wideRoom(), regular);
    else regular.run();
  }

  // ── navigation ──────────────────────────────────────────────────────────────────────────

  /** Shows dock tab 0 home, 1 explore, 2 experts, 3 activities or 4 me, closing detail pages. */
  void select(int index) {
    if (index < 0 || index >= tabs.length || root == null || isDestroyed()) return;
    boolean again = index == tab && pages.isEmpty() && tabs[index] != null;
    dropPages();
    if (shellStale) {
      tab = index;
      rebuild();
      return;
    }
    if (again) {
      // Tapping the current tab returns it to its top, and home to its overview.
      tabs[index].smoothScrollTo(0, 0);
      if (index == 0) home.resetCategory();
      present();
      return;
    }
    if (tab >= 0 && tabs[tab] != null) {
      content.removeView(tabs[tab]);
      // Only the shown tab stays built, so a tab comes back fresh.
      tabs[tab] = null;
    }
    tab = index;
    if (index != 0) homeAway = false;
    renderTab(index);
    present();
  }

  /**
   * Builds (or rebuilds in place) the page of one tab; the page is attached before it fills,
   * unless a detail page covers the tab.
   */
  private void renderTab(int index) {
    ScrollView old = tabs[index];
    int at = old == null ? -1 : content.indexOfChild(old);
    if (old != null) content.removeView(old);
    ScrollView scroll = scroller();
    LinearLayout page = column();
    page.setPadding(dp(16), dp(NativePlatformChrome.HEADER_HEIGHT + 6), dp(16), dp(DOCK_ROOM));
    FrameLayout frame = new FrameLayout(this);
    frame.addView(page, new FrameLayout.LayoutParams(-1, -2));
    scroll.addView(frame, new FrameLayout.LayoutParams(-1, -2));
    // A tab under a detail page waits outside the window until present() shows it.
    if (pages.isEmpty()) content.addView(scroll, at < 0 ? 0 : at, match());
    tabs[index] = scroll;
    switch (index) {
      case 0: home.render(page); break;
      case 1: library.explore(page); break;
      case 2: library.experts(page); break;
      case 3: member.activities(page); break;
      default: member.profile(page); break;
    }
  }

  /** Makes the top page (or the tab) the one visible view and sets the chrome to match. */
  private void present() {
    if (root == null) return;
    if (pages.isEmpty() && tabs[tab] == null) renderTab(tab);
    Page top = pages.isEmpty() ? null : pages.get(pages.size() - 1);
    View shown = top == null ? tabs[tab] : top.view;
    for (int index = content.getChildCount() - 1; index >= 0; index--) {
      if (content.getChildAt(index) != shown) content.removeViewAt(index);
    }
    if (shown.getParent() == null) content.addView(shown, match());
    chrome.show(top == null, top == null ? tab : top.tab);
    setTitle(top == null ? tabNames()[tab] : top.title);
    showScene(top == null ? tabScene(tab) : top.scene);
    hideKeyboard();
  }

  void detail(String title, Consumer<LinearLayout> build) {
    detail(title, null, -1, build);
  }

  void detail(String title, String scene, Consumer<LinearLayout> build) {
    detail(title, scene, -1, build);
  }

  /**
   * Opens a page above the current one: a bar with Back and the title, then the column that
   * build fills. tab is the dock cell to highlight, or -1 for none.
   */
  void detail(String title, String scene, int tab, Consumer<LinearLayout> build) {
    if (root == null || isDestroyed()) return;
    ScrollView scroll = scroller();
    LinearLayout outer = column();
    outer.setPadding(dp(16), dp(6), dp(16), dp(DOCK_ROOM));
    outer.addView(bar(title), new LinearLayout.LayoutParams(-1, -2));
    LinearLayout page = column();
    outer.addView(page, new LinearLayout.LayoutParams(-1, -2));
    FrameLayout frame = new FrameLayout(this);
    frame.addView(outer, new FrameLayout.LayoutParams(-1, -2));
    scroll.addView(frame, new FrameLayout.LayoutParams(-1, -2));
    // The page is filled before it joins the window, so screens that start loading from their
    // attach listener (the shop's member pages, Inside Me) see that first attach.
    build.accept(page);
    push(new Page(title == null ? "" : title, scene, tab, scroll, null));
  }

  private void push(Page page) {
    // A page opened from an overlay (search, a film) shows in front of it, so the overlay closes.
    if (overlayClose != null) overlayClose.run();
    pages.add(page);
    present();
  }

  /** Back and title row at the top of a detail page. */
  private LinearLayout bar(String title) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(52));
    TextView back = label("‹", 28, ink(), false);
    back.setGravity(Gravity.CENTER);
    back.setContentDescription(t("返回", "返回", "Back"));
    back.setFocusable(true);
    back.setBackground(touchable(null, 22));
    back.setOnClickListener(view -> back());
    row.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
    TextView name = label(title == null ? "" : title, 17, ink(), false);
    name.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
    name.setSingleLine(true);
    name.setEllipsize(android.text.TextUtils.TruncateAt.END);
    name.setAccessibilityHeading(true);
    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1);
    nameParams.setMarginStart(dp(4));
    row.addView(name, nameParams);
    return row;
  }

  /**
   * One step back: an overlay closes first, then the drawer, then the web page's own history,
   * then the top detail page; on a tab, home leaves its category and other tabs go home.
   */
  void back() {
    if (root == null) return;
    if (overlayClose != null) {
      overlayClose.run();
      return;
    }
    if (drawer != null && drawer.close()) return;
    if (!pages.isEmpty()) {
      Page top = pages.get(pages.size() - 1);
      if (top.web != null && top.web.goBack()) return;
      pop(top);
      if (pages.isEmpty() && shellStale) rebuild();
      return;
    }
    if (tab != 0) {
      select(0);
      return;
    }
    if (home.resetCategory()) return;
    finish();
  }

  private void pop(Page page) {
    pages.remove(page);
    content.removeView(page.view);
    if (page.web != null) page.web.close();
    present();
  }

  private void dropPages() {
    for (Page page : new ArrayList<>(pages)) {
      pages.remove(page);
      content.removeView(page.view);
      if (page.web != null) page.web.close();
    }
  }

  FrameLayout overlayHost() {
    return overlays;
  }

  boolean overlayOpen() {
    return overlay != null || (drawer != null && drawer.isOpen());
  }

  /** An overlay registers its view and close action; null, null clears the registration. */
  void overlayShown(View view, Runnable close) {
    overlay = view;
    overlayClose = view == null ? null : close;
  }

  void openMenu() {
    if (overlay != null) return;
    if (drawer == null) drawer = new NativePlatformDrawer(this, library);
    drawer.show();
  }

  void drawerClosed(NativePlatformDrawer closed) {
    if (chrome != null) chrome.invalidateBackdrop();
  }

  void openSearch() {
    NativeSearch.open(this, library);
  }

  int unreadCount() {
    return unread;
  }

  /** Home is free for a prompt only on its overview with nothing above it. */
  boolean homeFree() {
    return root != null && !isFinishing() && tab == 0 && pages.isEmpty() && !homeAway
        && !overlayOpen() && !NativeSheet.anyOpen();
  }

  void homeCategoryChanged(boolean away) {
    homeAway = away;
  }

  /** Pull to refresh and Retry on home: home is rebuilt and the shared reads run again. */
  void refreshHome() {
    if (root == null) return;
    if (tabs[0] != null) renderTab(0);
    presentation.refresh(true);
    chrome.refreshBadges(true);
    refreshUnread();
  }

  void refreshPet() {
    if (root != null) placePet();
  }

  /** The session changed under the app: tabs are rebuilt and account-bound state is reread. */
  private void sessionChanged() {
    if (root == null) return;
    for (int index = 0; index < tabs.length; index++) {
      if (tabs[index] == null) continue;
      if (index == tab) renderTab(index);
      else {
        content.removeView(tabs[index]);
        tabs[index] = null;
      }
    }
    chrome.refreshBadges(true);
    refreshUnread();
    devices.refresh(true);
    NativeConsultCountdown.sweep(this, true);
  }

  /** After sign-out, a removed device or a deleted account: the account's pages close. */
  void refreshProfile() {
    dropPages();
    sessionChanged();
    present();
  }

  void webSessionChanged() {
    sessionChanged();
  }

  /** Runs after a confirmed sign-in, then continues with what the sign-in was for. */
  void signedIn(Runnable then) {
    sessionChanged();
    if (then != null) then.run();
  }

  /** Home's personal card and almanac depend on the birth profile. */
  void birthProfileChanged() {
    if (root != null && tabs[0] != null) renderTab(0);
  }

  private void presentationRead() {
    if (root == null) return;
    chrome.showExplore(presentation.toolsEnabled());
    String signature = presentation.signature();
    boolean failed = presentation.failed();
    if (!signature.equals(presentationSeen) || failed != presentationFailed) {
      presentationSeen = signature;
      presentationFailed = failed;
      if (tabs[tab] != null) renderTab(tab);
    }
    home.presentationRead();
    NativePlatformNotices.offer(this);
  }

  void seasonRead() {
    if (root == null) return;
    NativeChristmas.Season next = NativeChristmas.season(this);
    boolean themeChanged = NativeTheme.current(this) != theme;
    if (!themeChanged && next.signature().equals(season.signature())) return;
    if (pages.isEmpty() && overlay == null && !NativeSheet.anyOpen()) rebuild();
    else shellStale = true;
  }

  void backdropChanged() {
    if (chrome != null) chrome.invalidateBackdrop();
  }

  View[] backdropSurfaces() {
    return new View[]{backdrop, content, decor};
  }

  void applyTheme(String name) {
    NativeTheme.choose(this, name);
    rebuild();
    Widgets.refreshAll(this);
  }

  private void refreshUnread() {
    get("/api/me", me -> {
      JSONObject user = me.optJSONObject("user");
      String id = user == null ? "" : user.optString("userId");
      if (id.isEmpty()) {
        setUnread(0);
        return;
      }
      memberRequest(id, "GET", "/api/chat", null, chat -> {
        if (chat.optInt("_httpStatus") == 200) setUnread(chat.optInt("unreadTotal"));
      }, ignored -> {});
    }, ignored -> {});
  }

  private void setUnread(int count) {
    unread = Math.max(0, count);
    if (chrome != null) chrome.unread(unread);
    if (drawer != null) drawer.unreadChanged();
  }

  // ── routes ──────────────────────────────────────────────────────────────────────────────

  void openHomeSignIn() {
    member.openLogin();
  }

  void openHomeSignIn(Runnable then) {
    member.openLoginAfter(then);
  }

  void openRegistration() {
    member.openRegistration();
  }

  void openBookings() {
    member.openBookings();
  }

  void openSettings() {
    member.openSettings();
  }

  void openHelp() {
    member.openHelp();
  }

  void openNotices() {
    new NativePlatformNotices(this).show();
  }

  void openDeviceSettings() {
    devices.open();
  }

  void openShop() {
    new NativeShop(this).open();
  }

  void openShopOrders() {
    new NativeShop(this).openOrders();
  }

  void openExperiences() {
    new NativePersonalTools(this).openRecords();
  }

  void openGrowth(String campaign) {
    new NativeGrowth(this).open(campaign);
  }

  void openMayaReading(String birthDate) {
    new NativeMayaReading(this).open(birthDate == null ? "" : birthDate);
  }

  void openToolkit(String tab) {
    new NativeToolkit(this).open(tab);
  }

  /** The Wuwu letter (心境探寻), seeded with an optional question. */
  void openWuwu(String question) {
    NativeWuwuAi.open(this, question);
  }

  /** The Wuwu AI chat, with an optional first question. */
  void openAi(String question) {
    NativeWuwuChat.open(this, question);
  }

  void inbox(String conversationId) {
    new NativeInbox(this).open(conversationId);
  }

  boolean canAcceptCall() {
    return calls.canAccept();
  }

  void companion() {
    companion(null, null);
  }

  void companion(String petId) {
    companion(petId, null);
  }

  /** The companion chat dialog with the given pet, optionally with a draft question. */
  void companion(String petId, String draft) {
    if (companion == null || !companion.drawnFor(this)) {
      if (companion != null) companion.close();
      companion = new NativeCompanion(this);
    }
    if (pet != null) pet.setVisibility(View.INVISIBLE);
    companion.open(petId, draft);
  }

  void companionClosed() {
    if (pet != null) pet.setVisibility(View.VISIBLE);
  }

  /**
   * Opens a tool by id: the tool studio's tools (also as "legacy:<id>"), tarot, mood, journal
   * ("journal:<prompt>"), quizzes ("quiz:<id>"), the library's pages and Inside Me; an unknown id
   * shows the explore tab.
   */
  void openTool(String id) {
    String tool = id == null ? "" : id.trim();
    if (tool.startsWith("legacy:")) tool = tool.substring("legacy:".length());
    if (tool.startsWith("journal:")) {
      new NativePersonalTools(this).openJournal(tool.substring("journal:".length()));
      return;
    }
    if (tool.startsWith("quiz:")) {
      new NativePersonalTools(this).openQuiz(tool.substring("quiz:".length()));
      return;
    }
    switch (tool) {
      case "tarot": new NativeDailyTarot(this).openReflection(); return;
      case "mood": new NativePersonalTools(this).openMood(); return;
      case "journal": new NativePersonalTools(this).openJournal(); return;
      case "quiz":
      case "quizzes": new NativePersonalTools(this).openQuiz(""); return;
      case "decision": library.openDecision(); return;
      case "explore":
      case "reflection": library.openReflection(); return;
      case "today": library.openDailyMessage(); return;
      case "methods": library.openMethods(); return;
      case "library": library.openKnowledge(); return;
      case "deep-readings": library.readingCatalog(); return;
      case "inside-me": new NativeInsideMe(this).open(); return;
      case "maya-personal-reading": openMayaReading(null); return;
      case "toolkit": openToolkit(null); return;
      case "focus": openToolkit("focus"); return;
      case "wuwu": openWuwu(null); return;
      default: break;
    }
    if (NativeToolStudio.supports(tool)) new NativeToolStudio(this).open(tool);
    else select(1);
  }

  /**
   * Follows a link inside the app: platform pages by their page parameter (and /chat links to
   * the call center and inbox); a platform path without a native screen opens in the web screen
   * and any other address in the browser.
   */
  void openLink(Uri uri) {
    if (uri == null || root == null) return;
    String path = uri.getPath() == null ? "" : uri.getPath();
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    // wuven://chat?… and https://…/chat?… are the same link.
    if ("/chat".equals(path) || (!scheme.startsWith("http") && "chat".equals(uri.getHost()))) {
      calls.chatLink(uri);
      return;
    }
    String page = uri.getQueryParameter("page");
    if (page == null && (path.isEmpty() || "/".equals(path))) page = "home";
    if (page == null) {
      if (platform(uri)) {
        openWeb(path + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery()), "");
      } else if (scheme.startsWith("http")) {
        browser(uri);
      }
      return;
    }
    String section = value(uri, "section");
    switch (page) {
      case "home":
      case "journal":
        select(0);
        break;
      case "tools": {
        String tool = value(uri, "tool");
        String order = value(uri, "maya_order");
        if ("maya-personal-reading".equals(tool) && !order.isEmpty()) {
          new NativeMayaReading(this).openOrder(order, value(uri, "request"));
        } else if (!tool.isEmpty()) {
          openTool(tool);
        } else {
          select(1);
        }
        break;
      }
      case "advisors":
      case "discover": {
        String advisor = value(uri, "advisor");
        select(2);
        if (!advisor.isEmpty()) library.openAdvisor(advisor);
        break;
      }
      case "activities": {
        String activity = value(uri, "activity");
        select(3);
        if (!activity.isEmpty()) member.openPublishedActivity(activity);
        break;
      }
      case "orders": {
        String booking = value(uri, "booking");
        if (!booking.isEmpty()) new NativeBooking(this).open(booking);
        else if ("consultations".equals(section)) member.openBookings();
        else if ("records".equals(section)) openExperiences();
        else if ("wallet".equals(section)) {
          String request = value(uri, "payment_request");
          if (request.isEmpty()) member.openWallet();
          else member.openWallet(request, false, false);
        } else select(4);
        break;
      }
      case "guide": {
        String guide = value(uri, "path");
        if ("today".equals(guide)) library.openDailyMessage();
        else if ("decision".equals(guide)) library.openDecision();
        else if ("explore".equals(guide)) openWuwu(null);
        else library.openUnderstanding();
        break;
      }
      case "library": {
        // An article or an atlas symbol by id, else the knowledge base.
        String article = value(uri, "article"), symbol = value(uri, "symbol");
        if (!article.isEmpty()) library.openKnowledgeArticle(article);
        else if (!symbol.isEmpty()) library.openKnowledgeSymbol(symbol);
        else library.openKnowledge();
        break;
      }
      case "wuwu": openWuwu(null); break;
      case "ai": openAi(null); break;
      case "help": openHelp(); break;
      case "shop": {
        String product = value(uri, "product");
        String order = value(uri, "order");
        new NativeShop(this).openLink(product.isEmpty() ? null : product,
            order.isEmpty() ? null : order, "orders".equals(section));
        break;
      }
      case "toolkit": openToolkit(value(uri, "tab")); break;
      case "xiaodaren": companion(value(uri, "pet").isEmpty() ? null : value(uri, "pet")); break;
      case "messages":
      case "chat": inbox(null); break;
      case "notices": openNotices(); break;
      case "growth": openGrowth(value(uri, "campaign")); break;
      case "settings": openSettings(); break;
      default:
        if (platform(uri)) {
          openWeb("/?" + uri.getEncodedQuery(), "");
        } else {
          select(0);
        }
    }
  }

  /**
   * The platform's own https sites: the API origin and the ".example" site names the screens
   * build their links with (portal, shop, consult, companion).
   */
  private static boolean platform(Uri uri) {
    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
    return "https".equalsIgnoreCase(uri.getScheme())
        && (trusted(uri) || host.endsWith(".example"));
  }

  private static String value(Uri uri, String name) {
    String value = uri.getQueryParameter(name);
    return value == null ? "" : value.trim();
  }

  /** Hands the address to a browser; false when none takes it. */
  boolean browser(Uri uri) {
    if (uri == null) return false;
    Intent view = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
    try {
      startActivity(view);
      return true;
    } catch (ActivityNotFoundException | SecurityException none) {
      return false;
    }
  }

  /** Opens a platform page in the browser. */
  void site(String path) {
    if (path == null) return;
    if (!browser(Uri.parse(NativeApi.ORIGIN + (path.startsWith("/") ? path : "/" + path)))) {
      Toast.makeText(this, t("没有可以打开网页的浏览器。", "沒有可以開啟網頁的瀏覽器。",
          "No browser is available to open the page."), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Opens a platform path: the legal pages natively through NativeLegal, anything else in the
   * web screen as a detail page.
   */
  void openWeb(String path, String title) {
    if (path == null || root == null) return;
    if (NativeLegal.handles(path)) {
      new NativeLegal(this, member::openSupport).open(path, title);
      return;
    }
    String url;
    try {
      url = NativeApi.sameOrigin(path).toString();
    } catch (IllegalArgumentException untrusted) {
      return;
    }
    String name = title == null || title.isEmpty() ? t("梧问", "梧問", "Wuven") : title;
    NativeWebScreen web = new NativeWebScreen(this, url, name);
    LinearLayout view = column();
    view.setPadding(dp(8), dp(6), dp(8), dp(NativePlatformChrome.DOCK_HEIGHT + 14));
    view.addView(bar(name), new LinearLayout.LayoutParams(-1, -2));
    view.addView(web.view(), new LinearLayout.LayoutParams(-1, 0, 1));
    push(new Page(name, null, -1, view, web));
  }

  void closeWeb(NativeWebScreen screen) {
    for (Page page : new ArrayList<>(pages)) {
      if (page.web == screen) {
        pop(page);
        return;
      }
    }
    screen.close();
  }

  boolean webScreenOpen() {
    for (Page page : pages) if (page.web != null) return true;
    return false;
  }

  // ── language, theme and season ──────────────────────────────────────────────────────────

  String t(String simplified, String traditional, String english) {
    return "en".equals(language) ? english : "zh-TW".equals(language) ? traditional : simplified;
  }

  String locale() {
    return language;
  }

  NativeTheme theme() {
    return theme;
  }

  NativeChristmas.Season season() {
    return season;
  }

  NativePresentation presentation() {
    return presentation;
  }

  boolean usesDeviceLanguage() {
    return chosenLanguage() == null;
  }

  /** Stores zh-CN, zh-TW or en, or follows the device for null, and rebuilds the shell. */
  void chooseLanguage(String value) {
    SharedPreferences.Editor appearance =
        getSharedPreferences(NativeTheme.STORE, MODE_PRIVATE).edit();
    if (supported(value)) appearance.putString(LANGUAGE, value);
    else appearance.remove(LANGUAGE);
    appearance.apply();
    getSharedPreferences(STORE, MODE_PRIVATE).edit().remove(LANGUAGE).apply();
    language = storedLanguage();
    rebuild();
    NativeShortcuts.publish(this);
    NativeReminders.reschedule(this);
    Widgets.refreshAll(this);
  }

  /** The appearance store's choice, then the shell's, else null. */
  private String chosenLanguage() {
    String shell = getSharedPreferences(STORE, MODE_PRIVATE).getString(LANGUAGE, null);
    String value = getSharedPreferences(NativeTheme.STORE, MODE_PRIVATE).getString(LANGUAGE, shell);
    return supported(value) ? value : null;
  }

  private String storedLanguage() {
    String chosen = chosenLanguage();
    if (chosen != null) return chosen;
    Locale device = getResources().getConfiguration().getLocales().get(0);
    if (!"zh".equals(device.getLanguage())) return "en";
    String region = device.getCountry();
    return "Hant".equals(device.getScript()) || "TW".equals(region) || "HK".equals(region)
        || "MO".equals(region) ? "zh-TW" : "zh-CN";
  }

  private static boolean supported(String value) {
    return "zh-CN".equals(value) || "zh-TW".equals(value) || "en".equals(value);
  }

  /** Wide screens and landscape take the wide room picture. */
  boolean wideRoom() {
    Configuration configuration = getResources().getConfiguration();
    return configuration.screenWidthDp >= 600
        || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  int ink() {
    return theme.ink;
  }

  int muted() {
    return theme.muted;
  }

  int accent() {
    return theme.accent;
  }

  int gold() {
    return theme.gold;
  }

  int hairline() {
    return theme.hairline();
  }

  // ── view helpers ────────────────────────────────────────────────────────────────────────

  int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  TextView label(String text, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }

  LinearLayout column() {
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }

  /** A body paragraph. */
  TextView text(LinearLayout parent, String value) {
    TextView text = label(value, 15, ink(), false);
    text.setLineSpacing(dp(4), 1f);
    add(parent, text, 8, 0);
    return text;
  }

  /** A page heading with an optional muted line under it. */
  TextView heading(LinearLayout parent, String title, String subtitle) {
    TextView heading = label(title, 26, ink(), false);
    heading.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
    heading.setLineSpacing(dp(2), 1f);
    heading.setAccessibilityHeading(true);
    add(parent, heading, 6, 0);
    if (subtitle != null && !subtitle.isEmpty()) {
      TextView line = label(subtitle, 14, muted(), false);
      line.setLineSpacing(dp(3), 1f);
      add(parent, line, 6, 4);
    }
    return heading;
  }

  /** A small accent heading that opens a section of a page. */
  TextView section(LinearLayout parent, String title) {
    TextView section = label(title, 13, accent(), true);
    section.setLetterSpacing(0.06f);
    section.setAccessibilityHeading(true);
    add(parent, section, 22, 2);
    return section;
  }

  /** A glass panel added to parent; content goes into the returned column. */
  LinearLayout panel(LinearLayout parent) {
    LinearLayout panel = column();
    panel.setPadding(dp(18), dp(16), dp(18), dp(18));
    panel.setBackground(glass(20));
    lift(panel);
    add(parent, panel, 12, 0);
    return panel;
  }

  /** A card with a title and an optional line; with an action it is a tappable row. */
  LinearLayout card(LinearLayout parent, String title, String subtitle, Runnable action) {
    LinearLayout card = new LinearLayout(this);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding(dp(16), dp(14), dp(12), dp(14));
    card.setMinimumHeight(dp(56));
    card.setBackground(action == null ? glass(16) : glassClick(16));
    LinearLayout texts = column();
    texts.addView(label(title, 16, ink(), false));
    if (subtitle != null && !subtitle.isEmpty()) {
      TextView line = label(subtitle, 13, muted(), false);
      line.setLineSpacing(dp(2), 1f);
      line.setPadding(0, dp(3), 0, 0);
      texts.addView(line);
    }
    card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
    card.setContentDescription(subtitle == null || subtitle.isEmpty() ? title
        : title + t("，", "，", ", ") + subtitle);
    if (action != null) {
      TextView more = label("›", 20, muted(), false);
      more.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      card.addView(more);
      card.setFocusable(true);
      card.setOnClickListener(view -> action.run());
    }
    add(parent, card, 10, 0);
    return card;
  }

  /** The primary button. */
  Button action(LinearLayout parent, String text, Runnable action) {
    GradientDrawable fill = new GradientDrawable();
    fill.setColor(theme.selectedFill());
    fill.setCornerRadius(dp(24));
    return button(parent, text, touchable(fill, 24), theme.onPrimary, action);
  }

  /** The secondary, outlined button. */
  Button quietAction(LinearLayout parent, String text, Runnable action) {
    GradientDrawable outline = new GradientDrawable();
    outline.setColor(NativeTheme.alpha(theme.ink, theme.light ? 0.03 : 0.05));
    outline.setStroke(Math.max(1, dp(1)), NativeTheme.alpha(theme.accent, 0.5));
    outline.setCornerRadius(dp(24));
    return button(parent, text, touchable(outline, 24), theme.accent, action);
  }

  private Button button(LinearLayout parent, String text, Drawable background, int color,
                        Runnable action) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    button.setTextColor(color);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setBackground(background);
    button.setStateListAnimator(null);
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setPadding(dp(18), 0, dp(18), 0);
    button.setOnClickListener(view -> action.run());
    add(parent, button, 14, 0);
    return button;
  }

  /** A text link in the accent colour with a full-height touch target. */
  TextView link(LinearLayout parent, String text, Runnable action) {
    TextView link = label(text, 14, accent(), true);
    link.setGravity(Gravity.CENTER_VERTICAL);
    link.setMinHeight(dp(44));
    link.setFocusable(true);
    link.setBackground(touchable(null, 12));
    link.setOnClickListener(view -> action.run());
    parent.addView(link, new LinearLayout.LayoutParams(-2, -2));
    return link;
  }

  /** A styled text field with a hint, added to parent. */
  EditText input(LinearLayout parent, String hint, int type) {
    EditText input = new EditText(this);
    input.setHint(hint);
    // setInputType also sets single or multiple lines and, for passwords, the masking.
    input.setInputType(type);
    input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    input.setMinHeight(dp(48));
    field(input);
    add(parent, input, 10, 0);
    return input;
  }

  /** Gives a field the theme's filled, hairlined look. */
  void field(EditText input) {
    GradientDrawable fill = new GradientDrawable();
    fill.setColor(theme.fieldFill());
    fill.setStroke(Math.max(1, dp(1)), theme.hairline());
    fill.setCornerRadius(dp(14));
    input.setBackground(fill);
    input.setTextColor(theme.ink);
    input.setHintTextColor(NativeTheme.alpha(theme.muted, 0.8));
    input.setPadding(dp(14), dp(12), dp(14), dp(12));
    caret(input);
  }

  /** Accent caret and selection. */
  void caret(EditText input) {
    if (Build.VERSION.SDK_INT >= 29) {
      GradientDrawable caret = new GradientDrawable();
      caret.setColor(theme.accent);
      caret.setSize(Math.max(2, dp(2)), -1);
      input.setTextCursorDrawable(caret);
    }
    input.setHighlightColor(NativeTheme.alpha(theme.accent, 0.3));
  }

  /** A search field appended as parent's last child; every text change goes to changed. */
  EditText search(LinearLayout parent, String hint, Consumer<String> changed) {
    EditText search = new EditText(this);
    search.setHint(hint);
    search.setSingleLine(true);
    search.setInputType(InputType.TYPE_CLASS_TEXT);
    search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    search.setMinHeight(dp(46));
    field(search);
    ((GradientDrawable) search.getBackground()).setCornerRadius(dp(23));
    search.setPadding(dp(18), 0, dp(18), 0);
    search.setContentDescription(hint);
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable s) {
        changed.accept(s.toString());
      }
    });
    add(parent, search, 8, 4);
    return search;
  }

  /**
   * A rounded picture of the given height in dp; without a description it is decorative.
   */
  ImageView image(LinearLayout parent, String source, int heightDp, String description) {
    ImageView image = new ImageView(this);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    GradientDrawable ground = new GradientDrawable();
    ground.setColor(NativeTheme.alpha(theme.ink, 0.06));
    ground.setCornerRadius(dp(18));
    image.setBackground(ground);
    image.setClipToOutline(true);
    if (description == null || description.isEmpty()) {
      image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    } else {
      image.setContentDescription(description);
    }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(heightDp));
    params.topMargin = dp(12);
    parent.addView(image, params);
    loadImage(image, source, Math.max(dp(heightDp) * 2, getResources().getDisplayMetrics().widthPixels));
    return image;
  }

  /** Loads an "asset:" picture or a platform image into target, decoded to about sizePx. */
  void loadImage(ImageView target, String source, int sizePx) {
    if (api != null) api.image(target, source, sizePx, () -> {});
  }

  /** The theme's glass fill with a hairline rim. */
  GradientDrawable glass(int radiusDp) {
    GradientDrawable glass = new GradientDrawable();
    glass.setColor(theme.glassFill());
    glass.setStroke(Math.max(1, dp(1)), theme.hairline());
    glass.setCornerRadius(dp(radiusDp));
    return glass;
  }

  Drawable glassClick(int radiusDp) {
    return touchable(glass(radiusDp), radiusDp);
  }

  /** A ripple over shape (or over nothing), kept inside the rounded corners. */
  Drawable touchable(GradientDrawable shape, int radiusDp) {
    GradientDrawable mask = new GradientDrawable();
    mask.setColor(0xFFFFFFFF);
    mask.setCornerRadius(dp(radiusDp));
    return new RippleDrawable(ColorStateList.valueOf(theme.ripple()), shape, mask);
  }

  /** A soft shadow under a surface. */
  void lift(View view) {
    view.setElevation(dp(theme.light ? 3 : 6));
    if (Build.VERSION.SDK_INT >= 28) {
      view.setOutlineSpotShadowColor(theme.shadow());
      view.setOutlineAmbientShadowColor(theme.shadow());
    }
  }

  private void add(LinearLayout parent, View child, int topDp, int bottomDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(topDp);
    params.bottomMargin = dp(bottomDp);
    parent.addView(child, params);
  }

  private ScrollView scroller() {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    return scroll;
  }

  private static FrameLayout.LayoutParams match() {
    return new FrameLayout.LayoutParams(-1, -1);
  }

  private void hideKeyboard() {
    InputMethodManager keys = getSystemService(InputMethodManager.class);
    if (keys != null && root != null) keys.hideSoftInputFromWindow(root.getWindowToken(), 0);
  }

  // ── network ─────────────────────────────────────────────────────────────────────────────

  void get(String path, Consumer<JSONObject> success, Consumer<String> failure) {
    api.request("GET", path, null, language, success, failure);
  }

  void post(String path, JSONObject body, Consumer<JSONObject> success, Consumer<String> failure) {
    api.request("POST", path, body, language, success, failure);
  }

  void put(String path, JSONObject body, Consumer<JSONObject> success, Consumer<String> failure) {
    api.request("PUT", path, body, language, success, failure);
  }

  void delete(String path, JSONObject body, Consumer<JSONObject> success,
              Consumer<String> failure) {
    api.request("DELETE", path, body, language, success, failure);
  }

  /** A request that runs only while userId is still the signed-in member (see NativeApi). */
  void memberRequest(String userId, String method, String path, JSONObject body,
                     Consumer<JSONObject> success, Consumer<String> failure) {
    api.memberRequest(method, path, userId, body, language, success, failure);
  }

  /** Deletes the member's account; a confirmed deletion also drops the device-bound state. */
  void deleteMemberAccount(String userId, JSONObject body, Consumer<JSONObject> success,
                           Consumer<String> failure) {
    api.memberRequest("DELETE", "/api/member-auth/account", userId, body, language, result -> {
      if (result.optBoolean("deleted")) devices.signedOut();
      success.accept(result);
    }, failure);
  }

  void uploadProfileImage(String userId, String kind, byte[] jpeg, Consumer<JSONObject> success,
                          Consumer<String> failure) {
    api.uploadProfileImage(kind, userId, jpeg, language, success, failure);
  }

  String deviceId() {
    return NativeDeviceBridge.installId(this);
  }

  // ── pickers, permissions and the microphone ─────────────────────────────────────────────

  /** Lets the member pick one file of the given types; null when nothing was picked. */
  void chooseMedia(String[] mimeTypes, Consumer<Uri> chosen) {
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
    pick.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
    if (mimeTypes.length > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
    if (mediaChosen != null) mediaChosen.accept(null);
    mediaChosen = chosen;
    if (!launch(pick, PICK_MEDIA)) {
      mediaChosen = null;
      chosen.accept(null);
    }
  }

  /** Asks where to save a new document; null when the member cancels. */
  void createDocument(String mimeType, String name, Consumer<Uri> chosen) {
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_TITLE, name);
    if (documentCreated != null) documentCreated.accept(null);
    documentCreated = chosen;
    if (!launch(create, CREATE_DOCUMENT)) {
      documentCreated = null;
      chosen.accept(null);
    }
  }

  /**
   * The toolkit's backup file: a new one to write (create) or an existing one to read. chosen
   * runs only when a document was picked.
   */
  void toolkitDocument(boolean create, Consumer<Uri> chosen) {
    Intent intent;
    if (create) {
      intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("application/json")
          .putExtra(Intent.EXTRA_TITLE, "wuven-toolkit-backup.json");
    } else {
      intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*")
          .putExtra(Intent.EXTRA_MIME_TYPES,
              new String[]{"application/json", "text/plain", "application/octet-stream"});
    }
    toolkitChosen = chosen;
    if (!launch(intent, TOOLKIT_DOCUMENT)) toolkitChosen = null;
  }

  private boolean launch(Intent intent, int request) {
    try {
      startActivityForResult(intent, request);
      return true;
    } catch (ActivityNotFoundException | SecurityException none) {
      return false;
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (airwallexCheckout.onActivityResult(request, result)) return;
    Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
    if (request == PICK_MEDIA) {
      Consumer<Uri> chosen = mediaChosen;
      mediaChosen = null;
      if (chosen != null) chosen.accept(uri);
    } else if (request == CREATE_DOCUMENT) {
      Consumer<Uri> chosen = documentCreated;
      documentCreated = null;
      if (chosen != null) chosen.accept(uri);
    } else if (request == TOOLKIT_DOCUMENT) {
      Consumer<Uri> chosen = toolkitChosen;
      toolkitChosen = null;
      if (chosen != null && uri != null) chosen.accept(uri);
    }
  }

  /** Asks for the microphone when it is not granted yet, then reports the answer. */
  void requestMicrophone(Consumer<Boolean> answer) {
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) {
      answer.accept(true);
      return;
    }
    if (microphoneAnswer != null) microphoneAnswer.accept(false);
    microphoneAnswer = answer;
    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE);
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions,
                                                   int[] grants) {
    super.onRequestPermissionsResult(request, permissions, grants);
    if (devices.permissionResult(request)) return;
    if (request == MICROPHONE) {
      Consumer<Boolean> answer = microphoneAnswer;
      microphoneAnswer = null;
      if (answer != null) {
        answer.accept(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
      }
    }
  }

  /** The activity's one voice recorder, made on first use. */
  NativeVoiceRecorder voiceRecorder() {
    if (recorder == null) recorder = new NativeVoiceRecorder(this);
    return recorder;
  }

  /**
   * Push reports a new token (without it): the live activity renews its device registration on
   * the main thread.
   */
  public static void onFcmTokenChanged() {
    new Handler(Looper.getMainLooper()).post(() -> {
      NativeActivity activity = live.get();
      if (activity != null && !activity.isDestroyed() && activity.devices != null) {
        activity.devices.refresh(true);
      }
    });
  }
}
