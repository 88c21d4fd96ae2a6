/*
 * Holds two fixed notices with their texts in three languages, checks whether an id belongs to one
 * of them, and picks the right text for a language code. Callers read ALL, then pass each notice's
 * title, body or link array together with a language code to pick.
 */
package vip.wuven.nativeapp;

final class NativeStandingNotices {
    static final String ANTI_FRAUD = "system-anti-fraud-v1";
    static final String LATEST = "system-latest-on-website-v1";
    static final String REJECT_IMAGE = "/xiwu-illustrations/xiwu-reject-v1.webp";

    /**
     * Each text array holds exactly three entries, because pick reads indexes 0 to 2. The LATEST
     * notice leaves its image, target and link texts empty.
     */
    static final Notice[] ALL = {
            new Notice(
                    ANTI_FRAUD,
                    "notice",
                    REJECT_IMAGE,
                    "orders",
                    new String[]{"跟骗子说不", "跟騙子說不", "Say no to scammers"},
                    new String[]{
                            "有人通过电话、短信或第三方聊天软件冒充 Lumenly，说要给你退款或返现？别信。\n\n不要转账，也不要提供密码或验证码；退款和订单以站内「我的咨询」为准，有疑问请联系客服核实。",
                            "有人透過電話、簡訊或第三方聊天軟體冒充 Lumenly，說要給你退款或返現？別信。\n\n不要轉帳，也不要提供密碼或驗證碼；退款和訂單以站內「我的諮詢」為準，有疑問請聯繫客服核實。",
                            "Someone claiming to be Lumenly by phone, text or a third-party chat app, offering a refund or cashback? Don't believe them.\n\nNever transfer money or share your password or verification codes. Refunds and orders are shown in My consultations; contact support within Lumenly if in doubt."
                    },
                    new String[]{"回站内核实", "回站內核實", "Check within Lumenly"}
            ),
            new Notice(
                    LATEST,
                    "info",
                    "",
                    "",
                    new String[]{"最新消息以官网为准", "最新消息以官網為準", "The website has the latest news"},
                    new String[]{
                            "App 的更新要经过应用商店审核，会比官网晚一些。活动、公告和功能说明如有不同，请以官网 lumenly.example 为准。",
                            "App 的更新要經過應用商店審核，會比官網晚一些。活動、公告和功能說明如有不同，請以官網 lumenly.example 為準。",
                            "App updates go through app store review, so they can arrive later than the website. If anything differs, the website lumenly.example is the most up to date."
                    },
                    new String[]{"", "", ""}
            )
    };

    private NativeStandingNotices() {
    }

    static boolean standing(String id) {
        // The constant is the receiver of equals, so a null id returns false instead of throwing.
        return ANTI_FRAUD.equals(id) || LATEST.equals(id);
    }

    // Text arrays are ordered simplified Chinese, traditional Chinese, English.
    static String pick(String[] text, String lang) {
        // Only exact matches count. For example, "en" gives index 2 and "zh-TW" gives index 1,
        // while "zh-HK", "zh" or null all fall through to index 0.
        if ("en".equals(lang)) {
            return text[2];
        }
        if ("zh-TW".equals(lang)) {
            return text[1];
        }
        return text[0];
    }

    static final class Notice {
        final String id;
        final String tone;
        final String image;
        final String target;
        final String[] title;
        final String[] body;
        final String[] link;

        /**
         * Keeps the arrays as passed, so any later change to them shows through in this notice.
         */
        Notice(String id, String tone, String image, String target, String[] title, String[] body, String[] link) {
            this.id = id;
            this.tone = tone;
            this.image = image;
            this.target = target;
            this.title = title;
            this.body = body;
            this.link = link;
        }

        boolean brand() {
            // Holds only when no image path is set; in ALL that is the LATEST notice. A null image
            // would throw here.
            return image.isEmpty();
        }
    }
}
