/*
 * Holds a fixed catalogue of reflection tools and the spread choices some of them offer, each with
 * simplified Chinese, traditional Chinese and English text. The static block fills TOOLS through
 * register, which keys each Tool by its id, and get later looks tools up, accepting ids with or
 * without a "legacy:" prefix. interest pairs a tool with the key and label from its HALL row. Text
 * reaches the screen only through Copy.get, which leaves the choice of variant to the activity.
 */
package vip.wuven.nativeapp;

import java.util.LinkedHashMap;
import java.util.Map;

import vip.wuven.android.R;

final class NativeToolStudioData {
    /**
     * One phrase held in three variants; the same instance can be shared, as the group labels
     * below are.
     */
    static final class Copy {
        final String simplified;
        final String traditional;
        final String english;
        Copy(String simplified, String traditional, String english){this.simplified=simplified;this.traditional=traditional;this.english=english;}
        /**
         * Passes all three variants to activity.t, so the choice of which one is shown rests
         * entirely with the activity.
         */
        String get(NativeActivity activity){return activity.t(simplified,traditional,english);}
    }
    /**
     * A spread choice: key names it within its own array, label is its display text, and count is
     * the number paired with it (1 for single, 36 for grand).
     */
    static final class Option {
        final String key;final Copy label;final int count;
        Option(String key,Copy label,int count){this.key=key;this.label=label;this.count=count;}
    }
    /**
     * eastern is true only for the first five tools registered; icon is a drawable resource id.
     */
    static final class Tool {
        final String id;final boolean eastern;final int icon;final Copy name;final Copy description;final Copy group;
        Tool(String id,boolean eastern,int icon,Copy name,Copy description,Copy group){this.id=id;this.eastern=eastern;this.icon=icon;this.name=name;this.description=description;this.group=group;}
    }

