/*
 * Builds a member's profile editing page: it loads the profile with a GET, shows the name, bio,
 * location, interest tags, star-sign toggle and picture previews, and sends the whole form back
 * with a PUT. The inner Form holds the state that every handler shares. `revision` is the last
 * known server revision and is sent back as expectedRevision. `busy` marks work in flight, and
 * `stale` freezes editing after a conflict until a reload. `avatar` and `cover` are string values
 * such as "wuwu:eastern:12", "pet:landy", "room:pri" or "photo:" plus a UUID. A chosen photo is
 * decoded on a background thread, cropped in a dialog, encoded and uploaded at once; picked
 * artwork changes only local state until Save.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeProfileEditor {
    private static final String PROFILE = "/api/member-profile";
    /**
     * One static single-thread executor is shared by every editor, so photo decoding and encoding
     * run off the UI thread, one job at a time, in submission order.
     */
    private static final Executor IMAGES = Executors.newSingleThreadExecutor();
    /**
     * Each row holds the stored key first, which is what is saved and matched against the loaded
     * "tags" array, followed by the three labels passed to t.
     */
    private static final String[][] TAGS = {
            {"tarot", "塔罗", "塔羅", "Tarot"}, {"maya", "马雅历", "馬雅曆", "Maya calendar"},
            {"yijing", "周易", "周易", "Yijing"}, {"astrology", "星座", "星座", "Astrology"},
            {"numerology", "数字", "數字", "Numbers"}, {"relationship", "关系", "關係", "Relationships"},
            {"self", "认识自己", "認識自己", "Knowing myself"}, {"emotion", "情绪", "情緒", "Emotions"},
            {"work", "工作", "工作", "Work"}, {"family", "家庭", "家庭", "Family"},
            {"sleep", "睡眠", "睡眠", "Sleep"}, {"journal", "写日记", "寫日記", "Journaling"},
            {"reading", "读书", "讀書", "Reading"}, {"meditation", "静心", "靜心", "Stillness"}
    };
    /**
     * Enforced only in the UI: limitTags disables the unchecked boxes once this many are checked.
     */
    private static final int MAX_TAGS = 5;
    /**
     * Rows are indexed by the profile's numeric "sign" value, 0 to 11; columns are picked by
     * locale in signLabel.
     */
    private static final String[][] SIGNS = {
            {"摩羯座", "摩羯座", "Capricorn"}, {"水瓶座", "水瓶座", "Aquarius"}, {"双鱼座", "雙魚座", "Pisces"},
            {"白羊座", "牡羊座", "Aries"}, {"金牛座", "金牛座", "Taurus"}, {"双子座", "雙子座", "Gemini"},
            {"巨蟹座", "巨蟹座", "Cancer"}, {"狮子座", "獅子座", "Leo"}, {"处女座", "處女座", "Virgo"},
            {"天秤座", "天秤座", "Libra"}, {"天蝎座", "天蠍座", "Scorpio"}, {"射手座", "射手座", "Sagittarius"}
    };
    private final NativeActivity app;
    private final NativeMemberSurface ui;
    /**
     * Account key for every request; open does nothing unless it starts with "member:".
     */
    private final String owner;
    /**
     * Shown in the name field when the loaded displayName is blank after trimming.
     */
    private final String fallbackName;
    /**
     * Run after a successful profile save or photo upload, before this page leaves or repaints.
     */
    private final Runnable changed;

    NativeProfileEditor(NativeActivity app, String owner, String fallbackName, Runnable changed) {
        this.app = app;
        this.ui = new NativeMemberSurface(app);
        this.owner = owner;
        this.fallbackName = fallbackName;
        this.changed = changed;
    }

    void open() {
        // Any owner without the "member:" prefix gets no page at all, not even an error.
        if (!owner.startsWith("member:")) return;
        app.detail(t("编辑主页", "編輯主頁", "Edit profile"), body -> new Form(body).load());
    }

    /**
     * One Form per opened page. Every network or background callback checks attached() first,
     * because the page can close before the callback returns.
     */
    private final class Form {
        final LinearLayout body;
        EditText name, bio, region;
        CheckBox shareSign;
        final List<CheckBox> tagChecks = new ArrayList<>();
        FrameLayout portrait, coverPreview;
        TextView feedback;
        Button save;
        /**
         * Set by render and cleared by requireSignIn; lock treats null here as "no controls
         * exist", so it only records the busy flag.
         */
        JSONObject original;
        /**
         * Revision of the last profile this page accepted. An upload must raise it by exactly one,
         * and submit sends it as expectedRevision.
         */
        long revision;
        String avatar, cover;
        /**
         * busy blocks new actions while a request, decode or upload runs; stale is set by conflict
         * and cleared only when render runs after a reload.
         */
        boolean busy, stale;

        Form(LinearLayout body) {
            this.body = body;
        }

        void load() {
            // The guard stops a second GET from starting while one is pending, for example from a
            // double tap on Retry.
            if (busy) return;
            busy = true;
            body.removeAllViews();
            app.text(body, t("正在读取资料…", "正在讀取資料…", "Loading your profile…"));
            app.memberRequest(owner, "GET", PROFILE, null, response -> {
                // A response for a page that has closed is dropped, and busy stays set on the
                // abandoned form.
                if (!attached()) return;
                busy = false;
                JSONObject loaded = response.optJSONObject("profile");
                // A profile counts as valid only with status 200, a profile object and a
                // non-negative revision; a missing revision reads as -1 and is rejected.
                if (response.optInt("_httpStatus") == 200 && loaded != null
                        && loaded.optLong("revision", -1) >= 0) {
                    render(loaded);
                } else if (expired(response)) {
                    requireSignIn();
                } else {
                    readFailure();
                }
            }, failure -> {
                if (attached()) {
                    busy = false;
                    readFailure();
                }
            });
        }

        /**
         * Rebuilds the whole page from a loaded profile. It is also the only place that clears
         * stale, so a post-conflict reload returns the form to normal editing.
         */
        private void render(JSONObject loaded) {
            original = loaded;
            revision = loaded.optLong("revision");
            avatar = loaded.optString("avatar");
            cover = loaded.optString("cover");
            stale = false;
            // Old boxes must go before new ones are added, or limitTags and selectedTags would
            // also count the boxes from a previous render.
            tagChecks.clear();
            body.removeAllViews();
            LinearLayout card = app.panel(body);
            String changeCover = t("换封面", "換封面", "Change cover");
            coverPreview = new FrameLayout(app);
            coverPreview.setBackground(ui.shape(0xff3a2933, 0x44958aa5, 14));
            coverPreview.setClipToOutline(true);
            card.addView(coverPreview, new LinearLayout.LayoutParams(-1, app.dp(116)));
            ui.click(coverPreview, changeCover, () -> chooseStyle(false));
            LinearLayout pictureRow = ui.row();
            portrait = new FrameLayout(app);
            portrait.setBackground(ui.shape(0xff3a2933, 0x44958aa5, 999));
            portrait.setClipToOutline(true);
            pictureRow.addView(portrait, new LinearLayout.LayoutParams(app.dp(58), app.dp(58)));
            String changeAvatar = t("换头像", "換頭像", "Change picture");
            ui.click(portrait, changeAvatar, () -> chooseStyle(true));
            TextView avatarAction = ui.button(changeAvatar, false, 13, () -> chooseStyle(true));
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(-2, -2);
            avatarParams.setMarginStart(app.dp(12));
            pictureRow.addView(avatarAction, avatarParams);
            ui.add(card, pictureRow, 12, 5);
            // feedback is created before any control that can call note(), and it stays hidden
            // until a message is set.
            feedback = ui.text("", 13, NativeMemberSurface.GOLD, false);
            // A polite live region lets screen readers announce status text such as "Saving…"
            // without moving focus.
            feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ui.add(card, feedback, 4, 4);
            feedback.setVisibility(View.GONE);
            String saved = loaded.optString("displayName").trim();
            name = field(card, t("昵称", "暱稱", "Name"),
                    saved.isEmpty() ? fallbackName : saved, 40);
            bio = field(card, t("一句话介绍", "一句話介紹", "A line about you"),
                    loaded.optString("bio"), 80);
            region = field(card, t("所在地（选填）", "所在地（選填）", "Location (optional)"),
                    loaded.optString("region"), 30);
            // Must run after the name field exists, because the initial-letter avatar is taken
            // from its current text. Later edits to the name do not repaint it until the next
            // paintPictures call.
            paintPictures();

            card = app.panel(body);
            TextView interests = ui.text(t("我关心的 · 最多 5 个", "我關心的 · 最多 5 個",
                    "Interests · Up to 5"), 15, NativeMemberSurface.INK, true);
            interests.setAccessibilityHeading(true);
            ui.add(card, interests, 0, 4);
            JSONArray selected = loaded.optJSONArray("tags");
            LinearLayout row = null;
            // Two boxes per row: even indexes start a new row and odd ones join it, so the 14 tags
            // form 7 rows of equal-weight columns.
            for (int index = 0; index < TAGS.length; index++) {
                if (index % 2 == 0) {
                    row = ui.row();
                    ui.add(card, row, 0, 0);
                }
                String[] tag = TAGS[index];
                CheckBox check = checkbox(t(tag[1], tag[2], tag[3]));
                check.setTag(tag[0]);
                check.setChecked(contains(selected, tag[0]));
                // Every toggle re-applies the cap, so the fifth check disables the rest at once
                // and unchecking one enables them again.
                check.setOnCheckedChangeListener((view, checked) -> limitTags());
                tagChecks.add(check);
                row.addView(check, new LinearLayout.LayoutParams(0, -2, 1));
            }
            // Applies the cap to the loaded selection once all boxes exist; with five or more
            // preset tags, only those stay enabled.
            limitTags();
            // The sign toggle is hidden when the profile has no usable sign. showSign defaults to
            // true when the field is absent.
            String sign = signLabel(loaded, app.locale());
            shareSign = checkbox(t("显示星座", "顯示星座", "Show star sign") + " · " + sign);
            shareSign.setChecked(loaded.optBoolean("showSign", true));
            shareSign.setVisibility(sign.isEmpty() ? View.GONE : View.VISIBLE);
            ui.add(body, shareSign, 5, 1);
            TextView privacy = ui.text(t("头像和主页只有你、和你沟通的老师与客服能看到。",
                    "頭像和主頁只有你、和你溝通的老師與客服能看到。",
                    "Your picture and page are seen only by you and the teachers and support staff you talk to."),
                    13, NativeMemberSurface.MUTED, false);
            ui.add(body, privacy, 6, 4);
            // save is assigned last, which is why lock skips the controls while save is still
            // null.
            save = app.action(body, t("保存", "儲存", "Save"), Form.this::submit);
        }

        /**
         * Rebuilds both previews from the current avatar and cover values. A cover image appears
         * only for room or photo values, but the "Change cover" badge is always laid over the
         * preview.
         */
        private void paintPictures() {
            portrait.removeAllViews();
            replacePortrait(portrait, avatar, name.getText().toString());
            coverPreview.removeAllViews();
            String coverImage = coverArt(cover);
            if (!coverImage.isEmpty()) {
                ImageView image = new ImageView(app);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                coverPreview.addView(image, new FrameLayout.LayoutParams(-1, -1));
                app.loadImage(image, coverImage, 1400);
            }
            TextView edit = ui.text(t("换封面", "換封面", "Change cover"), 13, NativeMemberSurface.INK, true);
            edit.setBackground(ui.shape(0xe3231927, 0x44836362, 10));
            edit.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ui.padding(edit, 9, 6, 9, 6);
            FrameLayout.LayoutParams editParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
            editParams.setMarginStart(app.dp(8));
            editParams.bottomMargin = app.dp(8);
            coverPreview.addView(edit, editParams);
        }

        private void chooseStyle(boolean avatarStyle) {
            // Picker dialogs are refused during an upload or save, and after a conflict until the
            // profile is reloaded.
            if (busy || stale) return;
            String chooseTitle = avatarStyle ? t("换头像", "換頭像", "Change picture")
                    : t("换封面", "換封面", "Change cover");
            LinearLayout content = ui.column();
            ui.padding(content, 18, 4, 18, 14);
            ScrollView scrollView = new ScrollView(app);
            scrollView.setFillViewport(true);
            scrollView.addView(content);
            AlertDialog dialog = new AlertDialog.Builder(app)
                    .setTitle(chooseTitle).setView(scrollView)
                    .setNegativeButton(app.t("取消", "取消", "Cancel"), null).create();
            // The dialog is dismissed before the system media chooser opens, so a later crop
            // dialog appears over the form rather than over this picker.
            app.action(content, t("从相册选一张", "從相簿選一張", "Choose a photo"), () -> {
                dialog.dismiss();
                pickPhoto(avatarStyle);
            });
            if (avatarStyle) {
                app.card(content, t("使用姓名首字", "使用姓名首字", "Use my initial"), "",
                        () -> selectImage(dialog, true, ""));
                app.section(content, t("房间里的伙伴", "房間裡的夥伴", "Room companions"));
                LinearLayout pets = ui.row();
                String[] slots = {"landy", "heidi", "pri"};
                for (String slot : slots) {
                    // Each pet tile both previews and selects the same "pet:" value that
                    // replacePortrait resolves to bundled art.
                    FrameLayout tile = portraitTile(pets, petName(slot),
                            () -> selectImage(dialog, true, "pet:" + slot));
                    replacePortrait(tile, "pet:" + slot, "");
                }
                ui.add(content, pets, 2, 6);
                app.section(content, t("梧梧的表情", "梧梧的表情", "Wuwu's expressions"));
                LinearLayout wuwu = ui.column();
                LinearLayout styles = ui.row();
                addStyleButton(styles, t("东方", "東方", "Eastern"),
                        () -> fillFaces(wuwu, dialog, "eastern"));
                addStyleButton(styles, t("西方", "西方", "Western"),
                        () -> fillFaces(wuwu, dialog, "western"));
                ui.add(content, styles, 0, 4);
                ui.add(content, wuwu, 0, 0);
                // The opening tab follows the current avatar: a western Wuwu avatar opens on
                // Western, and anything else opens on Eastern.
                fillFaces(wuwu, dialog, avatar.startsWith("wuwu:western:") ? "western" : "eastern");
            } else {
                // An empty cover value makes coverArt return "", so the preview shows only its
                // background and badge.
                app.card(content, t("不用封面", "不用封面", "No cover"), "", () -> selectImage(dialog, false, ""));
                String[] rooms = {"pri", "landy", "heidi"};
                for (String slot : rooms) {
                    String value = "room:" + slot;
                    String title = NativeTheme.named(slot).title(app);
                    ImageView room = new ImageView(app);
                    room.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    room.setBackground(ui.shape(0xff3b2931, 0x44958aa5, 10));
                    room.setClipToOutline(true);
                    ui.click(room, title, () -> selectImage(dialog, false, value));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, app.dp(92));
                    params.setMargins(0, app.dp(5), 0, app.dp(6));
                    content.addView(room, params);
                    // Cover tiles load the same scene paths that coverArt gives the preview, at a
                    // smaller requested size than the form's preview.
                    app.loadImage(room, coverArt(value), 720);
                }
            }
            dialog.show();
        }

        private void addStyleButton(LinearLayout row, String label, Runnable action) {
            TextView button = ui.button(label, false, 13, action);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(app.dp(2), 0, app.dp(2), 0);
            row.addView(button, params);
        }

        /**
         * Offers frames 12–29 from the base sheet and 66–95 from the "-moods" sheet, 48 faces in
         * all. The "-life" frames 30–65 are not offered here, although replacePortrait can still
         * show them.
         */
        private void fillFaces(LinearLayout content, AlertDialog dialog, String style) {
            content.removeAllViews();
            addFaces(content, dialog, style, 12, 30);
            addFaces(content, dialog, style, 66, 96);
        }

        private void addFaces(LinearLayout content, AlertDialog dialog, String style, int first, int last) {
            List<PortraitCell> faces = new ArrayList<>();
            LinearLayout row = null;
            for (int index = first; index < last; index++) {
                // Six tiles per row: the 18 base frames fill 3 rows and the 30 mood frames fill 5.
                if ((index - first) % 6 == 0) {
                    row = ui.row();
                    ui.add(content, row, 2, 2);
                }
                String value = "wuwu:" + style + ":" + index;
                // Maps the two ranges onto one continuous label sequence: 12 becomes 1, 29 becomes
                // 18, 66 becomes 19 and 95 becomes 48.
                int expression = index < 30 ? index - 11 : index - 47;
                String label = t("梧梧表情 ", "梧梧表情 ", "Wuwu expression ") + expression;
                FrameLayout tile = portraitTile(row, label, () -> selectImage(dialog, true, value));
                PortraitCell face = new PortraitCell(index);
                face.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                tile.addView(face, new FrameLayout.LayoutParams(-1, -1));
                faces.add(face);
            }
            // Loads the sprite sheet once and hands the bitmap to every cell.
            ImageView source = new ImageView(app) {
                @Override
                public void setImageBitmap(Bitmap bitmap) {
                    for (PortraitCell face : faces) face.setImageBitmap(bitmap);
                }
            };
            // sprite picks the sheet from the range's first frame: 12 gives the base sheet and 66
            // gives "-moods".
            app.loadImage(source, sprite(style, first), 1100);
        }

        /**
         * Changes only the local value and the preview; nothing reaches the server until Save,
         * unlike an uploaded photo.
         */
        private void selectImage(AlertDialog dialog, boolean avatarStyle, String value) {
            if (busy || stale || !attached()) return;
            if (avatarStyle) avatar = value;
            else cover = value;
            paintPictures();
            dialog.dismiss();
        }

        private void pickPhoto(boolean avatarStyle) {
            // Only these still-image types are offered. A null uri means the chooser was
            // cancelled, and the form is left untouched.
            app.chooseMedia(new String[]{"image/jpeg", "image/png", "image/webp",
                    "image/heic", "image/heif"}, uri -> {
                if (uri == null || !attached() || busy || stale) return;
                // Locks the form before decoding so that no second photo or save can start while
                // the bitmap is being built.
                lock(true);
                note(t("正在打开照片…", "正在開啟照片…", "Opening the photo…"));
                IMAGES.execute(() -> {
                    try {
                        Bitmap source = NativeProfileCrop.decode(
                                app.getApplicationContext().getContentResolver(), uri);
                        // Results go back to the UI thread because views may only be touched
                        // there. If the page has closed by then, the result is dropped.
                        app.runOnUiThread(() -> {
                            if (!attached()) return;
                            lock(false);
                            note("");
                            cropPhoto(avatarStyle, source);
                        });
                    } catch (IOException | RuntimeException failure) {
                        app.runOnUiThread(() -> {
                            if (attached()) {
                                lock(false);
                                note(imageFailure());
                            }
                        });
                    }
                });
            });
        }

        private void cropPhoto(boolean avatarStyle, Bitmap source) {
            // The third argument is true only for covers, so the crop view can tell the two shapes
            // apart.
            NativeProfileCrop crop = new NativeProfileCrop(app, source, !avatarStyle);
            LinearLayout content = ui.column();
            ui.padding(content, 18, 4, 18, 8);
            crop.setContentDescription(t("照片裁剪预览", "照片裁剪預覽", "Photo crop preview"));
            ui.add(content, crop, 2, 6);
            SeekBar zoom = new SeekBar(app);
            // Progress 0–200 maps to zoom 1.0–3.0 in onProgressChanged; for example, 50 gives 1.5.
            zoom.setMax(200);
            zoom.setContentDescription(t("缩放照片", "縮放照片", "Zoom photo"));
            zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                    crop.setZoom(1f + progress / 100f);
                }

                @Override
                public void onStartTrackingTouch(SeekBar view) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar view) {
                }
            });
            ui.add(content, zoom, 0, 5);
            TextView hint = ui.text(t("拖动图片可调整裁剪范围。确认后会替换当前图片。",
                    "拖曳圖片可調整裁剪範圍。確認後會更換目前圖片。",
                    "Drag to adjust the crop. Confirm to replace your current picture."),
                    13, NativeMemberSurface.MUTED, false);
            hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ui.add(content, hint, 0, 2);
            String cropTitle = avatarStyle ? t("裁剪头像", "裁剪頭像", "Crop picture")
                    : t("裁剪封面", "裁剪封面", "Crop cover");
            AlertDialog dialog = new AlertDialog.Builder(app)
                    .setTitle(cropTitle).setView(content)
                    .setNegativeButton(app.t("取消", "取消", "Cancel"), null)
                    .setPositiveButton(t("使用这张", "使用這張", "Use this photo"), null).create();
            // The positive button's listener is replaced after show(), because the button does not
            // exist before then. This also keeps the dialog open on tap, so it can show progress
            // and errors.
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (busy || stale || !attached()) return;
                // The selection is read on the UI thread before the background job starts; only
                // the encoding step runs off the thread.
                Rect area = crop.selection();
                setUploadPending(dialog, zoom, true);
                hint.setText(t("正在保存照片…", "正在儲存照片…", "Saving your photo…"));
                IMAGES.execute(() -> {
                    try {
                        byte[] upload = crop.encode(area);
                        app.runOnUiThread(() -> {
                            // A result that arrives after the page or dialog has gone is dropped
                            // without being sent.
                            if (!attached() || !dialog.isShowing()) return;
                            sendPhoto(avatarStyle, upload, dialog, zoom, hint);
                        });
                    } catch (IOException | RuntimeException failure) {
                        app.runOnUiThread(() -> {
                            if (attached() && dialog.isShowing()) {
                                setUploadPending(dialog, zoom, false);
                                hint.setText(imageFailure());
                            }
                        });
                    }
                });
            });
        }

        /**
         * While an upload is pending, the form, the zoom bar and both dialog buttons are disabled
         * and the dialog cannot be cancelled, so every outcome still has the dialog to report to.
         */
        private void setUploadPending(AlertDialog dialog, SeekBar zoom, boolean pending) {
            lock(pending);
            zoom.setEnabled(!pending);
            dialog.setCancelable(!pending);
            dialog.setCanceledOnTouchOutside(!pending);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!pending);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!pending);
        }

        /**
         * The upload saves the image on the server immediately and changes the profile revision,
         * independently of Save. Branches are checked in order: expired session, then 200 without
         * a photo value, then 200, then 409, then other statuses.
         */
        private void sendPhoto(boolean avatarStyle, byte[] payload, AlertDialog dialog,
                SeekBar zoom, TextView hint) {
            String slot = avatarStyle ? "avatar" : "cover";
            app.uploadProfileImage(owner, slot, payload, response -> {
                if (!attached() || !dialog.isShowing()) return;
                setUploadPending(dialog, zoom, false);
                if (expired(response)) {
                    dialog.dismiss();
                    requireSignIn();
                } else if (response.optInt("_httpStatus") == 200
                        && photoArt(response.optJSONObject("profile") == null ? ""
                        : response.optJSONObject("profile").optString(slot)).isEmpty()) {
                    hint.setText(t("照片暂时没有保存，请重试。", "照片暫時未儲存，請重試。",
                            "Your photo could not be saved. Try again."));
                } else if (response.optInt("_httpStatus") == 200) {
                    dialog.dismiss();
                    JSONObject saved = response.optJSONObject("profile");
                    changed.run();
                    // This branch is only reached when the profile is non-null. An upload from
                    // revision 7 must return 8; 9 or more means the profile changed elsewhere in
                    // between, so the form is frozen until reload.
                    if (saved.optLong("revision", -1) != revision + 1L) {
                        conflict();
                        return;
                    }
                    revision = saved.optLong("revision");
                    // Only the uploaded slot is taken from the server; an unsaved local choice for
                    // the other slot is kept.
                    if (avatarStyle) avatar = saved.optString(slot);
                    else cover = saved.optString(slot);
                    paintPictures();
                    note(t("照片已保存。", "照片已儲存。", "Photo saved."));
                } else if (response.optInt("_httpStatus") == 409) {
                    dialog.dismiss();
                    conflict();
                } else {
                    hint.setText(response.optInt("_httpStatus") == 429
                            ? t("今天换图次数已到上限。", "今天換圖次數已達上限。",
                            "You reached today's photo limit.")
                            : t("照片暂时没有保存，请重试。", "照片暫時未儲存，請重試。",
                            "Your photo could not be saved. Try again."));
                }
            }, failure -> {
                if (attached() && dialog.isShowing()) {
                    setUploadPending(dialog, zoom, false);
                    dialog.dismiss();
                    conflict(t("连接中断，请先重新读取资料，确认照片是否已保存。",
                            "連線中斷，請先重新讀取資料，確認照片是否已儲存。",
                            "Connection lost. Reload your profile to see whether the photo was saved."));
                }
            });
        }

        private void submit() {
            // Ignored during other work, after a conflict, or once the page has closed.
            if (busy || stale || !attached()) return;
            String profileName = name.getText().toString().trim();
            // The name is checked after trimming: "   " becomes empty and is rejected, and "a@b"
            // is rejected for containing "@".
            if (profileName.isEmpty() || profileName.contains("@")) {
                name.setError(t("请输入昵称，不能包含 @。", "請輸入暱稱，不能包含 @。",
                        "Enter a name without an @ sign."));
                name.requestFocus();
                return;
            }
            JSONObject payload;
            try {
                payload = new JSONObject()
                        .put("displayName", profileName)
                        .put("bio", bio.getText().toString().trim())
                        .put("region", region.getText().toString().trim())
                        .put("avatar", avatar).put("cover", cover)
                        .put("showSign", shareSign.isChecked())
                        .put("tags", selectedTags())
                        .put("expectedRevision", revision);
            } catch (JSONException failure) {
                note(t("请检查填写的信息。", "請檢查填寫的資料。", "Check your profile details."));
                return;
            }
            // busy is set before the request so that every control, including the tag boxes, is
            // disabled while the PUT is in flight.
            lock(true);
            note(t("正在保存…", "正在儲存…", "Saving…"));
            app.memberRequest(owner, "PUT", PROFILE, payload, response -> {
                if (!attached()) return;
                lock(false);
                // Success needs both status 200 and a returned profile; the page then reports the
                // change and closes.
                if (response.optInt("_httpStatus") == 200
                        && response.optJSONObject("profile") != null) {
                    changed.run();
                    app.back();
                } else if (expired(response)) {
                    requireSignIn();
                } else if (response.optInt("_httpStatus") == 409) {
                    conflict();
                } else {
                    // 422 gets a wording message; any other status gets a generic retry message
                    // and leaves the form editable.
                    note(response.optInt("_httpStatus") == 422
                            ? t("这段文字不能使用，请换一种说法。", "這段文字不能使用，請換一種說法。",
                            "Some of the text could not be used. Try different wording.")
                            : t("没有保存，请检查资料后再试。", "未能儲存，請確認資料後再試。",
                            "Your profile could not be saved. Check the details and try again."));
                }
            }, failure -> {
                // The outcome of the PUT is unknown, so the form is unlocked without a conflict,
                // and the message says the profile may have been saved.
                if (attached()) {
                    lock(false);
                    note(t("连接中断，资料保存状态未知。", "連線中斷，無法確認是否已儲存。",
                            "Connection lost. Your profile may have been saved."));
                }
            });
        }

        /**
         * Collects the stored keys of the checked boxes; the result is empty when none are
         * checked.
         */
        private JSONArray selectedTags() {
            JSONArray tags = new JSONArray();
            for (CheckBox check : tagChecks) if (check.isChecked()) tags.put(check.getTag());
            return tags;
        }

        /**
         * With five boxes checked, the nine unchecked ones are disabled and the checked ones stay
         * enabled so they can be cleared. While busy or stale, every box is disabled.
         */
        private void limitTags() {
            boolean full = selectedTags().length() >= MAX_TAGS;
            for (CheckBox check : tagChecks) {
                check.setEnabled(!busy && !stale && (!full || check.isChecked()));
            }
        }

        private void conflict() {
            conflict(t("资料已在别处更新。重新读取后可继续编辑。",
                    "資料已在別處更新。重新讀取後可繼續編輯。",
                    "Your profile was updated elsewhere. Reload it to continue."));
        }

        /**
         * Sets stale before calling lock(false), so the fields stay disabled. Save is then
         * re-enabled and repurposed to reload after a confirmation, and the reload's render builds
         * a fresh Save wired to submit.
         */
        private void conflict(String message) {
            stale = true;
            note(message);
            lock(false);
            save.setText(t("重新读取资料", "重新讀取資料", "Reload profile"));
            save.setEnabled(true);
            save.setOnClickListener(view -> new AlertDialog.Builder(app)
                    .setTitle(t("读取最新资料？", "讀取最新資料？", "Reload the latest profile?"))
                    .setMessage(t("编辑页里尚未保存的改动会丢失。",
                            "編輯頁尚未儲存的改動會遺失。", "Unsaved edits on this page will be discarded."))
                    .setNegativeButton(app.t("取消", "取消", "Cancel"), null)
                    .setPositiveButton(app.t("确定", "確定", "OK"),
                            (ignored, which) -> load())
                    .show());
        }

        /**
         * busy is recorded first, even when there are no controls yet. The guard covers both the
         * time before render and the time after requireSignIn.
         */
        private void lock(boolean value) {
            busy = value;
            if (save == null || original == null) return;
            boolean enabled = !value && !stale;
            // Tag boxes are left out of this list because limitTags, called below, applies the
            // same busy and stale rules plus the five-tag cap.
            for (View control : new View[]{name, bio, region, shareSign, save, portrait, coverPreview}) {
                control.setEnabled(enabled);
            }
            limitTags();
        }

        private void note(String message) {
            // An empty message hides the line, so note("") clears any earlier status.
            feedback.setText(message);
            feedback.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * Replaces the page with a message and a Retry button that runs load again from the start.
         */
        private void readFailure() {
            body.removeAllViews();
            app.text(body, t("暂时无法读取个人资料。", "暫時無法讀取個人資料。",
                    "Your profile is temporarily unavailable."));
            app.action(body, t("重试", "重試", "Retry"), Form.this::load);
        }

        private void requireSignIn() {
            body.removeAllViews();
            // Clearing original makes later lock calls skip the removed controls. No retry is
            // offered; the page must be reopened.
            original = null;
            app.text(body, t("登录状态已变更，请从个人中心重新打开。",
                    "登入狀態已變更，請從個人中心重新開啟。",
                    "Your sign-in changed. Reopen your profile from Me."));
        }

        private boolean attached() {
            // Requires the page to be on screen and the activity to be neither finishing nor
            // destroyed.
            return body.isAttachedToWindow() && !app.isFinishing() && !app.isDestroyed();
        }
    }

    /**
     * Adds a caption and a text input; setLabelFor ties the caption to the input's generated id
     * for accessibility.
     */
    private EditText field(LinearLayout container, String label, String value, int max) {
        TextView caption = ui.text(label, 13, NativeMemberSurface.MUTED, true);
        ui.add(container, caption, 6, 0);
        EditText field = app.input(container, label, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setId(View.generateViewId());
        caption.setLabelFor(field.getId());
        // The length filter is set before setText, so it caps typing and also limits the initial
        // value to max characters.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        field.setText(value);
        return field;
    }

    private CheckBox checkbox(String label) {
        CheckBox check = new CheckBox(app);
        check.setText(label);
        check.setTextColor(NativeMemberSurface.INK);
        check.setButtonTintList(ColorStateList.valueOf(NativeMemberSurface.GOLD));
        // A 44dp minimum height keeps each checkbox large enough to tap reliably.
        check.setMinHeight(app.dp(44));
        return check;
    }

    /**
     * Adds an equal-weight tile, 48dp tall, to the row. The caller fills it and its label serves
     * as the click description.
     */
    private FrameLayout portraitTile(LinearLayout row, String label, Runnable action) {
        FrameLayout tile = new FrameLayout(app);
        tile.setBackground(ui.ripple(ui.shape(0xff3a2933, 0x44958aa5, 12), 12));
        tile.setClipToOutline(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, app.dp(48), 1);
        params.setMargins(app.dp(2), 0, app.dp(2), 0);
        row.addView(tile, params);
        ui.click(tile, label, action);
        return tile;
    }

    /**
     * Picks the first match in order: a Wuwu sprite frame, then a "photo:" image, then a bundled
     * pet picture, then the first character of the name.
     */
    private void replacePortrait(FrameLayout portrait, String value, String displayName) {
        String photo = photoArt(value);
        // The regex accepts only one or two digits and the check below accepts only frames under
        // 96. "wuwu:western:99" passes the regex, fails that check and, having no photo or pet
        // match, falls through to the initial.
        if (value.matches("wuwu:(eastern|western):[0-9]{1,2}")) {
            String[] parts = value.split(":");
            int frame = Integer.parseInt(parts[2]);
            if (frame < 96) {
                PortraitCell face = new PortraitCell(frame);
                face.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                portrait.addView(face, new FrameLayout.LayoutParams(-1, -1));
                app.loadImage(face, sprite(parts[1], frame), 1100);
                return;
            }
        }
        if (photo.isEmpty()) {
            photo = switch (value) {
                case "pet:pri" -> "/pri-pet/pri-sit.webp";
                case "pet:heidi" -> "/heidi-pet/heidi-gold-seated.webp";
                case "pet:landy" -> "/landy-pet/landy.webp";
                default -> "";
            };
        }
        if (!photo.isEmpty()) {
            ImageView picture = new ImageView(app);
            // Pets are fitted whole inside the tile; photos are cropped to fill the frame.
            picture.setScaleType(value.startsWith("pet:") ? ImageView.ScaleType.FIT_CENTER
                    : ImageView.ScaleType.CENTER_CROP);
            picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            portrait.addView(picture, new FrameLayout.LayoutParams(-1, -1));
            app.loadImage(picture, photo, 280);
            return;
        }
        // Uses the first code point rather than the first char, so a character stored as a
        // surrogate pair stays whole. A blank name shows "◇".
        String safeName = displayName.trim();
        TextView initial = ui.text(safeName.isEmpty() ? "◇"
                : new String(Character.toChars(safeName.codePointAt(0))), 23, NativeMemberSurface.INK, true);
        initial.setGravity(Gravity.CENTER);
        initial.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        portrait.addView(initial, new FrameLayout.LayoutParams(-1, -1));
    }

    // Shows one frame of a six-column sprite sheet by scaling and shifting the image matrix.
    private final class PortraitCell extends ImageView {
        /**
         * Frames 0–29 come from a 5-row sheet, 30–65 from a 6-row sheet and 66–95 from a 5-row
         * sheet, all six columns wide.
         */
        final int frame;

        PortraitCell(int frame) {
            super(app);
            this.frame = frame;
            setScaleType(ScaleType.MATRIX);
        }

        @Override
        public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
            // The matrix depends on both the bitmap and the view size, so it is recomputed
            // whenever either one changes.
            super.setImageDrawable(drawable);
            position();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            position();
        }

        /**
         * Scales the sheet so that one cell fills the view, then shifts it to the cell. For frame
         * 70: group 66, position 4, column 4, row 0, so it moves left by four view widths.
         */
        private void position() {
            android.graphics.drawable.Drawable drawable = getDrawable();
            // Does nothing until a bitmap and a measured size are both present.
            if (!(drawable instanceof BitmapDrawable) || getWidth() == 0 || getHeight() == 0
                    || drawable.getIntrinsicWidth() < 1 || drawable.getIntrinsicHeight() < 1) return;
            int group = frame < 30 ? 0 : frame < 66 ? 30 : 66;
            int rows = frame >= 30 && frame < 66 ? 6 : 5;
            int position = frame - group;
            Matrix matrix = new Matrix();
            matrix.setScale(getWidth() * 6f / drawable.getIntrinsicWidth(),
                    getHeight() * rows / (float) drawable.getIntrinsicHeight());
            matrix.postTranslate(-getWidth() * (position % 6), -getHeight() * (position / 6));
            setImageMatrix(matrix);
        }
    }

    /**
     * Frames 0–29 use the base sheet, 30–65 "-life" and 66 upward "-moods".
     */
    private static String sprite(String style, int frame) {
        return "/wuwu/" + style + (frame < 30 ? "" : frame < 66 ? "-life" : "-moods") + ".webp";
    }

    /**
     * Only "photo:" followed by a lowercase hyphenated UUID maps to a server image path;
     * substring(6) drops the prefix. Anything else returns "".
     */
    private static String photoArt(String value) {
        return value.matches("photo:[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                ? "/api/member-profile/image/" + value.substring(6) : "";
    }

    /**
     * The three room values map to bundled scenes and anything else is tried as a photo, so
     * unknown values, including "", give no cover image.
     */
    static String coverArt(String value) {
        return switch (value) {
            case "room:pri" -> "/room-scenes/pri-panoramic-study-desktop-night-v5.webp";
            case "room:landy" -> "/room-scenes/landy-fireplace-winter-desktop-night-v8.webp";
            case "room:heidi" -> "/room-scenes/heidi-autumn-hearth-desktop-night-v9.webp";
            default -> photoArt(value);
        };
    }

    /**
     * Accepts the strings "0" to "11" and returns "" for null, missing or out-of-range values. A
     * sign of 3 with locale "en" gives column 2 of row 3.
     */
    static String signLabel(JSONObject profile, String locale) {
        String sign = profile.isNull("sign") ? "" : profile.optString("sign");
        if (!sign.matches("[0-9]|1[01]")) return "";
        // "en" picks column 2 and "zh-TW" column 1; any other locale falls back to column 0.
        return SIGNS[Integer.parseInt(sign)]["en".equals(locale) ? 2 : "zh-TW".equals(locale) ? 1 : 0];
    }

    /**
     * Compares each entry as a string; a null array matches nothing.
     */
    private static boolean contains(JSONArray values, String expected) {
        if (values == null) return false;
        for (int index = 0; index < values.length(); index++) {
            if (expected.equals(values.optString(index))) return true;
        }
        return false;
    }

    /**
     * Either status 401 or a session_changed code counts as a lost sign-in.
     */
    private static boolean expired(JSONObject response) {
        return response.optInt("_httpStatus") == 401
                || "session_changed".equals(response.optString("code"));
    }

    /**
     * Maps a room slot to its companion id and asks NativeTheme for the display name.
     */
    private String petName(String slot) {
        return NativeTheme.petName(app, NativeTheme.named(slot).companionId());
    }

    private String imageFailure() {
        return t("这张照片无法打开，请换一张。", "這張照片無法開啟，請換一張。",
                "This photo could not be opened. Choose a different one.");
    }

    /**
     * Passes the three variants to the activity, which picks the one to show.
     */
    private String t(String zh, String zhTw, String en) {
        return app.t(zh, zhTw, en);
    }
}
