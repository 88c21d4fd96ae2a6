/*
 * Starts a card checkout in a separate host activity and reports its result code back, and also
 * offers a billing-country picker and a link to the web booking page. start takes a CardIntent
 * that read has already checked. It parks the intent with a one-time token in the static handoff
 * slot and launches HOST_ACTIVITY carrying only that token, so the host must claim the data
 * through consume. onActivityResult must receive the activity's results: it clears the pending
 * state, then passes the result code to the stored receiver. Each instance allows only one pending
 * checkout at a time.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAirwallexCheckout {
  static final String HOST_ACTIVITY = "vip.wuven.nativeapp.NativeAirwallexActivity";
  static final String LAUNCH_TOKEN = "vip.wuven.nativeapp.CHECKOUT_TOKEN";
  /**
   * Request code that marks this checkout's result; onActivityResult ignores any other code.
   */
  private static final int REQUEST = 8735;
  /**
   * Static so the separately launched host activity can reach it; it holds at most one launch, and
   * a newer start overwrites it.
   */
  private static Launch handoff;

  private final NativeActivity activity;
  /**
   * Non-null exactly while a checkout is pending, which makes start refuse a second launch.
   */
  private Consumer<Integer> receiver;
  private String token;

  NativeAirwallexCheckout(NativeActivity activity) {
    this.activity = activity;
  }

  /**
   * Single-use lookup: returns the parked launch only when its token equals value, and empties the
   * slot on a match so a second claim gets null; a null or stale value leaves the slot as it is.
   */
  static Launch consume(String value) {
    Launch current = handoff;
    if (current == null || !current.token.equals(value)) return null;
    handoff = null;
    return current;
  }

  boolean start(CardIntent intent, String country, Consumer<Integer> onResult) {
    if (receiver != null || activity.isFinishing() || activity.isDestroyed()) return false;
    // A fresh random token per launch ties the host's claim to this launch, and the Intent carries
    // only that token rather than the client secret.
    token = UUID.randomUUID().toString();
    handoff = new Launch(token, intent, country, Locale.forLanguageTag(activity.locale()));
    receiver = onResult;
    Intent launch = new Intent()
        .setClassName(activity, HOST_ACTIVITY)
        .putExtra(LAUNCH_TOKEN, token);
    try {
      activity.startActivityForResult(launch, REQUEST);
      return true;
    } catch (ActivityNotFoundException | SecurityException ignored) {
      // Drops the parked handoff and the receiver so a failed launch does not block later starts.
      clear();
      return false;
    }
  }

  /**
   * State is cleared before the callback runs, so the callback may start another checkout; a
   * handoff the host never claimed is discarded here.
   */
  boolean onActivityResult(int request, int result) {
    if (request != REQUEST) return false;
    Consumer<Integer> callback = receiver;
    clear();
    if (callback != null) callback.accept(result);
    return true;
  }

  private void clear() {
    consume(token);
    token = null;
    receiver = null;
  }

  void chooseBillingCountry(Consumer<String> onCountry) {
    Locale locale = Locale.forLanguageTag(activity.locale());
    List<Locale> countries = new ArrayList<>();
    // A Locale with an empty language and only a region code, e.g. ("", "DE"), so
    // getDisplayCountry can name it in the user's language.
    for (String country : Locale.getISOCountries()) countries.add(new Locale("", country));
    Collator collator = Collator.getInstance(locale);
    countries.sort((left, right) -> collator.compare(left.getDisplayCountry(locale), right.getDisplayCountry(locale)));
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    int pad = activity.dp(18);
    content.setPadding(pad, 0, pad, 0);
    EditText search = new EditText(activity);
    search.setSingleLine(true);
    search.setHint(activity.t("搜索国家、地区或代码", "搜尋國家、地區或代碼", "Search country, region or code"));
    search.setBackgroundTintList(ColorStateList.valueOf(activity.theme().accent));
    activity.caret(search);
    content.addView(search);
    ListView list = new ListView(activity);
    content.addView(list, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(300)));
    // Parallel to the adapter rows: entry i is the Locale behind row i, which the click listener
    // relies on.
    List<Locale> shown = new ArrayList<>();
    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
    list.setAdapter(adapter);
    Consumer<String> filter = query -> {
      String wanted = query.trim().toLowerCase(locale);
      shown.clear();
      // Suppresses a list refresh on every add; a single notifyDataSetChanged follows the loop.
      adapter.setNotifyOnChange(false);
      adapter.clear();
      for (Locale country : countries) {
        String name = country.getDisplayCountry(locale);
        String code = country.getCountry();
        // A country stays if the query appears in its localized name, its code or its English
        // name; e.g. "de" keeps DE by its code. An empty query keeps every country.
        if (!name.toLowerCase(locale).contains(wanted)
            && !code.toLowerCase(Locale.ROOT).contains(wanted)
            && !country.getDisplayCountry(Locale.ENGLISH)
                .toLowerCase(Locale.ROOT).contains(wanted)) continue;
        shown.add(country);
        adapter.add(name + " · " + code);
      }
      adapter.notifyDataSetChanged();
    };
    filter.accept("");
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        filter.accept(s.toString());
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(activity.t("账单国家或地区", "帳單國家或地區", "Billing country or region"))
        .setView(content)
        .setNegativeButton(activity.t("取消", "取消", "Cancel"), null)
        .create();
    list.setOnItemClickListener((parent, view, position, rowId) -> {
      String country = shown.get(position).getCountry();
      dialog.dismiss();
      onCountry.accept(country);
    });
    // Keeps the keyboard hidden until the user taps the search field; getWindow may be null, hence
    // the check.
    if (dialog.getWindow() != null) {
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    dialog.show();
  }

  /**
   * appendQueryParameter encodes the id, so characters such as & or = cannot add parameters; the
   * result is whatever activity.browser reports.
   */
  boolean openWebBooking(String consultationId) {
    Uri page = Uri.parse(NativeApi.ORIGIN + "/").buildUpon()
        .appendQueryParameter("page", "orders")
        .appendQueryParameter("section", "consultations")
        .appendQueryParameter("booking", consultationId)
        .build();
    return activity.browser(page);
  }

  static final class CardIntent {
    final String id;
    final String clientSecret;
    /**
     * Minor currency units, taken from expectedAmount only after it has matched the order.
     */
    final int amountMinor;
    final String currency;

    private CardIntent(String id, String clientSecret, int amountMinor, String currency) {
      this.id = id;
      this.clientSecret = clientSecret;
      this.amountMinor = amountMinor;
      this.currency = currency;
    }

    static CardIntent read(JSONObject order, JSONObject intent, int expectedAmount) {
      return read(order, intent, expectedAmount, "USD");
    }

    static CardIntent read(JSONObject order, JSONObject intent, int expectedAmount, String expectedCurrency) {
      // Every check must pass: the provider string, live mode on both objects, USD or TWD matching
      // the order's currency, and unpaid status. Missing keys read as empty strings and so fail.
      if (order == null || intent == null || expectedAmount <= 0
          || !"airwallex".equals(text(order, "provider"))
          || !"live".equals(text(order, "mode"))
          || !"live".equals(text(intent, "mode"))
          || !("USD".equals(expectedCurrency) || "TWD".equals(expectedCurrency))
          || !expectedCurrency.equals(text(order, "currency"))
          || !"unpaid".equals(text(order, "status"))) return null;
      Object amount = order.opt("amountMinor");
      // Compared as a double so a fractional JSON number cannot pass by truncation: 1999.5 against
      // 1999 returns null.
      if (!(amount instanceof Number)
          || ((Number) amount).doubleValue() != expectedAmount) return null;
      String id = text(intent, "intentId");
      String secret = text(intent, "clientSecret");
      // The intent id must equal the order's providerId; the secret must be 1 to 4096 printable
      // ASCII characters with no spaces.
      if (!id.matches("[A-Za-z0-9_-]{1,160}")
          || !id.equals(text(order, "providerId"))
          || !secret.matches("[!-~]{1,4096}")) return null;
      JSONArray methods = intent.optJSONArray("methods");
      // At most 64 entries, and any malformed entry rejects the whole intent; "card" must be
      // present, so ["card","wallet"] passes while ["wallet"] returns null.
      if (methods == null || methods.length() > 64) return null;
      boolean card = false;
      for (int index = 0; index < methods.length(); index++) {
        Object item = methods.opt(index);
        if (!(item instanceof String) || !((String) item).matches("[a-z][a-z0-9_]{0,63}")) {
          return null;
        }
        card |= "card".equals(item);
      }
      return card ? new CardIntent(id, secret, expectedAmount, expectedCurrency) : null;
    }

    /**
     * Numbers, nulls and absent keys become an empty string, which makes the equality checks fail
     * instead of throwing.
     */
    private static String text(JSONObject source, String key) {
      Object value = source.opt(key);
      return value instanceof String ? (String) value : "";
    }
  }

  /**
   * Value the host activity gets from consume: the token, the checked intent, the billing country
   * and the UI locale at launch.
   */
  static final class Launch {
    final String token;
    final CardIntent intent;
    final String country;
    final Locale locale;

    Launch(String token, CardIntent intent, String country, Locale locale) {
      this.token = token;
      this.intent = intent;
      this.country = country;
      this.locale = locale;
    }
  }
}
