/*
 * Writes the usage manual that NativeHelp renders, in simplified Chinese, traditional Chinese or
 * English. json builds one JSON object: eyebrow, title, intro, replay and contents captions, then
 * a "sections" array whose entries carry an id, title, summary, "blocks" (kinds text, note, steps,
 * list and terms) and an optional "action" whose target names a screen NativeHelp knows. The
 * companion is written as 梧梧 or Wuwu, which NativeHelp swaps for the chosen companion's name.
 */
package vip.wuven.nativeapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The localized help manual as JSON text. */
final class NativeHelpManual {
  /**
   * Language code chosen for this build of the manual; s picks its column. "en" and "zh-TW" are
   * recognised and every other value reads as simplified Chinese.
   */
  private final String locale;

  /**
   * A fresh instance is made for each json call, so the locale stays fixed for one whole build and
   * separate calls share no state.
   */
  private NativeHelpManual(String locale) {
    // A null locale is stored as "", which s treats like any unrecognised code and answers in
    // simplified Chinese.
    this.locale = locale == null ? "" : locale;
  }

  /**
   * Returns the manual for locale as JSON text. Building cannot fail for these fixed strings; if
   * it ever did, "{}" comes back and NativeHelp shows an empty header.
   */
  static String json(String locale) {
    try {
      // Building and serialising both happen inside the try, so a JSONException thrown by any put
      // in any section reaches the catch below instead of the caller.
      return new NativeHelpManual(locale).manual().toString();
    } catch (JSONException ignored) {
      return "{}";
    }
  }

  /**
   * Assembles the top-level object. The header captions and the "sections" array sit side by side,
   * and every string comes from s with the same locale, so a build never mixes languages.
   */
  private JSONObject manual() throws JSONException {
    // The order of these put calls is the order of the "sections" array. The ids come out as
    // first, explore, records, experts, messages, ai, wallet, account, devices and questions, all
    // distinct. The wuwu section's id is "ai", not its method name.
    JSONArray sections = new JSONArray()
        .put(first())
        .put(explore())
        .put(records())
        .put(experts())
        .put(messages())
        .put(wuwu())
        .put(wallet())
        .put(account())
        .put(devices())
        .put(questions());
    // Each header value is a single string chosen by s. "sections" is the only nested value at
    // this level.
    return new JSONObject()
        .put("eyebrow", s("使用说明", "使用說明", "USER GUIDE"))
        .put("title", s("梧问怎么用", "梧問怎麼用", "Using Wuven"))
        .put("intro", s(
            "按你想做的事分好了章节：先看「第一次来」，再按需要跳到对应部分。",
            "按你想做的事分好了章節：先看「第一次來」，再按需要跳到對應部分。",
            "Organised by task. Start with First visit, then jump to what you need."))
        .put("replay", s("重播新手引导", "重播新手引導", "Replay the quick tour"))
        .put("contents", s("目录", "目錄", "CONTENTS"))
        .put("sections", sections);
  }

  private JSONObject first() throws JSONException {
    // Uses all three prose kinds in the order text, steps, note. Its action target "explore" is
    // the same one the explore section uses, so two sections lead to the same screen.
    return section("first",
        s("第一次来", "第一次來", "First visit"),
        s("首页、底栏和菜单各管什么", "首頁、底欄和選單各管什麼", "Home, the bottom bar and the menu"),
        action("explore", s("去探索", "去探索", "Go to Explore")),
        text(s(
            "首页收拢了今日黄历、每日一张牌、快捷入口和公告；下拉可以刷新。底栏五个入口依次是首页、探索、达人、活动和「我的」。",
            "首頁收攏了今日黃曆、每日一張牌、快捷入口和公告；下拉可以更新。底欄五個入口依次是首頁、探索、達人、活動和「我的」。",
            "Home gathers today’s almanac, a daily card, shortcuts and notices; pull down to refresh. "
                + "The bottom bar holds Home, Explore, Experts, Activities and Me.")),
        steps(
            s("想自己试试：在探索里选一个免费工具。", "想自己試試：在探索裡選一個免費工具。",
                "Try something yourself: pick a free tool in Explore."),
            s("想把心事说清楚：和梧梧聊聊。", "想把心事說清楚：和梧梧聊聊。",
                "Put a worry into words: talk with Wuwu."),
            s("想找人谈：在达人页看介绍和已开放的项目。", "想找人談：在達人頁看介紹和已開放的方案。",
                "Talk with a person: read expert profiles and open services.")),
        note(s(
            "顶部的放大镜可以搜索工具、项目、老师和帮助；左上角菜单里有全部入口。",
            "頂部的放大鏡可以搜尋工具、方案、老師和幫助；左上角選單裡有全部入口。",
            "The search at the top finds tools, services, experts and help; the menu at the top left lists every section.")));
  }

