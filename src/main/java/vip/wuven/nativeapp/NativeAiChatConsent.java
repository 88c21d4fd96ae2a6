/*
 * Keeps this device's AI consent choice and asks for it before AI features run. The choice sits in
 * a private SharedPreferences file as aiConsent, with a version number under aiConsentVersion.
 * choice() passes both through current(), so granted() and declined() see the adjusted value while
 * answered() sees the raw one. ask() skips the dialog once consent is granted; otherwise it shows
 * it and hands the answer to NativeWelcome.chooseAi before running the matching callback.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

final class NativeAiChatConsent {
  private NativeAiChatConsent() {}

  static String choice(Context context) {
    SharedPreferences store = store(context);

    // An absent choice reads as the empty string and an absent version as 1, so an old grant saved
    // without a version falls under the rule in current().
    return current(store.getString("aiConsent", ""), store.getInt("aiConsentVersion", 1));
  }

  /**
   * A grant stored under a version below 2 counts as no answer, so granted() is false and ask()
   * shows the dialog again. Declined and other values pass through: current("granted", 1) gives
   * "", current("granted", 2) gives "granted", current("declined", 1) gives "declined".
   */
  static String current(String saved, int version) {
    if (saved == null) return "";
    if ("granted".equals(saved) && version < 2) return "";
    return saved;
  }

  static boolean answered(Context context) {
    // Skips current(), so a grant saved under version 1 counts as answered here even though
    // granted() returns false for it.
    return !store(context).getString("aiConsent", "").isEmpty();
  }

  private static SharedPreferences store(Context context) {
    // MODE_PRIVATE keeps the file to this app alone.
    return context.getSharedPreferences("wuven.native.ai-consent", Context.MODE_PRIVATE);
  }

  static boolean granted(Context context) {
    return "granted".equals(choice(context));
  }

  static boolean declined(Context context) {
    return "declined".equals(choice(context));
  }

  /**
   * Supplies the recipients line that ask() splices into all three dialog texts, so the recipients
   * are written in one place.
   */
  static String providers(NativeActivity activity) {
    return activity.t(
        "DeepSeek\uff1bDeepSeek \u65e0\u6cd5\u54cd\u5e94\u65f6\u7531 MiniMax \u6216 Z.ai \u63a5\u66ff",
        "DeepSeek\uff1bDeepSeek \u7121\u6cd5\u56de\u61c9\u6642\u7531 MiniMax \u6216 Z.ai \u63a5\u66ff",
        "DeepSeek, with MiniMax or Z.ai as backup when DeepSeek cannot respond");
  }

  /**
   * Runs allowed immediately when consent is already granted and never shows the dialog then.
   * allowed must not be null, while declined may be. Dismissing the dialog with back or an outside
   * tap runs neither callback.
   */
  static void ask(NativeActivity activity, Runnable allowed, Runnable declined) {
    if (granted(activity)) {
      allowed.run();
      return;
    }
    // The same label serves as the neutral button text and as the title passed to openWeb.
    String privacy = activity.t("\u9690\u79c1\u8bf4\u660e", "\u96b1\u79c1\u8aaa\u660e", "Privacy notice");
    String providers = providers(activity);
    new AlertDialog.Builder(activity)
        .setTitle(
            activity.t(
                "\u4f7f\u7528 AI \u524d\uff0c\u5148\u95ee\u4f60\u4e00\u58f0",
                "\u4f7f\u7528 AI \u524d\uff0c\u5148\u554f\u4f60\u4e00\u8072",
                "Before you use AI"))
        .setMessage(
            activity.t(
                "\u68a7\u95ee\u7684 AI \u5bf9\u8bdd\u3001\u5ba0\u7269\u804a\u5929\u3001\u4eca\u65e5\u724c\u89e3\u8bfb\u3001AI \u641c\u7d22\u548c\u5ba2\u670d\u52a9\u624b\uff0c\u9700\u8981\u628a\u5185\u5bb9\u4ea4\u7ed9\u7b2c\u4e09\u65b9 AI \u670d\u52a1\u624d\u80fd\u751f\u6210\u56de\u590d\u3002\n\n"
                    + "\u53d1\u9001\u4ec0\u4e48\uff1a\u4f60\u8f93\u5165\u7684\u6587\u5b57\u3001\u4f60\u9009\u7684\u5fc3\u60c5\u548c\u8bdd\u9898\uff0c\u4ee5\u53ca\u8fd9\u6b21\u56de\u590d\u9700\u8981\u7684\u76f8\u5173\u8d44\u6599\uff08\u6bd4\u5982\u4f60\u4fdd\u5b58\u7684\u751f\u65e5\u3001\u62bd\u5230\u7684\u724c\u3001\u663e\u793a\u8bed\u8a00\u3001\u5f53\u5730\u65f6\u95f4\u548c\u5927\u81f4\u57ce\u5e02\u7684\u5929\u6c14\uff09\uff0c\u4ee5\u53ca\u767b\u5f55\u540e\u7684\u79f0\u547c\u3001\u751f\u8096\u548c\u661f\u5ea7\u3001\u4eca\u5929\u5728\u68a7\u95ee\u505a\u8fc7\u7684\u4e8b\u3001\u4e34\u8fd1\u7684\u54a8\u8be2\u548c\u4e4b\u524d\u804a\u8fc7\u7684\u8981\u70b9\u3002\u804a\u8fc7\u7684\u8981\u70b9\u6700\u591a\u4fdd\u7559 90 \u5929\uff0c\u5173\u95ed AI \u529f\u80fd\u65f6\u4e00\u5e76\u5220\u9664\u3002\u4e0d\u53d1\u9001\u4f60\u7684\u90ae\u7bb1\u3001\u5bc6\u7801\u548c\u4ed8\u6b3e\u4fe1\u606f\u3002\n\n"
                    + "\u53d1\u7ed9\u8c01\uff1a"
                    + providers
                    + "\u3002\n\n"
                    + "\u7528\u9014\uff1a\u53ea\u7528\u4e8e\u751f\u6210\u7ed9\u4f60\u7684\u56de\u590d\u3002\u4f60\u7684\u95ee\u7b54\u8bb0\u5f55\u4e5f\u53ef\u80fd\u7531\u5e73\u53f0\u4ea4\u7ed9\u540c\u6837\u7684 AI \u670d\u52a1\uff0c\u6574\u7406\u6210\u4e2a\u6027\u5316\u9879\u76ee\u63a8\u8350\uff0c\u8be6\u60c5\u89c1\u9690\u79c1\u8bf4\u660e\u3002\n\n"
                    + "\u4e0d\u540c\u610f\u4e5f\u53ef\u4ee5\u7ee7\u7eed\u4f7f\u7528\u5de5\u5177\u3001\u77e5\u8bc6\u5e93\u548c\u771f\u4eba\u54a8\u8be2\u3002\u4f60\u7684\u9009\u62e9\u4fdd\u5b58\u5728\u8fd9\u53f0\u8bbe\u5907\u4e0a\uff0c\u4e4b\u540e\u518d\u53d1\u9001\u65f6\u53ef\u4ee5\u91cd\u65b0\u9009\u62e9\u3002",
                "\u68a7\u554f\u7684 AI \u5c0d\u8a71\u3001\u5bf5\u7269\u804a\u5929\u3001\u4eca\u65e5\u724c\u89e3\u8b80\u3001AI \u641c\u5c0b\u548c\u5ba2\u670d\u52a9\u624b\uff0c\u9700\u8981\u628a\u5167\u5bb9\u4ea4\u7d66\u7b2c\u4e09\u65b9 AI \u670d\u52d9\u624d\u80fd\u751f\u6210\u56de\u8986\u3002\n\n"
                    + "\u50b3\u9001\u4ec0\u9ebc\uff1a\u4f60\u8f38\u5165\u7684\u6587\u5b57\u3001\u4f60\u9078\u7684\u5fc3\u60c5\u548c\u8a71\u984c\uff0c\u4ee5\u53ca\u9019\u6b21\u56de\u8986\u9700\u8981\u7684\u76f8\u95dc\u8cc7\u6599\uff08\u6bd4\u5982\u4f60\u5132\u5b58\u7684\u751f\u65e5\u3001\u62bd\u5230\u7684\u724c\u3001\u986f\u793a\u8a9e\u8a00\u3001\u7576\u5730\u6642\u9593\u548c\u5927\u81f4\u57ce\u5e02\u7684\u5929\u6c23\uff09\uff0c\u4ee5\u53ca\u767b\u5165\u5f8c\u7684\u7a31\u547c\u3001\u751f\u8096\u548c\u661f\u5ea7\u3001\u4eca\u5929\u5728\u68a7\u554f\u505a\u904e\u7684\u4e8b\u3001\u81e8\u8fd1\u7684\u8aee\u8a62\u548c\u4e4b\u524d\u804a\u904e\u7684\u8981\u9ede\u3002\u804a\u904e\u7684\u8981\u9ede\u6700\u591a\u4fdd\u7559 90 \u5929\uff0c\u95dc\u9589 AI \u529f\u80fd\u6642\u4e00\u4f75\u522a\u9664\u3002\u4e0d\u50b3\u9001\u4f60\u7684\u96fb\u5b50\u90f5\u4ef6\u3001\u5bc6\u78bc\u548c\u4ed8\u6b3e\u8cc7\u8a0a\u3002\n\n"
                    + "\u50b3\u7d66\u8ab0\uff1a"
                    + providers
                    + "\u3002\n\n"
                    + "\u7528\u9014\uff1a\u53ea\u7528\u65bc\u751f\u6210\u7d66\u4f60\u7684\u56de\u8986\u3002\u4f60\u7684\u554f\u7b54\u8a18\u9304\u4e5f\u53ef\u80fd\u7531\u5e73\u53f0\u4ea4\u7d66\u540c\u6a23\u7684 AI \u670d\u52d9\uff0c\u6574\u7406\u6210\u500b\u4eba\u5316\u65b9\u6848\u63a8\u85a6\uff0c\u8a73\u60c5\u898b\u96b1\u79c1\u8aaa\u660e\u3002\n\n"
                    + "\u4e0d\u540c\u610f\u4e5f\u53ef\u4ee5\u7e7c\u7e8c\u4f7f\u7528\u5de5\u5177\u3001\u77e5\u8b58\u5eab\u548c\u771f\u4eba\u8aee\u8a62\u3002\u4f60\u7684\u9078\u64c7\u4fdd\u5b58\u5728\u9019\u53f0\u88dd\u7f6e\u4e0a\uff0c\u4e4b\u5f8c\u518d\u9001\u51fa\u6642\u53ef\u4ee5\u91cd\u65b0\u9078\u64c7\u3002",
                "Wuven's AI conversations, companion chat, daily card reading, AI search and support assistant need to send content to a third-party AI service to generate replies.\n\n"
                    + "What is sent: what you type, the feelings and topics you choose, and the details that reply needs (such as your saved birthday, the cards drawn, your display language, your local time and the weather in your approximate city); once you are signed in, also your name, zodiac animal and sun sign, what you did on Wuven today, an upcoming consultation and points from earlier chats. Points from earlier chats are kept up to 90 days and deleted when you turn AI off. Your email address, password and payment details are not sent.\n\n"
                    + "Who receives it: "
                    + providers
                    + ".\n\n"
                    + "Purpose: only to generate replies for you. The platform may also give your question-and-answer records to the same AI services to prepare personalized project suggestions. See the privacy notice for details.\n\n"
                    + "If you decline, you can still use the tools, the library and sessions with experts. Your choice is kept on this device, and you can choose again the next time you send."))
        .setPositiveButton(
            activity.t(
                "\u540c\u610f\u5e76\u4f7f\u7528 AI",
                "\u540c\u610f\u4e26\u4f7f\u7528 AI",
                "Agree and use AI"),
            (dialog, which) -> {
              // Agreeing passes true to NativeWelcome.chooseAi and then runs allowed; this class
              // never writes the preference file itself.
              NativeWelcome.chooseAi(activity, true);
              allowed.run();
            })
        .setNegativeButton(
            activity.t("\u6682\u4e0d\u4f7f\u7528", "\u66ab\u4e0d\u4f7f\u7528", "Not now"),
            (dialog, which) -> {
              // Declining passes false to chooseAi and then runs the optional declined callback.
              // The next ask() shows the dialog again unless a current grant is stored by then.
              NativeWelcome.chooseAi(activity, false);
              if (declined != null) declined.run();
            })
        .setNeutralButton(privacy, (dialog, which) -> activity.openWeb("/privacy", privacy))
        .show();
  }
}
