package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;

/** The profile editor: name and line, a photo cropped and uploaded, the birth profile's sign. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class ProfileTest {
  /** The gallery's document, as the system picker hands it over. */
  public static final class Gallery extends ContentProvider {
    /**
     * Must match the authority given to setupContentProvider and the Uri built in photo().
     */
    static final String AUTHORITY = "vip.wuven.test.gallery";
    /**
     * Set by photo() before the app opens the document; openFile reads whatever file it holds.
     */
    static File file;

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "image/png"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
      // Serves the temporary PNG read-only, whatever mode is asked for.
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                  String order) { return null; }

    /**
     * insert, delete and update change nothing; the provider only serves the one file.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /** A 900x600 photo in the gallery. */
  private static Uri photo() throws IOException {
    // A wide 3:2 image, so the 420x420 result checked below comes from a square crop, not from
    // scaling alone.
    Bitmap wide = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
    wide.eraseColor(0xff6a4c93);
    Gallery.file = File.createTempFile("gallery", ".png");
    try (FileOutputStream out = new FileOutputStream(Gallery.file)) {
      // PNG is lossless, so the quality argument of 100 has no effect here.
      wide.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Registers Gallery under AUTHORITY so the content resolver can open the Uri returned below.
    Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
    return Uri.parse("content://" + Gallery.AUTHORITY + "/photo.png");
  }

  private static Screen editor() {
    Screen phone = SignIn.ready(Screen.start());
    StandIns.signIn(SignIn.ADA_ID);
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Settings");
    return SignIn.tap(phone, "Edit profile");
  }

  @Test
  public void aCroppedPhotoIsUploadedAndTheProfileSaved() throws IOException {
    Uri picked = photo();
    Screen phone = editor();
    phone.type("Name", "Ada Lovelace").type("A line about you", "Counting the stars");
    SignIn.tap(phone, "Change picture");
    SignIn.tap(phone, "Choose a photo");
    // The app is expected to start a document picker for a result; the test takes that intent and
    // answers it itself.
    Intent pick = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    // Hands back the gallery Uri as the picker's successful result.
    shadowOf(phone.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    // Lets the crop screen load the picked image before its button is tapped.
    phone.settle();
    SignIn.tap(phone, "Use this photo");
    assertTrue(phone.text(), phone.text().contains("Photo saved."));

    JSONObject profile = StandIns.state().area("account").optJSONObject("profiles")
        .optJSONObject(SignIn.ADA_ID);
    String avatar = profile.optString("avatar");
    // The avatar is "photo:" followed by an image id; substring(6) drops those 6 characters to
    // find the image's base64 JPEG.
    assertTrue(avatar, avatar.startsWith("photo:"));
    byte[] jpeg = Base64.getDecoder().decode(StandIns.state().area("account")
        .optJSONObject("images").optJSONObject(avatar.substring(6)).optString("jpeg"));
    Bitmap cropped = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertNotNull(cropped);
    assertEquals(420, cropped.getWidth());
    assertEquals(420, cropped.getHeight());

    SignIn.tap(phone, "Save");
    profile = StandIns.state().area("account").optJSONObject("profiles")
        .optJSONObject(SignIn.ADA_ID);
    assertEquals("Ada Lovelace", profile.optString("displayName"));
    assertEquals("Counting the stars", profile.optString("bio"));
    assertEquals(avatar, profile.optString("avatar"));
    // The test expects revision 2 once both the photo upload and this save have gone through.
    assertEquals(2, profile.optLong("revision"));
  }

  @Test
  public void anEditElsewhereStopsTheSaveUntilReloaded() {
    Screen phone = editor();
    phone.type("Name", "Ada Lovelace");
    JSONObject profile = StandIns.state().area("account").optJSONObject("profiles")
        .optJSONObject(SignIn.ADA_ID);
    // Raising the server's revision leaves the editor holding an older one, so its save must be
    // rejected.
    vip.wuven.standin.State.put(profile, "revision", profile.optLong("revision") + 1);
    SignIn.tap(phone, "Save");
    assertTrue(phone.text().contains("Your profile was updated elsewhere."));
    // The seeded name is still there, so the refused save wrote nothing.
    assertEquals("Ada", profile.optString("displayName"));
  }
}
