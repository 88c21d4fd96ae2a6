/*
 * Builds a fixed welcome letter inside a panel that the activity creates under root: an image, a
 * heading carrying the caller's back value, then a run of text paragraphs. Each paragraph is
 * written out three times (simplified Chinese, traditional Chinese, English), and all three
 * versions go to activity.t, whose result becomes the text. Layout and language handling live in
 * NativeActivity. This class only fixes the wording and the order, and paragraphs appear top to
 * bottom in call order.
 */
package vip.wuven.nativeapp;

import android.widget.LinearLayout;

final class NativeHomeLetter {
    /**
     * Only the static render method is used, so the class is never instantiated.
     */
    private NativeHomeLetter() {}

    static void render(NativeActivity activity, LinearLayout root, String back) {
        // Every later call adds to this panel rather than to root, so the letter stays grouped in
        // one container.
        LinearLayout panel = activity.panel(root);

        activity.image(panel, "asset:home-letter.webp", 104, null);
        // The back value is passed through unchanged with an empty second argument, so what the
        // heading shows and does depends wholly on NativeActivity.heading.
        activity.heading(panel, back, "");
        activity.text(panel, activity.t("Hi！各位梧友：", "Hi！各位梧友：", "Hi, Wuven friends!"));
        activity.text(panel, activity.t("欢迎来到梧问，很高兴在这里遇见你。", "歡迎來到梧問，很高興在這裡遇見你。",
                "Welcome to Wuven. We are glad you are here."));
        activity.text(panel, activity.t(
                "这里是一个关于东西方文化、自我探索与日常心理话题的交流空间。"
                        + "你可以带着好奇分享想法，也可以慢慢了解我们提供的服务。",
                "這裡是一個關於東西方文化、自我探索與日常心理話題的交流空間。"
                        + "你可以帶著好奇分享想法，也可以慢慢了解我們提供的服務。",
                "This is a place for Eastern and Western cultural traditions, self-exploration "
                        + "and everyday psychology. Bring your curiosity, share your thoughts and "
                        + "get to know our services at your own pace."));
        // The next three paragraphs are the user-facing notice that content is only for reference,
        // that no counselling or diagnosis is offered, and that unwell users should seek medical
        // help; keep all three language versions in step when editing them.
        activity.text(panel, activity.t(
                "梧问的内容与服务仅供参考与个人思考。请保留自己的判断，不把任何解读当作"
                        + "确定的结论，或作出重要决定的唯一依据。",
                "梧問的內容與服務僅供參考與個人思考。請保留自己的判斷，不把任何解讀當作"
                        + "確定的結論，或作出重要決定的唯一依據。",
                "Our content and services are offered for reference and personal reflection. "
                        + "Keep your own judgement, and please do not treat any reading as a "
                        + "certain conclusion or the sole basis for an important decision."));
        activity.text(panel, activity.t(
                "梧问不提供心理咨询或临床评估，也不诊断、治疗任何身心疾病；这里的交流不能"
                        + "替代医疗与专业的心理健康服务。",
                "梧問不提供心理諮詢或臨床評估，也不診斷、治療任何身心疾病；這裡的交流不能"
                        + "替代醫療與專業的心理健康服務。",
                "Wuven does not provide psychological counselling or clinical assessment, and "
                        + "does not diagnose or treat any physical or mental health condition. Our "
                        + "conversations cannot replace medical care or professional mental health "
                        + "services."));
        activity.text(panel, activity.t(
                "如果你的身体或情绪有任何不适，请立即前往医院，或联系具备相关资质的专业机构。",
                "如果你的身體或情緒有任何不適，請立即前往醫院，或聯繫具備相關資質的專業機構。",
                "If you feel unwell in body or mind in any way, please go to a hospital right "
                        + "away or contact a qualified professional service."));
        // All three versions name the same three contact channels, so a change to the channel list
        // must be made in each string.
        activity.text(panel, activity.t(
                "需要有人陪你说说话时，可以联系梧问 24 小时陪伴服务（仅限站内对话、WhatsApp 与微信）。",
                "需要有人陪你說說話時，可以聯繫梧問 24 小時陪伴服務（僅限站內對話、WhatsApp 與微信）。",
                "If you would like someone to talk with, you can reach the Wuven 24-hour "
                        + "companion service (on this site, WhatsApp or WeChat only)."));
        activity.text(panel, activity.t(
                "愿你在这里保有好奇，也始终照顾好自己。谢谢你来到梧问。",
                "願你在這裡保有好奇，也始終照顧好自己。謝謝你來到梧問。",
                "May you keep your curiosity here and always take good care of yourself. "
                        + "Thank you for coming to Wuven."));
        // The closing lines are a sign-off; in the last one the two Chinese versions are
        // identical, so t receives the same string twice.
        activity.text(panel, activity.t("愿你有所问，也有所安。", "願你有所問，也有所安。",
                "May your questions find a little clarity and peace."));
        activity.text(panel, activity.t("梧问团队 · 梧梧和伙伴们", "梧問團隊 · 梧梧和夥伴們",
                "The Wuven team · Wuwu and friends"));
        activity.text(panel, activity.t("2026年11月5日", "2026年11月5日", "5 November 2026"));
    }
}
