/*
 * The text rules of dictation and read-aloud (NativeSmartVoice): how a heard phrase joins what the
 * composer already holds, and how a message is cleaned of markdown and cut into spoken pieces.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SmartVoiceTest {
  @Test
  public void heardTextJoinsTheDraft() {
    assertEquals("Hello world", NativeSmartVoice.merge("Hello  ", " world", 1500));
    assertEquals("你好世界", NativeSmartVoice.merge("你好", "世界", 1500));
    assertEquals("keep", NativeSmartVoice.merge("keep", "  ", 1500));
    assertEquals("new", NativeSmartVoice.merge("   ", "new", 1500));
    assertEquals("abc d", NativeSmartVoice.merge("abc", "defgh", 5));
    assertEquals("Dear Mira,\nthank you", NativeSmartVoice.merge("Dear Mira,\n", "thank you", 1500));
  }

  @Test
  public void readAloudSpeaksCleanSentenceSizedPieces() {
    assertEquals("Hi docs", NativeSmartVoice.clean("## **Hi** [docs](x)"));
    assertEquals(Arrays.asList("Ab. Cd.", "Efghijklmn", "op."),
        NativeSmartVoice.pieces("Ab. Cd. Efghijklmnop.", 10));
    assertEquals(Arrays.asList(), NativeSmartVoice.pieces("![](x) ---", 10));
    assertEquals("en-US", NativeSmartVoice.locale("en"));
    assertEquals("zh-CN", NativeSmartVoice.locale(null));
  }
}