  private JSONObject explore() throws JSONException {
    // Pairs a text block with a list and ends on a note. Its action target matches the section id.
    return section("explore",
        s("免费探索", "免費探索", "Free explorations"),
        s("抽牌、问卷、日记和专注", "抽牌、問卷、日記和專注", "Cards, quizzes, journals and focus"),
        action("explore", s("打开探索", "打開探索", "Open Explore")),
        text(s(
            "探索按东方、西方和自我分类。每个工具先说明用途和需要填写的资料，再按提示抽牌、回答问题或写下心事。",
            "探索按東方、西方和自我分類。每個工具先說明用途和需要填寫的資料，再按提示抽牌、回答問題或寫下心事。",
            "Explore sorts tools into Eastern, Western and self-reflection. Each tool says what it does and what it needs, "
                + "then guides you to draw cards, answer questions or write.")),
        list(
            s("每日塔罗和每日一问：每天一张牌、一个问题。", "每日塔羅和每日一問：每天一張牌、一個問題。",
                "Daily tarot and daily ask: one card and one question a day."),
            s("个人工具：小问卷、心情日记和记录。", "個人工具：小問卷、心情日記和記錄。",
                "Personal tools: short quizzes, a mood journal and records."),
            s("工具箱：专注计时，可配背景声音。", "工具箱：專注計時，可配背景聲音。",
                "Toolkit: a focus timer with an optional background sound.")),
        note(s(
            "未登录也能体验免费工具。结果是文化与自我反思的参考，不是确定的预测。",
            "未登入也能體驗免費工具。結果是文化與自我反思的參考，不是確定的預測。",
            "Free tools work without an account. Results offer cultural and reflective perspectives, not certain predictions.")));
  }

  private JSONObject records() throws JSONException {
    // There is no text block here; the section opens directly with numbered steps and closes with
    // a note.
    return section("records",
        s("保存与回看", "儲存與回看", "Saving and finding results"),
        s("登录后手动保存，在「我的」里回看", "登入後手動儲存，在「我的」裡回看", "Sign in, save, then look in Me"),
        action("records", s("打开我的记录", "打開我的記錄", "Open my records")),
        steps(
            s("先登录，再在结果页点「保存」，看到成功提示后再离开。",
                "先登入，再在結果頁點「儲存」，看到成功提示後再離開。",
                "Sign in, choose Save on the result page and wait for the success message."),
            s("到「我的」→记录，按类型找到工具、问卷或梧梧解读。",
                "到「我的」→記錄，按類型找到工具、問卷或梧梧解讀。",
                "Open Me → Records and find the tool, quiz or Wuwu reading by type."),
            s("想把几次结果串起来，可以带到「我的脉络」里整理。",
                "想把幾次結果串起來，可以帶到「我的脈絡」裡整理。",
                "To connect several results, bring them into My story.")),
        note(s(
            "登录不会自动保存每一次探索。", "登入不會自動儲存每一次探索。",
            "Signing in does not save every exploration by itself.")));
  }

