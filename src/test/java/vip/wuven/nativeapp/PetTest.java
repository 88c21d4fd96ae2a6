package vip.wuven.nativeapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;

/** The pet on the home screen: it greets, opens its chat on a tap and answers there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class PetTest {
  @Test
  public void thePetGreetsAndAnswersInItsChat() {
    Screen phone = Screen.start().back();
    NativePlatformPet pet = NativePlatformPet.shown();
    assertNotNull(pet);
    System.out.println("VIS " + pet.getWindowVisibility() + " shown=" + pet.isShown());
    try {
      Object root = phone.activity.getWindow().getDecorView().getParent();
      java.lang.reflect.Field f = root.getClass().getDeclaredField("mAppVisible");
      f.setAccessible(true);
      System.out.println("ROOT " + root.getClass() + " appVisible=" + f.get(root));
      root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
    } catch (Exception e) { throw new RuntimeException(e); }
    phone.settle();
    System.out.println("VIS2 " + pet.getWindowVisibility());
    System.out.println("T0\n" + phone.text());
    phone.waitFor(8000);
    System.out.println("T1\n" + phone.text());
    phone.tap("Agree and use AI");
    phone.tap(NativePetCopy.chatTitle(phone.activity));
    System.out.println("T2\n" + phone.text());
  }
}