    /**
     * Group labels reused by several tools, so those tools share one Copy instance.
     */
    private static final Copy DATE=copy("生日探索","生日探索","Birth date exploration");
    private static final Copy DRAW=copy("象征抽取","象徵抽取","Symbolic draws");
    private static final Copy ORACLE=copy("星窗牌卡","星窗牌卡","Oracle Atelier");
    private static final Copy ICHING=copy("易经问事","易經問事","I Ching exploration");
    /**
     * LinkedHashMap keeps registration order, so iterating TOOLS yields iching first and
     * moon-cards last; re-registering an id would replace its Tool but keep its first position.
     */
    private static final Map<String,Tool> TOOLS=new LinkedHashMap<>();
    /**
     * Each row is tool id, interest key, label; most keys are "legacy:" plus the id, oracle uses
     * its bare id, and sibilla, flower-oracle and maya-cards have no row.
     */
    private static final String[][] HALL=new String[][]{{"iching","legacy:iching","周易铜钱"},{"bazi","legacy:bazi","八字四柱"},{"meihua","legacy:meihua","梅花易数"},{"xiaoliuren","legacy:xiaoliuren","小六壬"},{"almanac","legacy:almanac","今日黄历"},{"crystal-cards","legacy:crystal-cards","水晶牌卡"},{"moon-cards","legacy:moon-cards","月相显化卡"},{"oracle","oracle","星窗牌卡"},{"tarot-classic","legacy:tarot-classic","韦特塔罗"},{"astrodice","legacy:astrodice","占星骰子"},{"lenormand","legacy:lenormand","雷诺曼"},{"numerology","legacy:numerology","生命灵数"},{"runes","legacy:runes","卢恩符文"},{"maya-personal","legacy:maya-personal","马雅生日印记"},{"name-number","legacy:name-number","姓名数字"}};
    static {
        // The constants and TOOLS are declared above this block, so they are already set when
        // register runs; moving them below it would make register see null.
        register("iching",true,R.drawable.native_home_coin,copy("周易 · 三钱起卦","周易 · 三錢起卦","I Ching · Three-coin casting"),copy("从初爻到上爻，六次记录同一次提问。读经典，也给自己的判断留出空间。","從初爻到上爻，六次記錄同一次提問。讀經典，也給自己的判斷留出空間。","Build six lines from the bottom up. Read the classic, with room for your own judgment."),ICHING);
        register("bazi",true,R.drawable.native_home_taiji,copy("八字四柱","八字四柱","Four Pillars"),copy("依据公历与节气排出年月日时四柱","依據公曆與節氣排出年月日時四柱","Calculate the four pillars from the solar calendar and solar terms"),copy("传统排盘","傳統排盤","Traditional charts"));
        register("meihua",true,R.drawable.native_home_yijing,copy("梅花易数","梅花易數","Plum Blossom Numerology"),copy("用两个正整数取上下卦与动爻","用兩個正整數取上下卦與動爻","Use two positive integers to find the trigrams and moving line"),ICHING);
        register("xiaoliuren",true,R.drawable.native_home_coin,copy("小六壬 · 掌诀问事","小六壬 · 掌訣問事","Xiao Liu Ren · Palm counting"),copy("用农历月、日、时在掌上数三宫，给一件小事一个安静的参照。","用農曆月、日、時在掌上數三宮，給一件小事一個安靜的參照。","Count three places using the lunar month, day and hour, and reflect on a small question."),copy("掌诀问事","掌訣問事","Palm counting"));
        register("almanac",true,R.drawable.native_home_taiji,copy("今日黄历","今日黃曆","Today's Almanac"),copy("看今天的干支、建除与十二时辰","看今天的干支、建除與十二時辰","View the stems, branches and twelve double-hours"),copy("历法日课","曆法日課","Daily calendar"));
        register("tarot-classic",false,R.drawable.native_home_tarot,copy("韦特塔罗","韋特塔羅","Waite Tarot"),copy("完整78张牌义与六种探索牌阵","完整78張牌義與六種探索牌陣","78 cards and six reflective spreads"),DRAW);
        register("lenormand",false,R.drawable.native_home_lenormand,copy("雷诺曼","雷諾曼","Lenormand"),copy("36张象征牌、13种牌阵，亲手选择生活的线索","36張象徵牌、13種牌陣，親手選擇生活的線索","36 symbols and 13 spreads for everyday reflection"),ORACLE);
        register("sibilla",false,R.drawable.native_home_tarot,copy("西比拉 · 梧问启发版","西比拉 · 梧問啟發版","Sibilla · Wuven inspired edition"),copy("52张原创灵感牌，梳理关系与生活中的片刻","52張原創靈感牌，梳理關係與生活中的片刻","52 original cards for reflecting on relationships and everyday experiences"),ORACLE);
        register("flower-oracle",false,R.drawable.native_home_feather,copy("摘花瓣","摘花瓣","Flower petals"),copy("一瓣一念，听听自己","一瓣一念，聽聽自己","A petal, a pause, a little clarity"),ORACLE);
        register("oracle",false,R.drawable.native_home_stars,copy("星窗牌卡","星窗牌卡","Oracle Atelier"),copy("从雷诺曼或西比拉牌开始，留一小段安静，看看此刻还有哪些视角。","從雷諾曼或西比拉牌開始，留一小段安靜，看看此刻還有哪些視角。","Start with Lenormand or Sibilla and take a moment to consider a different perspective."),ORACLE);
        register("astrodice",false,R.drawable.native_home_astrodice,copy("占星骰子","占星骰子","Astro Dice"),copy("行星、星座、宫位的三重象征","行星、星座、宮位的三重象徵","Reflect with the symbols of a planet, sign and house"),DRAW);
        register("numerology",false,R.drawable.native_home_numbers,copy("生命灵数","生命靈數","Numerology"),copy("从生日看生命数、生日数与个人年","從生日看生命數、生日數與個人年","Find the life path, birthday and personal year numbers"),DATE);
        register("name-number",false,R.drawable.native_home_numbers,copy("姓名数字","姓名數字","Name numerology"),copy("用姓名探索表达与内在需要","用姓名探索表達與內在需要","Reflect on expression and inner needs through your name"),DATE);
        register("runes",false,R.drawable.native_home_runes,copy("卢恩符文","盧恩符文","Runes"),copy("三符文 · 现况、发展与行动","三符文 · 現況、發展與行動","Three runes · present, development and action"),DRAW);
        register("maya-personal",false,R.drawable.native_home_maya,copy("马雅生日印记","馬雅生日印記","Maya birth signature"),copy("从生日，认识你的 KIN、银河调性与太阳印记。","從生日，認識你的 KIN、銀河調性與太陽印記。","Find your KIN, Galactic Tone and Solar Seal from your birthday."),DATE);
        register("maya-cards",false,R.drawable.native_home_maya,copy("马雅印记牌","馬雅印記牌","Maya seal cards"),copy("二十太阳印记的自我反思提示","二十太陽印記的自我反思提示","Reflect with the twenty solar seals"),DRAW);
        register("crystal-cards",false,R.drawable.native_home_crystal,copy("水晶牌卡","水晶牌卡","Crystal cards"),copy("借象征文字整理当下需要","借象徵文字整理當下需要","Reflect on what you need through symbolic language"),DRAW);
        register("moon-cards",false,R.drawable.native_home_moon,copy("月相显化卡","月相顯化卡","Moon Manifestation Cards"),copy("用月相象征探索当下的生活方向","用月相象徵探索當下的生活方向","Reflect on your direction through moon-phase symbols"),DRAW);
    }
    static Copy copy(String simplified,String traditional,String english){return new Copy(simplified,traditional,english);}
    /**
     * Map.put replaces any tool already stored under the same id.
     */
    private static void register(String id,boolean eastern,int icon,Copy name,Copy description,Copy group){TOOLS.put(id,new Tool(id,eastern,icon,name,description,group));}
    /**
     * Resolves through get first, so unknown ids return null and prefixed ids match on the bare
     * id. For example "legacy:oracle" finds tool oracle and returns {"oracle","星窗牌卡"}; a tool
     * without a row returns the argument twice, so "legacy:sibilla" gives
     * {"legacy:sibilla","legacy:sibilla"}. A new array is built on every call.
     */
    static String[] interest(String id){Tool tool=get(id);if(tool==null)return null;for(String[] row:HALL)if(row[0].equals(tool.id))return new String[]{row[1],row[2]};return new String[]{id,id};}
    /**
     * Seven is the length of "legacy:", so "legacy:runes" becomes "runes"; only one prefix is
     * removed, and a null id returns null before startsWith is called.
     */
    static Tool get(String id){if(id==null)return null;return TOOLS.get(id.startsWith("legacy:")?id.substring(7):id);}

