/*
 * Holds a font's family name and file name as a Serializable value, so it can travel in bundles or
 * intents.
 */
package de.seltatec.android.view.reader.epubreader;

import java.io.Serializable;

public class EpubFont implements Serializable {

  private String familyName;
  private String fileName;

  public EpubFont(String familyName, String fileName, boolean enabled) {
    this.familyName = familyName;
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }

  public String getFamilyName() {
    return familyName;
  }

  public void setEnabled(boolean isEnabled) {
  }
}
