/*
 * Runs one card payment with the Airwallex SDK for checkout data prepared elsewhere and reports
 * the outcome as the activity result. onCreate looks up the launch data by its token extra and
 * initializes the SDK in production with analytics and logging off. It then rebuilds a
 * PaymentIntent from the launch fields and presents the card-only flow. When the SDK reports a
 * status, resultFor maps it to a result code before the activity finishes.
 */
package vip.wuven.nativeapp;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;

import com.airwallex.android.AirwallexStarter;
import com.airwallex.android.card.CardComponentProvider;
import com.airwallex.android.core.AirwallexConfiguration;
import com.airwallex.android.core.AirwallexPaymentStatus;
import com.airwallex.android.core.Environment;
import com.airwallex.android.core.Session;
import com.airwallex.android.core.model.PaymentIntent;
import com.airwallex.android.core.model.parser.PaymentIntentParser;
import com.airwallex.android.view.composables.PaymentElementConfiguration;

import java.math.BigDecimal;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAirwallexActivity extends ComponentActivity {
  /**
   * Static, so the SDK is initialized once per process rather than once per payment.
   */
  private static boolean initialized;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE keeps the card screen out of screenshots and recent-apps thumbnails.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    NativeAirwallexCheckout.Launch launch =
        NativeAirwallexCheckout.consume(getIntent().getStringExtra("vip.wuven.nativeapp.CHECKOUT_TOKEN"));
    // A recreated activity (non-null saved state) or a token with no launch ends with
    // RESULT_FIRST_USER instead of starting a second payment flow.
    if (saved != null || launch == null) {
      finishWith(RESULT_FIRST_USER);
      return;
    }
    try {
      if (!initialized) {
        AirwallexStarter.Companion.initialize(
            getApplication(),
            new AirwallexConfiguration.Builder()
                .setEnvironment(Environment.PRODUCTION)
                .disableAnalytics()
                .enableLogging(false)
                .saveLogToLocal(false)
                .setSupportComponentProviders(
                    Collections.singletonList(new CardComponentProvider()))
                .build());
        initialized = true;
      }
      PaymentIntent intent =
          new PaymentIntentParser()
              .parse(
                  new JSONObject()
                      .put("id", launch.intent.id)
                      .put("currency", launch.intent.currency)
                      .put(
                          "amount",
                          BigDecimal.valueOf(launch.intent.amountMinor, 2).toPlainString())
                      .put("client_secret", launch.intent.clientSecret));
      Session session =
          new Session.Builder(intent, launch.country, null)
              .setPaymentMethods(Collections.singletonList("card"))
              .setHidePaymentConsents(true)
              .setLocale(launch.locale)
              .build();
      AirwallexStarter.Companion.presentCardPaymentFlow(
          this,
          session,
          new PaymentElementConfiguration.Card(),
          status -> finishWith(resultFor(status, launch.intent.id)));
    } catch (JSONException | RuntimeException | LinkageError ignored) {
      finishWith(RESULT_FIRST_USER);
    }
  }

  /**
   * Success and InProgress give RESULT_OK only when they name the launched intent id. Cancel gives
   * RESULT_CANCELED, and anything else, including a mismatched id, gives RESULT_FIRST_USER.
   */
  private static int resultFor(AirwallexPaymentStatus status, String expectedId) {
    if (status instanceof AirwallexPaymentStatus.Success
        && expectedId.equals(((AirwallexPaymentStatus.Success) status).getPaymentIntentId())) {
      return RESULT_OK;
    }
    if (status instanceof AirwallexPaymentStatus.InProgress
        && expectedId.equals(((AirwallexPaymentStatus.InProgress) status).getPaymentIntentId())) {
      return RESULT_OK;
    }
    if (status instanceof AirwallexPaymentStatus.Cancel) return RESULT_CANCELED;
    return RESULT_FIRST_USER;
  }

  private void finishWith(int result) {
    setResult(result);
    finish();
  }
}
