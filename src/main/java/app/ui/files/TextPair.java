/*
 * Holds two public, mutable strings with no checks or defaults.
 */
package app.ui.files;

public class TextPair {
  public String first;
  public String second;
}
