/*
 * Holds the app's fixed colour palettes and picks the active one from a private SharedPreferences
 * store; when xiaodaren is stored and NativeChristmas reports the palette season, its Christmas
 * palette is used instead. Instance methods turn a palette into derived colour roles through alpha
 * and mix, and into localized titles through NativeActivity.t. The same store keeps pet settings:
 * a pet choice, a JSON map of per-pet flags, boolean toggles and a ';'-separated list of saved
 * spots. The worn pet depends on the stored choice and the current theme, and its identity keys
 * the per-pet settings, so hiding a pet reads current() at call time.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances exist only as the static constants, because both constructors are private, so the ==
 * tests in current, littleGuide and xiaodaren are enough.
 */
final class NativeTheme {
    static final String STORE = "wuven.native.appearance";
    private static final String KEY = "theme";
    /**
     * XIAODAREN is the fallback everywhere: named() returns it for an unknown name, and current()
     * uses its name when nothing is stored.
     */
    static final NativeTheme XIAODAREN = new NativeTheme("xiaodaren",0x120D18,0x1D1626,0x2C2238,0xF6EFE4,0xCBBFCC,0x4A2F73,0xFBF5EA,0xF1C983,0xE8C27A,0x160F1E,false,null);
    static final NativeTheme PRI = new NativeTheme("pri",0x0B0C0F,0x191B21,0x2D3038,0xF0F1F4,0xC0C3CC,0x2D3038,0xF1F4F7,0xDCE0E9,0xC7CBD6,0x0A0B10,false,"asset:scene-pri.webp");
    static final NativeTheme LANDY = new NativeTheme("landy",0x061424,0x0D2942,0x164760,0xEDF7FF,0xA6C4DB,0x174E9D,0xF2F8FF,0xB6E4FF,0xA8D8F4,0x05152B,false,"asset:scene-landy.webp");
    static final NativeTheme HEIDI = new NativeTheme("heidi",0x061813,0x102E25,0x1D493B,0xEEF6F1,0xADC7BB,0x10523E,0xF1FAF5,0xB2DFCC,0x9ACBB5,0x041811,false,"asset:scene-heidi.webp");
    /** Plain: the one light theme, without a scene. */
    static final NativeTheme PLAIN = new NativeTheme("plain",0xF4F0E8,0xFBF8F2,0xFFFFFF,0x2B2723,0x6D665E,0x2F5A48,0xF6F3EC,0x2F5A48,0x8A6D3B,0xFFFFFF,true,null);
    /**
     * named() searches only this array, in this order, so a palette left out of it (CHRISTMAS) can
     * never be stored or looked up by name.
     */
    static final NativeTheme[] ALL = {XIAODAREN,PRI,LANDY,HEIDI,PLAIN};
    /** the seasonal dress of xiaodaren: not in ALL, current() returns it while the Christmas
     *  season's palette is on and xiaodaren is chosen. */
    static final NativeTheme CHRISTMAS = new NativeTheme("xiaodaren",0x0B1712,0x10241B,0x163327,0xF5EEE0,0xC7CFC4,0x7B1E27,0xFBF4E7,0xE6CF9C,0xC9AB74,0x10261D,false,null,true);
    /**
     * side() scales a 64 base: small gives round(51.2)=51, large gives round(78.08)=78, and any
     * other size gives 64.
     */
    static final class PetPrefs { boolean hidden, sound, roam, follow; String size = "normal"; int side() { double scale = "small".equals(size) ? 0.8 : "large".equals(size) ? 1.22 : 1.0; return (int) Math.round(64 * scale); } }
    final String name; final boolean christmas;
    /**
     * scene is an "asset:" reference or null; light is true only for PLAIN among the constants, so
     * the light branches below apply to it alone.
     */
    final int background,panel,panelRaised,ink,muted,primary,onPrimary,accent,gold,roomInk; final boolean light; final String scene;
    /**
     * Every palette except CHRISTMAS comes through here with christmas false.
     */
    private NativeTheme(String name,int background,int panel,int panelRaised,int ink,int muted,int primary,int onPrimary,int accent,int gold,int roomInk,boolean light,String scene){this(name,background,panel,panelRaised,ink,muted,primary,onPrimary,accent,gold,roomInk,light,scene,false);}
    private NativeTheme(String name,int background,int panel,int panelRaised,int ink,int muted,int primary,int onPrimary,int accent,int gold,int roomInk,boolean light,String scene,boolean christmas){
        this.christmas=christmas;
        // ORing 0xFF000000 makes each colour opaque, so 0x120D18 is stored as 0xFF120D18; derived
        // roles then set their own opacity through alpha().
        this.name=name;this.background=background|0xFF000000;this.panel=panel|0xFF000000;this.panelRaised=panelRaised|0xFF000000;this.ink=ink|0xFF000000;this.muted=muted|0xFF000000;this.primary=primary|0xFF000000;this.onPrimary=onPrimary|0xFF000000;this.accent=accent|0xFF000000;this.gold=gold|0xFF000000;this.roomInk=0xFF000000|roomInk;this.light=light;this.scene=scene;}
    /** an unknown name falls back to xiaodaren */
    static NativeTheme named(String name){for(NativeTheme theme:ALL)if(theme.name.equals(name))return theme;return XIAODAREN;}
    /**
     * The stored name passes through named(), so an unknown or stale value also becomes XIAODAREN
     * and may then turn into CHRISTMAS.
     */
    static NativeTheme current(Context context){NativeTheme chosen=named(store(context).getString(KEY,XIAODAREN.name));return chosen==XIAODAREN&&NativeChristmas.season(context).palette?CHRISTMAS:chosen;}
    /**
     * Only a name found in ALL is ever written, because an unknown themeName is normalised to
     * "xiaodaren".
     */
    static void choose(Context context,String themeName){store(context).edit().putString(KEY,named(themeName).name).apply();}
    private static SharedPreferences store(Context context){return context.getSharedPreferences(STORE,Context.MODE_PRIVATE);}
    /**
     * CHRISTMAS answers false here because the test is by identity, so rule, edge and tone take
     * their Christmas branches for it.
     */
    boolean littleGuide(){return this==XIAODAREN;}
    /** xiaodaren and its Christmas dress both answer true */
    boolean xiaodaren(){return this==XIAODAREN||this==CHRISTMAS;}
    // ── colour roles derived from the palette above.
    /** the colour's RGB with its alpha byte set from the clamped opacity */
    static int alpha(int color,double opacity){double a=Math.max(0,Math.min(1,opacity));return (color&0x00FFFFFF)|(int)Math.round(a*255)<<24;}
    /** channel-wise blend, alpha included; toWeight is the share of {@code to} */
    static int mix(int from,int to,double toWeight){double f=1-toWeight;int r=(int)Math.round(((from>>16)&0xFF)*f+((to>>16)&0xFF)*toWeight),g=(int)Math.round(((from>>8)&0xFF)*f+((to>>8)&0xFF)*toWeight),b=(int)Math.round((from&0xFF)*f+(to&0xFF)*toWeight),a=(int)Math.round(((from>>>24)&0xFF)*f+((to>>>24)&0xFF)*toWeight);return (a<<24)|(r<<16)|(g<<8)|b;}
    /**
     * The dark glass is roomInk at 0.71, or at 0.82 for Christmas, while the light theme uses
     * white at 0.86.
     */
    int glassFill(){return light?alpha(0xFFFFFF,0.86):alpha(roomInk,christmas?0.82:0.71);}
    int glassRaised(){return light?0xFFFFFFFF:alpha(panelRaised,0.82);}
    int hairline(){return alpha(light?0x20362D:christmas?0xC9AB74:0xFFFFFF,light?0.12:christmas?0.22:0.11);}
    int fieldFill(){return alpha(light?panelRaised:background,light?0.9:0.7);}
    int error(){return light?0xFF9C3A24:0xFFFFA593;}
    /**
     * littleGuide is tested first, but it and christmas never both hold, so the order only picks
     * among exclusive cases.
     */
    int rule(){return alpha(littleGuide()?0xF2D9B0:christmas?0xC9AB74:ink,littleGuide()?0.15:christmas?0.16:0.12);}
    int edge(){return alpha(christmas?0xC9AB74:littleGuide()?0xEBD8BF:light?0x20362D:0xFFFFFF,christmas?0.26:littleGuide()?0.21:light?0.1:0.09);}
    /**
     * The 0xFFFFFFFF alpha byte is discarded by alpha(), so only the opacity chosen here counts.
     */
    int rim(){return alpha(0xFFFFFFFF,light?0.7:0.06);}
    int sheetFill(){return alpha(light?0xFFFFFF:roomInk,light?0.96:0.65);}
    /** an opaque panel: white on the light theme, the panel colour otherwise */
    int solid(){return light?0xFFFFFFFF:panel;}
    /**
     * On Christmas a fixed opaque colour replaces primary.
     */
    int selectedFill(){return christmas?0xFF245A43:primary;}
    /** a tint of the ink at the given opacity */
    int wash(double opacity){return alpha(ink,opacity);}
    int chosen(){return alpha(accent,light?0.12:0.18);}
    int onAccent(){return light?onPrimary:background;}
    /**
     * Outside Christmas the resting bar is halfway between muted and gold.
     */
    int barRest(){return christmas?alpha(gold,0.82):alpha(mix(muted,gold,0.5),light?0.9:0.82);}
    int ripple(){return light?alpha(0x20362D,0.12):alpha(0xFFF3E0,0.2);}
    int shadow(){return light?0xFF20362D:0xFF000000;}
    /** a colour given per-theme appearance: the little guide keeps it as is, the light theme turns
     *  it into a near-white fill (opaque inputs) or a faint ink wash, dark themes blend it toward
     *  roomInk while keeping its opacity. */
    int tone(int hex){if(littleGuide())return hex;double opacity=(hex>>>24)/255.0;if(light){
        if(opacity>=0.45)return alpha(mix(background,0xFFFFFFFF,0.86),Math.max(0.9,opacity));
        return wash(opacity*0.15);}
        // The input is made opaque before blending 60% (78% for Christmas) toward roomInk, then
        // its original opacity is restored.
        return alpha(mix(hex|0xFF000000,roomInk,christmas?0.78:0.6),opacity);}
    /** scrim veils: roomInk on dark themes, the panel colour on the light theme */
    int veil(double opacity){return alpha(light?panel:roomInk,opacity);}
    /**
     * Simplified, traditional and English text go to activity.t; the default branch serves both
     * XIAODAREN and CHRISTMAS.
     */
    String title(NativeActivity activity){
        switch (name){case "pri":return activity.t("黑曜石书房","黑曜石書房","The Obsidian Study");case "landy":return activity.t("极光蓝冬居","極光藍冬居","The Nordic Winter Retreat");case "heidi":return activity.t("墨绿秋冬居","墨綠秋冬居","The Autumn Hearth Room");case "plain":return activity.t("素色","素色","Plain");default:return activity.t("梧问小达人","梧問小達人","Wuven Little Guide");}
    }
    /**
     * The branches and default mirror title().
     */
    String description(NativeActivity activity){
        switch (name){case "pri":return activity.t("黑曜石深调的冬日书房，窗外大雪纷飞，一盏烛火轻轻摇曳","黑曜石深調的冬日書房，窗外大雪紛飛，一盞燭火輕輕搖曳","A winter study in obsidian tones. Heavy snow beyond the glass and one candle, gently flickering.");case "landy":return activity.t("雪夜峡湾与流动的淡青极光，雪花飘落在海面，炉火与暖灯守着冬夜","雪夜峽灣與流動的淡青極光，雪花飄落在海面，爐火與暖燈守著冬夜","A snowy fjord under a slow, pale green aurora. Snow drifts onto the sea while the fire and a warm lamp keep the night.");case "heidi":return activity.t("墨绿沙发与胡桃木，炉火轻跳；窗外秋林落叶，远方湖面映着天色","墨綠沙發與胡桃木，爐火輕跳；窗外秋林落葉，遠方湖面映著天色","Ink-green velvet, walnut and a living hearth. Autumn woods shed their leaves, and the far lake holds the colour of the sky.");case "plain":return activity.t("只有一片安静的底色，不放风景，把注意力留给文字","只有一片安靜的底色，不放風景，把注意力留給文字","One quiet colour, no scenery. Everything else stays out of the way.");default:return activity.t("雪夜、烛光和六间新房，西梧与小伙伴陪你换景；也可以逛逛房间，点亮灯火、看看窗外","雪夜、燭光和六間新房，西梧與小夥伴陪你換景；也可以逛逛房間，點亮燈火、看看窗外","Six new snowy, candlelit rooms with Western Wuwu and friends. Explore the rooms, brighten a lamp and look outside.");}
    }
    /**
     * Only the five listed choices survive; a missing or unrecognised stored value reads as
     * "auto".
     */
    static String petChoice(Context context){String choice=store(context).getString("pet","auto");switch(choice){case "eastern":case "pri":case "heidi":case "landy":case "western":return choice;default:return "auto";}}
    /**
     * The value is stored unchecked, and petChoice filters it on read.
     */
    static void choosePet(Context context,String choice){store(context).edit().putString("pet",choice).apply();}
    /** the hidden flag of the pet worn under the current theme */
    static boolean petHidden(Context context){return petPrefs(context,current(context).petIdentity(context)).hidden;}
    /**
     * This is a read-modify-write of the whole entry, so the other per-pet fields are kept; the
     * key follows whichever theme is current at call time.
     */
    static void hidePet(Context context,boolean hidden){String who=current(context).petIdentity(context);PetPrefs prefs=petPrefs(context,who);prefs.hidden=hidden;savePetPrefs(context,who,prefs);}
    /** per-pet settings: visible · sound · roams · follows, and size. One JSON map under
     *  pet-prefs; the legacy single pet-hidden flag is the default for a pet not yet stored. */
    static PetPrefs petPrefs(Context context,String who){PetPrefs prefs=new PetPrefs();prefs.roam=!"wuwu".equals(who);prefs.hidden=store(context).getBoolean("pet-hidden",false);try{JSONObject all=new JSONObject(store(context).getString("pet-prefs","{}"));JSONObject one=all.optJSONObject(who);if(one!=null){prefs.hidden=one.optBoolean("hidden",prefs.hidden);prefs.sound=one.optBoolean("sound",false);prefs.roam=one.optBoolean("roam",prefs.roam);prefs.follow=one.optBoolean("follow",false);String size=one.optString("size","normal");prefs.size="small".equals(size)||"large".equals(size)?size:"normal";}}catch(JSONException bad){}return prefs;}
    /**
     * Only the who key is replaced. If the stored map cannot be parsed, a fresh map is written,
     * which drops every other pet's entry.
     */
    static void savePetPrefs(Context context,String who,PetPrefs prefs){try{JSONObject all;try{all=new JSONObject(store(context).getString("pet-prefs","{}"));}catch(JSONException bad){all=new JSONObject();}all.put(who,new JSONObject().put("hidden",prefs.hidden).put("sound",prefs.sound).put("roam",prefs.roam).put("follow",prefs.follow).put("size",prefs.size));store(context).edit().putString("pet-prefs",all.toString()).apply();}catch(JSONException ignored){}}
    /** on by default */
    static boolean petProactive(Context context){return store(context).getBoolean("pet-proactive",true);}
    static void setPetProactive(Context context,boolean on){store(context).edit().putBoolean("pet-proactive",on).apply();}
    /** off by default */
    static boolean petProfanity(Context context){return store(context).getBoolean("pet-profanity",false);}
    static void setPetProfanity(Context context,boolean on){store(context).edit().putBoolean("pet-profanity",on).apply();}
    /** a pet's saved spot as x,y fractions clamped to 0..1; pet-spots holds "who:x,y" entries
     *  separated by ';'. Null when none is saved or it can't be read. */
    static float[] petSpot(Context context,String who){String map=store(context).getString("pet-spots","");for(String entry:map.split(";")){int colon=entry.lastIndexOf(':');if(colon>0&&entry.substring(0,colon).equals(who)){String[] xy=entry.substring(colon+1).split(",");if(xy.length==2){try{return new float[]{Math.max(0,Math.min(1,Float.parseFloat(xy[0]))),Math.max(0,Math.min(1,Float.parseFloat(xy[1])))};}catch(NumberFormatException bad){return null;}}}}return null;}
    /**
     * Every entry starting with who+":" is removed before the new one is appended, so a null xy
     * just deletes it. Locale.ROOT keeps '.' as the decimal mark, so 0.5 becomes "0.5000" and
     * petSpot's ',' split still finds two numbers.
     */
    static void rememberPetSpot(Context context,String who,float[] xy){StringBuilder kept=new StringBuilder();for(String entry:store(context).getString("pet-spots","").split(";"))if(!entry.isEmpty()&&!entry.startsWith(who+":")){if(kept.length()>0)kept.append(';');kept.append(entry);}if(xy!=null){if(kept.length()>0)kept.append(';');kept.append(who).append(':').append(String.format(Locale.ROOT,"%.4f,%.4f",xy[0],xy[1]));}store(context).edit().putString("pet-spots",kept.toString()).apply();}
    /** drops the spots whose key ends in "/who", forgets the legacy pet-x/pet-y and stops following */
    static void sendPetHome(Context context,String who){StringBuilder kept=new StringBuilder();for(String entry:store(context).getString("pet-spots","").split(";"))if(!entry.isEmpty()&&!entry.contains("/"+who+":")){if(kept.length()>0)kept.append(';');kept.append(entry);}store(context).edit().putString("pet-spots",kept.toString()).remove("pet-x").remove("pet-y").apply();PetPrefs prefs=petPrefs(context,who);prefs.follow=false;savePetPrefs(context,who,prefs);}
    /** the key the worn pet's settings are kept under */
    String petIdentity(Context context){return identityOf(petId(context));}
    /**
     * Dongwu, xiwu and any unknown pet all share the "wuwu" settings key, so they share one
     * roam-off default.
     */
    static String identityOf(String pet){switch(pet){case "ruby":return "pri";case "duoduo":return "heidi";case "toby":return "landy";default:return "wuwu";}}
    String petStyle(Context context){return "xiwu".equals(petId(context))?"west":"east";}
    /** the pet worn: the chosen one, else dongwu on the light theme or the theme's companion */
    String petId(Context context){switch(petChoice(context)){case "eastern":return "dongwu";case "western":return "xiwu";case "pri":return "ruby";case "heidi":return "duoduo";case "landy":return "toby";default:return light?"dongwu":companionId();}}
    /**
     * Toby has the same text in every language; dongwu, xiwu and unknown ids all show as Wuwu.
     */
    static String petName(NativeActivity activity,String petId){switch(petId){case "ruby":return activity.t("瑞比","瑞比","Ruby");case "duoduo":return activity.t("朵朵","朵朵","Duoduo");case "toby":return "Toby";default:return activity.t("梧梧","梧梧","Wuwu");}}
    /** each theme's own companion pet */
    String companionId(){switch(name){case "pri":return "ruby";case "heidi":return "duoduo";case "landy":return "toby";default:return "xiwu";}}
}