  private JSONObject experts() throws JSONException {
    // The section id is "experts", but the action target is "practitioners". Id and target are
    // separate values, and only the target is matched against NativeHelp's screens.
    return section("experts",
        s("找老师与预约", "找老師與預約", "Experts and bookings"),
        s("先购买项目，再选开始时间", "先購買方案，再選開始時間", "Buy a service, then choose a time"),
        action("practitioners", s("看看达人", "看看達人", "Browse experts")),
        steps(
            s("在达人页打开老师介绍和已定价、已开放的项目，可以收藏。",
                "在達人頁打開老師介紹和已定價、已開放的方案，可以收藏。",
                "Open an expert’s profile and a priced, open service; you can add it to favorites."),
            s("核对内容、方式和时长后点「立即购买」并付款。",
                "核對內容、方式和時長後點「立即購買」並付款。",
                "Check the content, format and length, then choose Buy now and pay."),
            s("付款到账后选老师提供的开始时间；收费时段需补差价。",
                "付款到帳後選老師提供的開始時間；收費時段需補差價。",
                "Once paid, choose one of the expert’s start times; some times carry a supplement."),
            s("在「我的咨询」查看安排、倒计时和提醒，也可以改期或取消。",
                "在「我的諮詢」查看安排、倒數和提醒，也可以改期或取消。",
                "My consultations shows the arrangement, a countdown and reminders, and lets you reschedule or cancel.")),
        note(s(
            "项目没有可选时间时，由老师安排。", "方案沒有可選時間時，由老師安排。",
            "When a service offers no start times, the expert arranges one.")));
  }

  private JSONObject messages() throws JSONException {
    // Uses a list rather than steps because the items are independent facts, not an ordered
    // procedure. The closing note follows them.
    return section("messages",
        s("对话与通话", "對話與通話", "Conversations and calls"),
        s("文字、图片、语音和通话", "文字、圖片、語音和通話", "Text, pictures, voice and calls"),
        action("messages", s("打开对话空间", "打開對話空間", "Open conversations")),
        list(
            s("点顶部的气泡进入对话空间，登录后选择老师或已有会话。",
                "點頂部的氣泡進入對話空間，登入後選擇老師或已有會話。",
                "Tap the bubble at the top, sign in, then choose an expert or an existing conversation."),
            s("可以发文字、图片和语音；刚发出的消息可以撤回。",
                "可以發文字、圖片和語音；剛發出的訊息可以撤回。",
                "Send text, pictures and voice clips; a message just sent can be recalled."),
            s("语音需要麦克风权限，视频通话还需要摄像头；来电会响铃提醒，可以接听或拒接。",
                "語音需要麥克風權限，視訊通話還需要攝像頭；來電會響鈴提醒，可以接聽或拒接。",
                "Voice needs the microphone and video calls the camera too; incoming calls ring and can be accepted or declined."),
            s("遇到不适的对话，可以在会话里举报或屏蔽。",
                "遇到不適的對話，可以在會話裡檢舉或封鎖。",
                "If a conversation feels unsafe, report or block it from the conversation.")),
        note(s(
            "发出消息不等于预约成功，也不等于老师会立即回复。",
            "發出訊息不等於預約成功，也不等於老師會立即回覆。",
            "A message is not a confirmed booking or a promise of an immediate reply.")));
  }

