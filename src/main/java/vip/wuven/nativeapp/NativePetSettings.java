/*
 * Builds the pet settings page inside the container that activity.detail supplies, and drives the
 * on-screen pet from it. Preferences are always read fresh through prefs() and written through
 * update(). Page state in asleep, more and said lives in fields, so it survives rebuild(), which
 * clears body and runs build() again. Every command button goes through play(), which maps a
 * command code to a pet action, updates the speech line and figure, and rebuilds only when the
 * sleep state flips.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativePetSettings {
    /**
     * These are captured once in the constructor, so a page keeps the pet it was opened for. id,
     * derived from petId, keys the stored prefs and the copy lookups, while petId picks the image
     * asset.
     */
    private final NativeActivity activity; private final NativeTheme theme; private final String petId; private final String id; private final String name;
    /**
     * figure and saidView are replaced on every build, so play() always touches the current views.
     * asleep, more and said keep their values across rebuilds.
     */
    private LinearLayout body; private TextView saidView; private ImageView figure; private boolean asleep; private boolean more; private String said;
    NativePetSettings(NativeActivity activity) { this.activity = activity; theme = activity.theme(); petId = theme.petId(activity); id = NativeTheme.identityOf(petId); name = NativeTheme.petName(activity, petId); }
    /**
     * build() runs only once the detail callback hands over the container, so body is set before
     * anything is drawn.
     */
    void open() { activity.detail(NativePetCopy.title(activity), target -> { body = target; build(); }); }
    /**
     * Does nothing until open()'s callback has set body.
     */
    private void rebuild() { if (body == null) return; body.removeAllViews(); build(); }

    private NativeTheme.PetPrefs prefs() { return NativeTheme.petPrefs(activity, id); }
    /**
     * Loads fresh prefs, applies the change and saves them. With replace the activity refreshes
     * the pet, as for hidden and size. Otherwise only a currently shown pet reloads its prefs in
     * place, and with no pet shown the change is just saved.
     */
    private void update(java.util.function.Consumer<NativeTheme.PetPrefs> change, boolean replace) {
        NativeTheme.PetPrefs p = prefs(); change.accept(p); NativeTheme.savePetPrefs(activity, id, p);
        if (replace) activity.refreshPet(); else { NativePlatformPet shown = NativePlatformPet.shown(); if (shown != null) shown.reloadPrefs(); }
    }
    private void build() {
        // The first group holds the visibility toggle, which replaces the pet and greets when
        // turned on, then follow, roam and sound, then the size segments.
        NativeSettingsKit kit = new NativeSettingsKit(activity); NativeTheme.PetPrefs p = prefs(); LinearLayout g = kit.group(body);
        // 1 设置
        kit.toggle(g, NativePetCopy.shown(activity), "", !p.hidden, true, on -> { update(x -> x.hidden = !on, true); if (on) greetSoon(); rebuild(); });
        // Follow, roam and sound pass false, so the shown pet reloads prefs instead of being
        // replaced.
        kit.toggle(g, NativePetCopy.label(activity, "follow", id), "", p.follow, true, on -> update(x -> x.follow = on, false));
        kit.toggle(g, NativePetCopy.label(activity, "roam", id), "", p.roam, true, on -> update(x -> x.roam = on, false));
        // Turning sound on plays the tone once as a preview.
        kit.toggle(g, NativePetCopy.label(activity, "sound", id), "", p.sound, true, on -> { update(x -> x.sound = on, false); if (on) NativePetSound.ring(id); });
        kit.separator(g);
        LinearLayout size = new LinearLayout(activity); size.setGravity(Gravity.CENTER_VERTICAL); size.setMinimumHeight(activity.dp(56));
        size.addView(kit.text(NativePetCopy.label(activity, "size", id), 15, theme.ink), new LinearLayout.LayoutParams(0, -2, 1));
        // The active segment is bold, has an accent background, is marked selected and gets a
        // "selected" suffix in its content description.
        for (String s : new String[]{"small", "normal", "large"}) {
            boolean active = s.equals(p.size); TextView seg = kit.text(NativePetCopy.label(activity, s, id), 13, theme.ink);
            seg.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); seg.setGravity(Gravity.CENTER); seg.setMinHeight(activity.dp(34)); seg.setPadding(activity.dp(14), 0, activity.dp(14), 0);
            seg.setBackground(kit.shape(active ? NativeTheme.alpha(theme.accent, 0.28) : NativeTheme.alpha(theme.ink, 0.07), 0, 17));
            seg.setSelected(active);
            seg.setContentDescription(NativePetCopy.label(activity, "size", id) + " " + NativePetCopy.label(activity, s, id) + (active ? activity.t("，已选", "，已選", ", selected") : ""));
            // Compares against freshly loaded prefs rather than p from build time, so tapping the
            // current size does nothing.
            kit.clickable(seg, () -> { if (!s.equals(prefs().size)) { update(x -> x.size = s, true); rebuild(); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMarginStart(activity.dp(6)); size.addView(seg, lp);
        }
        g.addView(size, new LinearLayout.LayoutParams(-1, -2));
        controls(kit, p);
    }

    private void controls(NativeSettingsKit kit, NativeTheme.PetPrefs p) {
        LinearLayout g = kit.box(body);
        TextView eyebrow = kit.text(NativePetCopy.eyebrow(id), 10, theme.muted); eyebrow.setLetterSpacing(0.13f); g.addView(eyebrow);
        TextView heading = kit.serif("wuwu".equals(id) ? NativePetCopy.name(activity, id) : name + " · " + NativePetCopy.name(activity, id), 18); heading.setPadding(0, activity.dp(4), 0, 0); g.addView(heading);
        // 图像 + 说话
        LinearLayout stage = new LinearLayout(activity); stage.setGravity(Gravity.CENTER_VERTICAL); stage.setMinimumHeight(activity.dp(104)); stage.setPadding(activity.dp(8), activity.dp(6), activity.dp(12), activity.dp(6));
        stage.setBackground(kit.shape(NativeTheme.alpha(theme.ink, 0.05), 0, 16));
        // A sleeping pet is drawn at 0.75 alpha. The image is hidden from accessibility because
        // saidView carries the spoken text.
        figure = new ImageView(activity); figure.setScaleType(ImageView.ScaleType.FIT_CENTER); figure.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO); figure.setAlpha(asleep ? 0.75f : 1f); activity.loadImage(figure, NativeChristmas.petPicture(activity, "asset:pet-" + petId + ".webp"), 295);
        stage.addView(figure, new LinearLayout.LayoutParams(activity.dp(84), activity.dp(84)));
        // While said is null, the intro shows in the muted colour. After a command sets said, its
        // line shows in ink.
        saidView = kit.text(said == null ? NativePetCopy.intro(activity, id) : said, 13, said == null ? theme.muted : theme.ink); saidView.setLineSpacing(activity.dp(3), 1); saidView.setPadding(activity.dp(12), 0, 0, 0); saidView.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); stage.addView(saidView, new LinearLayout.LayoutParams(0, -2, 1)); kit.add(g, stage, 12, 0);
        // 常用 + 更多
        java.util.List<String> common = new java.util.ArrayList<>(NativePetCopy.commands(id)); common.add("snack"); common.add(asleep ? "wake" : "sleep"); grid(kit, g, common);
        LinearLayout morebar = new LinearLayout(activity); morebar.setGravity(Gravity.CENTER_VERTICAL); morebar.setMinimumHeight(activity.dp(44)); morebar.addView(kit.strong(NativePetCopy.label(activity, "more", id), 14, theme.ink), new LinearLayout.LayoutParams(0, -2, 1));
        // The arrow is hidden from accessibility because morebar's content description already
        // names the action, and tapping flips more and rebuilds.
        TextView arrow = kit.text(more ? "︿" : "﹀", 12, theme.muted); arrow.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO); morebar.addView(arrow); morebar.setContentDescription(NativePetCopy.label(activity, "more", id)); kit.clickable(morebar, () -> { more = !more; rebuild(); }); kit.add(g, morebar, 8, 0);
        if (more) grid(kit, g, NativePetCopy.more(id));
        TextView chatButton = kit.text(NativePetCopy.label(activity, "chat", id), 14, theme.ink); chatButton.setTypeface(Typeface.DEFAULT_BOLD); chatButton.setGravity(Gravity.CENTER); chatButton.setMinHeight(activity.dp(46)); chatButton.setBackground(kit.shape(NativeTheme.alpha(theme.accent, 0.24), 0, 23));
        // For wuwu the chat gets a null identity. Poses from the chat reach the pet only when one
        // is shown and visible.
        kit.clickable(chatButton, () -> NativePetChat.open(activity, "wuwu".equals(id) ? null : id, petId, new NativePetChat.Host() { public void pose(String action) { NativePlatformPet shown = NativePlatformPet.shown(); if (shown != null && shown.isShown()) shown.perform(action, false); } public void closed() { } }));
        kit.add(g, chatButton, 12, 0);
        LinearLayout pet = activity.column();
        // These two settings use NativeTheme's own getters and setters rather than PetPrefs, so
        // they bypass update() and touch no pet.
        kit.toggle(pet, NativePetCopy.proactive(activity), NativePetCopy.proactiveNote(activity), NativeTheme.petProactive(activity), true, on -> NativeTheme.setPetProactive(activity, on));
        kit.toggle(pet, NativePetCopy.profanity(activity), NativePetCopy.profanityNote(activity), NativeTheme.petProfanity(activity), true, on -> NativeTheme.setPetProfanity(activity, on));
        kit.add(g, pet, 8, 0);
        // If the shown pet has this identity it is sent home directly, otherwise NativeTheme
        // records it. It then greets without changing said and rebuilds.
        LinearLayout end = new LinearLayout(activity); end.addView(footerButton(kit, NativePetCopy.label(activity, "home", id), () -> { NativePlatformPet shown = NativePlatformPet.shown(); if (shown != null && shown.identity().equals(id)) shown.sendHome(); else NativeTheme.sendPetHome(activity, id); play("greet", false); rebuild(); }), new LinearLayout.LayoutParams(0, -2, 1));
        // The label comes from p at build time, but the action rereads hidden, so a stale page
        // still flips the stored value correctly. Revealing the pet schedules a greeting.
        LinearLayout.LayoutParams hideLp = new LinearLayout.LayoutParams(0, -2, 1); hideLp.setMarginStart(activity.dp(10)); end.addView(footerButton(kit, NativePetCopy.label(activity, p.hidden ? "back" : "hide", id), () -> { boolean reveal = prefs().hidden; update(c -> c.hidden = !reveal, true); if (reveal) greetSoon(); rebuild(); }), hideLp); kit.add(g, end, 12, 0);
        kit.add(g, footerButton(kit, "wuwu".equals(id) ? activity.t("去心境探寻", "去心境探尋", "Open Explore") : activity.t("和"+name+"聊聊", "和"+name+"聊聊", "Talk to "+name), () -> activity.openWuwu(null)), 10, 0);
        // The note changes when system animations are off, which also disables the figure bounce
        // in play().
        kit.add(g, kit.text(android.animation.ValueAnimator.areAnimatorsEnabled() ? NativePetCopy.hint(activity) : NativePetCopy.motionOff(activity), 11, theme.muted), 12, 0);
    }

    /**
     * Lays out the commands in rows of three equally weighted buttons, with an 8 dp gap before
     * every button except the first in a row.
     */
    private void grid(NativeSettingsKit kit, LinearLayout g, java.util.List<String> commands) {
        LinearLayout row = null;
        for (int i = 0; i < commands.size(); i++) {
            // A new row starts at every index divisible by three, so row is never null when a
            // button is added.
            if (i % 3 == 0) { row = new LinearLayout(activity); kit.add(g, row, 8, 0); }
            String code = commands.get(i); TextView b = kit.text(NativePetCopy.label(activity, code, id), 13, theme.ink); b.setGravity(Gravity.CENTER); b.setSingleLine(true); b.setEllipsize(TextUtils.TruncateAt.END); b.setMinHeight(activity.dp(40)); b.setPadding(activity.dp(4), 0, activity.dp(4), 0); b.setBackground(kit.shape(NativeTheme.alpha(theme.ink, 0.07), 0, 12)); kit.clickable(b, () -> play(code, true));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,-2,1); if (i % 3 != 0) lp.setMarginStart(activity.dp(8)); row.addView(b, lp);
        }
        // Pads the last row with empty weighted spacers. For example, five commands give fill 2,
        // so one spacer is added and three slots result. A count divisible by three adds none.
        if (row != null) for (int fill = commands.size() % 3; fill != 0 && fill < 3; fill++) { View spacer = new View(activity); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1); lp.setMarginStart(activity.dp(8)); row.addView(spacer, lp); }
    }

    private TextView footerButton(NativeSettingsKit kit, String label, Runnable action) {
        TextView b = kit.text(label, 13, theme.ink); b.setGravity(Gravity.CENTER); b.setSingleLine(true); b.setEllipsize(TextUtils.TruncateAt.END); b.setMinHeight(activity.dp(40)); b.setPadding(activity.dp(10), 0, activity.dp(10), 0); b.setBackground(kit.shape(NativeTheme.alpha(theme.ink, 0.07), 0, 20)); kit.clickable(b, action); return b;
    }
    /**
     * Posts the greeting 300 ms later, and it runs only if a pet is shown and visible by then.
     */
    private void greetSoon() { activity.getWindow().getDecorView().postDelayed(() -> { NativePlatformPet p = NativePlatformPet.shown(); if (p != null && p.isShown()) p.perform("greet", true); }, 300); }

    private void play(String code, boolean showSaid) {
        String line = NativePetCopy.line(activity, code, id); boolean wasAsleep = asleep;
        // Some codes are remapped. wake becomes stretch except for wuwu, with the line keyed by
        // the new code. snack becomes drink, groom or happy but keeps the snack line. walk becomes
        // run with the walk line.
        switch(code) { case "wake": code = "wuwu".equals(id) ? "wake" : "stretch"; line = NativePetCopy.line(activity, code, id); break; case "snack": code = "wuwu".equals(id) ? "drink" : "pri".equals(id) ? "groom" : "happy"; line = NativePetCopy.line(activity, "snack", id); break; case "walk": code = "run"; line = NativePetCopy.line(activity, "walk", id); break; }
        // asleep holds only when the final code is sleep, so any other command wakes the pet. said
        // changes only when showSaid is set and a line exists.
        asleep = "sleep".equals(code); if (showSaid && line != null) said = line;
        if (("bell".equals(code) || "greet".equals(code)) && prefs().sound) NativePetSound.ring(id);
        // run starts roaming rather than playing a pose.
        NativePlatformPet shown = NativePlatformPet.shown(); if(shown != null && shown.isShown()) { if ("run".equals(code)) shown.roam(true); else shown.perform(code, false); }
        // 只有唤醒/入睡改变真实可点列表；其他动作不能销毁按钮，否则键盘/读屏焦点会消失
        if (wasAsleep != asleep) { rebuild(); return; }
        // When no rebuild is needed, the views are updated in place so the pressed button keeps
        // focus.
        if (saidView != null && said != null) { saidView.setText(said); saidView.setTextColor(theme.ink); }
        // Cancels any bounce in progress, resets the offset, lifts the figure 6 dp over 140 ms and
        // drops it back over 220 ms. This is skipped while asleep or with animators disabled.
        if (figure != null && ValueAnimator.areAnimatorsEnabled() && !asleep) { figure.animate().cancel(); figure.setTranslationY(0f); figure.animate().translationY(-activity.dp(6)).setDuration(140).withEndAction(() -> figure.animate().translationY(0f).setDuration(220).start()).start(); }
    }
}
