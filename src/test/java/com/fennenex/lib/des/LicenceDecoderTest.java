/*
 * Checks three things: decoding a four-group key and encoding it back gives the same text, a
 * look-alike symbol decodes like its alphabet twin, and a symbol outside the alphabet raises
 * LicenceException instead of decoding.
 */
package com.fennenex.lib.des;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenceDecoderTest {

  @Test
  public void keyFormatRoundTripsAndRefusesForeignSymbols() throws Exception {
    LicenceDecoder decoder = new LicenceDecoder();
    String key = "ACD-EFG-HIJ-KLM";
    assertEquals(key, decoder.encodeLicence(decoder.decodeLicence(key)));
    // Look-alike symbols are read as their alphabet twins.
    assertEquals(decoder.decodeLicence(key), decoder.decodeLicence("ACD-EF0-HIJ-KLM"));
    try {
      decoder.decodeLicence("ACD-EFG-HIJ-KL!");
      fail("a symbol outside the alphabet must be refused");
    } catch (LicenceException expected) {
    }
  }
}