  private JSONObject wuwu() throws JSONException {
    // Both the id and the action target are "ai". The terms block here holds three [name, detail]
    // pairs.
    return section("ai",
        s("梧梧与解读", "梧梧與解讀", "Wuwu and readings"),
        s("梧梧来信、聊天和深度解读", "梧梧來信、聊天和深度解讀", "Wuwu letters, chats and deep readings"),
        action("ai", s("和梧梧聊聊", "和梧梧聊聊", "Talk with Wuwu")),
        terms(
            new String[] {
                s("梧梧来信", "梧梧來信", "Wuwu letter"),
                s("写下一个问题，收到一封回信；可以保存，也可以举报不妥的内容。",
                    "寫下一個問題，收到一封回信；可以儲存，也可以檢舉不妥的內容。",
                    "Ask one question and receive a letter; save it, or report anything inappropriate.")},
            new String[] {
                s("聊天与伙伴", "聊天與夥伴", "Chats and companions"),
                s("第一次使用前需要同意 AI 使用说明；每位伙伴有独立的对话。",
                    "第一次使用前需要同意 AI 使用說明；每位夥伴有獨立的對話。",
                    "Agree to the AI notice before the first chat; each companion keeps its own conversation.")},
            new String[] {
                s("深度解读", "深度解讀", "Deep readings"),
                s("购买后按引导作答，交付的解读可以在记录里回看；另有玛雅解读和 Inside Me。",
                    "購買後按引導作答，交付的解讀可以在記錄裡回看；另有瑪雅解讀和 Inside Me。",
                    "After purchase, follow the guide; delivered readings stay in your records. Maya readings and Inside Me work the same way.")}),
        note(s(
            "梧梧不替你作决定，也不能替代专业诊疗。",
            "梧梧不替你作決定，也不能替代專業診療。",
            "Wuwu does not decide for you and does not replace professional care.")));
  }

  private JSONObject wallet() throws JSONException {
    // This section follows the same list-then-note shape as messages, with a "wallet" action
    // target.
    return section("wallet",
        s("梧币、商店与活动", "梧幣、商店與活動", "Coins, shop and activities"),
        s("余额、充值、订单和会员活动", "餘額、儲值、訂單和會員活動", "Balance, top-ups, orders and member events"),
        action("wallet", s("打开钱包", "打開錢包", "Open wallet")),
        list(
            s("钱包显示梧币余额和明细，可按类型筛选，也可以充值。",
                "錢包顯示梧幣餘額和明細，可按類型篩選，也可以儲值。",
                "The wallet shows your coin balance and ledger, with filters and top-ups."),
            s("商店里把商品放进购物袋，填写地址后下单付款。",
                "商店裡把商品放進購物袋，填寫地址後下單付款。",
                "In the shop, add items to your bag, enter an address and place the order."),
            s("活动页有签到、领奖和限时活动，可以把活动加入日历。",
                "活動頁有簽到、領獎和限時活動，可以把活動加入日曆。",
                "Activities offers check-ins, rewards and seasonal events you can add to your calendar.")),
        note(s(
            "付款结果以核对后的状态为准；未完成的订单可以稍后继续或关闭。",
            "付款結果以核對後的狀態為準；未完成的訂單可以稍後繼續或關閉。",
            "A payment counts once it has been checked; an unfinished order can be continued or closed later.")));
  }

  private JSONObject account() throws JSONException {
    // The action target is "settings", while the English label reads Open Me. Ordered steps come
    // before an unordered list, and this is one of two sections with no closing note (questions is
    // the other).
    return section("account",
        s("账户与设置", "帳戶與設定", "Account and settings"),
        s("登录、资料、语言和主题", "登入、資料、語言和主題", "Sign-in, profile, language and theme"),
        action("settings", s("打开我的", "打開我的", "Open Me")),
        steps(
            s("注册时填写称呼、邮箱和两次密码，再输入邮件里的 6 位验证码。",
                "註冊時填寫稱呼、電子信箱和兩次密碼，再輸入郵件裡的 6 位驗證碼。",
                "To register, enter a name, your email and your password twice, then the 6-digit code from the email."),
            s("忘记密码可用邮箱找回；支持的设备可以开启指纹登录。",
                "忘記密碼可用電子信箱找回；支援的裝置可以開啟指紋登入。",
                "Recover a forgotten password by email; supported devices can sign in with a fingerprint.")),
        list(
            s("设置：语言、主题与显示、触感和声音、所在城市、宠物。",
                "設定：語言、主題與顯示、觸感和聲音、所在城市、寵物。",
                "Settings: language, theme and display, haptics and sounds, city, pets."),
            s("个人资料和头像；生日资料用于属相和个人化内容。",
                "個人資料和頭像；生日資料用於生肖和個人化內容。",
                "Profile and photo; your birth details personalise signs and readings."),
            s("修改密码、管理受信任的设备，或删除账户。",
                "修改密碼、管理受信任的裝置，或刪除帳戶。",
                "Change your password, manage trusted devices, or delete the account.")));
  }

