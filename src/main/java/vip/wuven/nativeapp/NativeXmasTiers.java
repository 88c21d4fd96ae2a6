/*
 * Turns the top-up tier response into a sorted list of Tier milestones, each holding validated
 * Reward entries. Claim counts, ladder fill fractions and localized labels are then derived from
 * that list and the progressMinor total. The claim result reuses parse by wrapping its single
 * tier, so claimed tiers face the same filters as listed ones. Labels are English for "en",
 * Traditional Chinese for "zh-TW" and Simplified Chinese otherwise, with amounts formatted by
 * NativeXmasRules.coins.
 */
package vip.wuven.nativeapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeXmasTiers {
  static final String CLAIM = "/api/xmas-topup/claim";

  private NativeXmasTiers() {}

  // Unknown reward kinds are skipped, as are tiers left without any reward.
  static List<Tier> parse(JSONObject response) {
    List<Tier> tiers = new ArrayList<>();
    JSONArray items = response == null ? null : response.optJSONArray("tiers");
    // The cap of twenty counts accepted tiers, not scanned items, and applies before sorting. The
    // kept tiers are therefore the first valid ones in response order, not the lowest thresholds,
    // and the stable sort keeps equal thresholds in that order.
    for (int index = 0; items != null && index < items.length() && tiers.size() < 20; index += 1) {
      JSONObject item = items.optJSONObject(index);
      // A tier is skipped only when "enabled" is present and false; a missing flag means enabled.
      if (item == null || (item.has("enabled") && !item.optBoolean("enabled")))
        continue;
      String id = item.optString("id", "");
      long threshold = item.optLong("thresholdMinor", 0L);
      // Ids follow the same 1 to 80 character pattern as request paths, and a zero or negative
      // threshold drops the tier.
      if (!id.matches("[A-Za-z0-9_-]{1,80}") || threshold <= 0) continue;
      List<Reward> rewards = new ArrayList<>();
      JSONArray rewardItems = item.optJSONArray("rewards");
      for (int j = 0; rewardItems != null && j < rewardItems.length(); j += 1) {
        JSONObject r = rewardItems.optJSONObject(j);
        String kind = r == null ? "" : r.optString("kind", "");
        if (!known(kind)) continue;
        // Zero-coin rewards are not shown.
        long amount = Math.max(0L, r.optLong("amountMinor", 0L));
        // Negative amounts become zero and counts below one become one.
        int count = Math.max(1, r.optInt("count", 1));
        if ("coins".equals(kind) && amount == 0L) continue;
        rewards.add(new Reward(kind, amount, count, r.optJSONObject("name")));
      }
      if (rewards.isEmpty()) continue;
      String state = item.optString("state", "locked");
      // Any state other than claimable or claimed is stored as locked.
      tiers.add(new Tier(id, threshold, rewards, "claimable".equals(state) || "claimed".equals(state) ? state : "locked"));
    }
    // Milestones in ascending threshold order.
    java.util.Collections.sort(tiers, (left, right) -> Long.compare(left.thresholdMinor, right.thresholdMinor));
    return tiers;
  }

  private static boolean known(String kind) {
    return "coins".equals(kind) || "pack".equals(kind) || "plush".equals(kind)
        || "phone_credit".equals(kind) || "cash".equals(kind);
  }

  static long progress(JSONObject response) {
    // Missing or negative progress counts as zero.
    return response == null ? 0L : Math.max(0L, response.optLong("progressMinor", 0L));
  }

  static int claimable(List<Tier> tiers) {
    int count = 0;
    for (Tier tier : tiers) if ("claimable".equals(tier.state)) count += 1;
    return count;
  }

  static long shortBy(long progress, Tier tier) {
    return Math.max(0L, tier.thresholdMinor - progress);
  }

  // Fraction of the ladder filled, one equal step per milestone, with
  // progress interpolated within the current step.
  static float fill(long progress, List<Tier> tiers) {
    // Example with thresholds 100 and 300 and progress 200: the first step is passed, so the
    // result is (1 + 100/200) / 2 = 0.75. Progress at or above the last threshold gives 1, and the
    // max of 1 in the divisor avoids division by zero for equal thresholds.
    int total = tiers.size();
    if (total == 0 || progress <= 0) return 0f;
    long below = 0;
    for (int index = 0; index < total; index += 1) {
      long top = tiers.get(index).thresholdMinor;
      if (progress < top) {
        return Math.max(0f,
            Math.min(1f,
                (index + (float) (progress - below) / Math.max(1L, top - below)) / total));
      }
      below = top;
    }
    return 1f;
  }

  static String button(Tier tier, long progress, String language) {
    if ("claimed".equals(tier.state)) {
      return pick(language, "已领取", "已領取", "Claimed");
    }
    if ("claimable".equals(tier.state)) {
      return pick(language, "领取", "領取", "Claim");
    }
    // State wins over progress, so a locked tier whose threshold is reached reads "Not open yet".
    // Otherwise the label shows what is left: progress 150 against a threshold of 500 shows 3.5.
    if (shortBy(progress, tier) == 0) {
      return pick(language, "暂未开放", "暫未開放", "Not open yet");
    }
    String amount = NativeXmasRules.coins(shortBy(progress, tier));
    return pick(language,
        "差 " + amount + " 梧币",
        "差 " + amount + " 梧幣",
        amount + " Wu Coins to go");
  }

  static String progressLine(long progress, String language) {
    String amount = NativeXmasRules.coins(progress);
    return pick(language,
        "已累计 " + amount + " 梧币",
        "已累計 " + amount + " 梧幣",
        amount + " Wu Coins so far");
  }

  static String threshold(Tier tier, String language) {
    String amount = NativeXmasRules.coins(tier.thresholdMinor);
    return pick(language, amount + " 梧币", amount + " 梧幣", amount + " Wu Coins");
  }

  static String reward(Reward reward, String language) {
    switch (reward.kind) {
      case "coins": {
        String amount = NativeXmasRules.coins(reward.amountMinor);
        // Only exactly 100 minor units, one coin, takes the singular English form.
        return pick(language,
            amount + " 梧币",
            amount + " 梧幣",
            amount + (reward.amountMinor == 100 ? " Wu Coin" : " Wu Coins"));
      }
      case "pack":
        // Pack rewards show their count after the multiplication sign and ignore amountMinor.
        return pick(language,
            "圣诞礼包 ×",
            "聖誕禮包 ×",
            "Christmas gift box ×") + reward.count;
      default:
        break;
    }
    // Item rewards use their localized name, falling back to a label for the
    // kind when none is given.
    String name = name(reward.name, language);
    if (!name.isEmpty()) return name;
    if ("plush".equals(reward.kind)) {
      return pick(language, "梧梧圣诞公仔", "梧梧聖誕公仔", "Wuwu Christmas plush");
    }
    if ("phone_credit".equals(reward.kind)) {
      return pick(language, "话费", "話費", "Phone credit");
    }
    return pick(language, "现金", "現金", "Cash");
  }

  static String rewards(Tier tier, String language) {
    StringBuilder text = new StringBuilder();
    for (Reward reward : tier.rewards) {
      // Rewards keep their stored order and are joined with ", " in English and "、" otherwise.
      if (text.length() > 0) text.append("en".equals(language) ? ", " : "、");
      text.append(reward(reward, language));
    }
    return text.toString();
  }

  // Prefers the rewards of the returned tier, else the packs and coins added.
  static String claimed(JSONObject response, String language) {
    if (response == null) return "";
    // The returned tier must pass every parse filter, including the enabled, id and threshold
    // checks. If it fails or is absent, the packsAdded and coinsMinor totals are used instead.
    List<Tier> tiers = parse(wrap(response.optJSONObject("tier")));
    if (!tiers.isEmpty()) return rewards(tiers.get(0), language);
    int packs = Math.max(0, response.optInt("packsAdded", 0));
    long coins = Math.max(0L, response.optLong("coinsMinor", 0L));
    List<Reward> fallback = new ArrayList<>();
    if (packs > 0) fallback.add(new Reward("pack", 0L, packs, null));
    if (coins > 0L) fallback.add(new Reward("coins", coins, 1, null));
    // rewards reads only this tier's reward list, so its id, threshold and state do not affect the
    // text.
    return fallback.isEmpty() ? "" : rewards(new Tier("claimed", 1L, fallback, "claimed"), language);
  }

  private static JSONObject wrap(JSONObject tier) {
    // Produces {"tiers":[tier]} for parse; a null tier yields an empty object and hence an empty
    // list.
    JSONObject response = new JSONObject();
    if (tier != null) {
      try {
        response.put("tiers", new JSONArray().put(tier));
      } catch (JSONException impossible) {
        // Not thrown for a JSONArray value.
      }
    }
    return response;
  }

  static String name(JSONObject name, String language) {
    if (name == null) return "";
    // Tries the requested language key, then zh-CN, and returns "" when neither is present.
    String local = name.optString(language, "");
    return local.isEmpty() ? name.optString("zh-CN", "") : local;
  }

  private static String pick(
      String language,
      String simplified,
      String traditional,
      String english) {
    return "en".equals(language)
        ? english
        : "zh-TW".equals(language) ? traditional : simplified;
  }

  // Fraction of the ladder at the end of the milestone at this index.
  static float tick(int index, int total) {
    // Matches fill at milestone boundaries: with two tiers index 0 gives 0.5, the fraction fill
    // returns when progress equals the first threshold.
    return total <= 0 ? 0f : (float) (index + 1) / total;
  }

  static final class Tier {
    final String id;
    final long thresholdMinor;
    final List<Reward> rewards;
    final String state;

    Tier(String id, long thresholdMinor, List<Reward> rewards, String state) {
      this.id = id;
      this.thresholdMinor = thresholdMinor;
      // Callers see rewards only through an unmodifiable view.
      this.rewards = java.util.Collections.unmodifiableList(rewards);
      this.state = state;
    }
  }

  static final class Reward {
    final String kind;
    final long amountMinor;
    final int count;
    /**
     * Per-language display names keyed by language code; when null, reward falls back to a label
     * for the kind.
     */
    final JSONObject name;

    Reward(String kind, long amountMinor, int count, JSONObject name) {
      this.kind = kind;
      this.amountMinor = amountMinor;
      this.count = count;
      this.name = name;
    }
  }
}