    /**
     * Keys are unique within each array but repeat across arrays ("single", "choice", "cross"), so
     * a key only means something together with its array.
     */
    static final Option[] TAROT=new Option[]{option("single","每日一张","每日一張","Daily focus",1),option("triangle","时间之流","時間之流","Past · present · direction",3),option("cross","五牌探索","五牌探索","Five-card exploration",5),option("relationship","关系对话","關係對話","Relationship dialogue",3),option("career","事业探索","事業探索","Work & purpose",3),option("choice","两条路径","兩條路徑","Two paths",5)};
    /**
     * Counts here run from 1 up to 36 for the grand tableau.
     */
    static final Option[] LENORMAND=new Option[]{option("single","一张线索","一張線索","One card",1),option("two","双牌对照","雙牌對照","Two perspectives",2),option("three","三牌线索","三牌線索","Three-card thread",3),option("five","五牌路径","五牌路徑","Five-card path",5),option("box","九宫格","九宮格","Nine-card box",9),option("relation","关系之桥","關係之橋","A relationship bridge",5),option("daily","每日一牌","每日一牌","Daily card",1),option("choice","两条路","兩條路","Two possible paths",7),option("yes-no","是与否的线索","是與否的線索","Exploring yes or no",3),option("cross","十字探索","十字探索","Five-card cross",5),option("pyramid","六牌金字塔","六牌金字塔","Six-card pyramid",6),option("zodiac","十二生活主题","十二生活主題","Twelve life themes",12),option("grand","三十六牌大桌","三十六牌大桌","Grand tableau",36)};
    static final Option[] SIBILLA=new Option[]{option("single","一张生活片段","一張生活片段","One scene",1),option("three","三张叙事","三張敘事","Three-scene story",3),option("five","五张展开","五張展開","Five-scene reading",5),option("seven","七张关系叙事","七張關係敘事","Seven-scene relationship",7),option("box","九张全景","九張全景","Nine-scene panorama",9),option("fifteen","十五张生活地图","十五張生活地圖","Fifteen-scene life map",15),option("celtic","十张交叉叙事","十張交叉敘事","Ten-scene cross",10)};
    /**
     * Wraps the three texts in a new Copy, so options never share a label instance.
     */
    static Option option(String key,String simplified,String traditional,String english,int count){return new Option(key,copy(simplified,traditional,english),count);}

    /**
     * Private so the class is used only through its static members.
     */
    private NativeToolStudioData(){}
}