  private JSONObject devices() throws JSONException {
    // Passing null as the action leaves this section without an "action" key. Its terms block
    // holds five pairs, followed by steps and a note.
    return section("devices",
        s("桌面小组件与通知", "桌面小工具與通知", "Widgets and notifications"),
        s("在桌面上看今日、咨询和未读", "在桌面上看今日、諮詢和未讀", "Today, consultations and unread on your home screen"),
        null,
        terms(
            new String[] {
                s("今日讯息", "今日訊息", "Daily message"),
                s("当天的运势和一张牌。", "當天的運勢和一張牌。", "Today’s fortune and card.")},
            new String[] {
                s("下一次咨询", "下一次諮詢", "Next consultation"),
                s("最近一场咨询的时间和老师。", "最近一場諮詢的時間和老師。",
                    "When your next session is, and with whom.")},
            new String[] {
                s("未读消息", "未讀訊息", "Unread messages"),
                s("对话空间里还没读的消息数。", "對話空間裡還沒讀的訊息數。",
                    "How many conversation messages are waiting.")},
            new String[] {
                s("快捷入口", "快捷入口", "Shortcuts"),
                s("一键打开问梧梧、对话、我的咨询和每日一张牌。",
                    "一鍵打開問梧梧、對話、我的諮詢和每日一張牌。",
                    "One tap to Ask Wuwu, conversations, My consultations or the daily card.")},
            new String[] {
                s("西梧", "西梧", "Xiwu"),
                s("西梧按时段和天气说一句话，登录并填了生日还会显示属相宜忌。",
                    "西梧按時段和天氣說一句話，登入並填了生日還會顯示生肖宜忌。",
                    "Xiwu says a line for the time and weather, plus your sign’s day once you add a birthday.")}),
        steps(
            s("到「我的」→设置→登录与通知，选择要添加的小组件。",
                "到「我的」→設定→登入與通知，選擇要新增的小工具。",
                "Open Me → Settings → Sign-in & notifications and pick a widget to add."),
            s("也可以长按桌面空白处，在小组件列表里找到梧问。",
                "也可以長按主畫面空白處，在小工具列表裡找到梧問。",
                "Or touch and hold an empty area of the home screen and find Wuven in Widgets."),
            s("打开「桌面显示账户摘要」后，咨询和未读才会出现在小组件上。",
                "打開「桌面顯示帳戶摘要」後，諮詢和未讀才會出現在小工具上。",
                "Turn on Account summaries on the home screen to show consultations and unread counts.")),
        note(s(
            "同一页可以开关推送通知和每日提醒；系统通知权限关着时需要先去系统设置打开。",
            "同一頁可以開關推播通知和每日提醒；系統通知權限關著時需要先去系統設定打開。",
            "The same page switches push notifications and the daily reminder; if system notifications are off, allow them in system settings first.")));
  }

  private JSONObject questions() throws JSONException {
    // The action is also null here. This is the only section built from a single block: one terms
    // block of four question-and-answer pairs.
    return section("questions",
        s("常见问题", "常見問題", "Common questions"),
        s("登录、记录、通话和退款", "登入、記錄、通話和退款", "Sign-in, records, calls and refunds"),
        null,
        terms(
            new String[] {
                s("收不到验证码？", "收不到驗證碼？", "No code arrived?"),
                s("先看垃圾邮件，再核对邮箱是否填对，稍等后重新获取。",
                    "先看垃圾郵件，再核對電子信箱是否填對，稍等後重新獲取。",
                    "Check your spam folder and the address, then ask for a new code after a moment.")},
            new String[] {
                s("找不到刚才的结果？", "找不到剛才的結果？", "A result is missing?"),
                s("确认登录的是同一个账户，以及结果页是否显示保存成功。",
                    "確認登入的是同一個帳戶，以及結果頁是否顯示儲存成功。",
                    "Check that you are in the same account and that the result page confirmed the save.")},
            new String[] {
                s("通话接不通？", "通話接不通？", "A call will not connect?"),
                s("检查网络和麦克风权限，双方都保持页面打开；接不通时先用文字沟通。",
                    "檢查網路和麥克風權限，雙方都保持頁面打開；接不通時先用文字溝通。",
                    "Check the connection and microphone permission and keep both screens open; meanwhile, continue by text.")},
            new String[] {
                s("怎样申请退款？", "怎樣申請退款？", "How do I ask for a refund?"),
                s("未领取或未开始的订单可在订单页申请，平台审核后原路退回；结果回订单页核对。",
                    "未領取或未開始的訂單可在訂單頁申請，平台審核後原路退回；結果回訂單頁核對。",
                    "Orders not yet delivered or started can ask for a refund on the order page; after review it returns to the original payment method.")}));
  }

  /**
   * Builds one section; blocks are appended in the order given, and a null action leaves the
   * "action" key out so no button appears.
   */
  private static JSONObject section(String id, String title, String summary, JSONObject action,
      JSONObject... blocks) throws JSONException {
    // The blocks are copied into a new array in argument order. A call with no blocks still yields
    // an empty "blocks" array rather than a missing key.
    JSONArray list = new JSONArray();
    for (JSONObject block : blocks) list.put(block);
    // The id, title, summary and blocks keys are always written. Every caller passes strings
    // produced by s, which never returns null.
    JSONObject section = new JSONObject()
        .put("id", id)
        .put("title", title)
        .put("summary", summary)
        .put("blocks", list);
    if (action != null) section.put("action", action);
    return section;
  }

  /** target is one NativeHelp maps to a screen; any other opens the Me tab. */
  private static JSONObject action(String target, String label) throws JSONException {
    // An action object carries exactly two keys, target and label, with no kind field like the
    // blocks have.
    return new JSONObject().put("target", target).put("label", label);
  }

  private static JSONObject text(String text) throws JSONException {
    // The text and note blocks share one shape, {kind, text}, and differ only in the kind value.
    return new JSONObject().put("kind", "text").put("text", text);
  }

  private static JSONObject note(String text) throws JSONException {
    return new JSONObject().put("kind", "note").put("text", text);
  }

  private static JSONObject steps(String... items) throws JSONException {
    // The steps and list blocks share one shape, {kind, items}. The items array keeps the strings
    // in the order they were passed.
    return new JSONObject().put("kind", "steps").put("items", new JSONArray(items));
  }

  private static JSONObject list(String... items) throws JSONException {
    // This is identical to steps apart from the kind value "list".
    return new JSONObject().put("kind", "list").put("items", new JSONArray(items));
  }

  /** Each term is a [name, detail] pair. */
  private static JSONObject terms(String[]... items) throws JSONException {
    // Unlike steps and list, items here is an array of arrays.
    JSONArray list = new JSONArray();
    // Each String[] becomes its own nested JSON array. For example, wuwu's first term in English
    // becomes ["Wuwu letter", "Ask one question and receive a letter; …"].
    for (String[] item : items) list.put(new JSONArray(item));
    // The outer array keeps the pairs in argument order under kind "terms".
    return new JSONObject().put("kind", "terms").put("items", list);
  }

  private String s(String simplified, String traditional, String english) {
    // The comparison is exact and case-sensitive. For example, "en" gives english and "zh-TW"
    // gives traditional, while "EN", "en-US", "zh-HK", "zh-CN" and "" all fall through to
    // simplified.
    return "en".equals(locale) ? english : "zh-TW".equals(locale) ? traditional : simplified;
  }
}
